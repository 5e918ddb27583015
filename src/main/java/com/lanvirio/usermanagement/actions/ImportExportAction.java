/*
 * Renders the import/export admin page from the importexport.vm template. doGet first runs the
 * license check in settings, then requires the remote user to be an admin, and otherwise redirects
 * to the admin login URI for the current request. For an admin it picks the upload and export
 * target URLs and resets a finished CSV upload status to notUploaded. It then renders the page
 * with the context from initialiseImportExport. The values passed to the template sit in instance
 * fields that doGet writes immediately before initialiseImportExport reads them.
 */
package com.lanvirio.usermanagement.actions;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportExportAction extends HttpServlet{

	private static final Logger LOGGER = LoggerFactory.getLogger(ImportExportAction.class);

	private static final String IMPORT_EXPORT_ACTION_PATH = "/templates/importexport.vm";

	private UserManager userManager;
	private UserManagementPluginSettings settings;
	private LoginUriProvider loginUriProvider;
	private CommonUserUtils commonUserUtils;
	private TemplateRenderer renderer;
	private boolean licenseValid;
	private String uploadURL;
	private String exportURL;
	private String licenseType;
	private Boolean enableDebugLogs;
	private String message;

	public ImportExportAction(final UserManager userManager, UserManagementPluginSettings settings,LoginUriProvider loginUriProvider,CommonUserUtils commonUserUtils,TemplateRenderer renderer)
	{


		this.userManager = userManager;
		this.settings = settings;
		this.loginUriProvider = loginUriProvider;
		this.commonUserUtils = commonUserUtils;
		this.renderer = renderer;

	}
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, NumberFormatException, IOException {
		LOGGER.debug("Import Export doGet() method called");
		// When the license check fails, the method returns at once and leaves the response to
		// whatever the check wrote to it.
		if(!settings.checkLicenseValidation(resp)) {

			return;

		}

		if (this.doValidate().booleanValue()) {
			LOGGER.debug("After user validation on import export aaction....");

			String currentURL = req.getRequestURL().toString();
			LOGGER.debug("currentURL: {}",currentURL);

			licenseValid = settings.checkLicenseValidation(resp);
			LOGGER.debug("is license valid: " + licenseValid);

			// Without a valid license, both forms point back at the current URL, so submitting
			// them just reloads this page.
			if(!licenseValid) {
				this.uploadURL = currentURL;
				this.exportURL =  currentURL;
			}
			else {
				this.uploadURL = settings.getBaseUrl() + "/plugins/servlet/usermanagment/uploadcsv";
				this.exportURL = settings.getBaseUrl() + "/plugins/servlet/usermanagment/exportcsv";
			}


			licenseType = settings.getLicenseType();

			// Both "success" and "error", in any case, are reset to notUploaded. Any other status,
			// including null, is left unchanged.
			if(StringUtils.equalsIgnoreCase(settings.getCsvUploadStatus(), "success")) {
				settings.setCsvUploadStatus("notUploaded");
			}
			else if(StringUtils.equalsIgnoreCase(settings.getCsvUploadStatus(), "error")) {
				settings.setCsvUploadStatus("notUploaded");
			}

			message = "";
			resp.setContentType("text/html;charset=utf-8");
			// The settings object in the context already holds the reset upload status.
			this.renderer.render(IMPORT_EXPORT_ACTION_PATH, this.initialiseImportExport(), resp.getWriter());
		} else {
			// The login URI is requested for the ADMIN role, and the current request URI comes
			// from commonUserUtils.
			resp.sendRedirect(this.loginUriProvider.getLoginUriForRole(this.commonUserUtils.getUri(req), UserRole.ADMIN).toASCIIString());
		}

	}
	/**
	 * True only when someone is logged in and that user is an admin. The null check runs first, so
	 * isAdmin is never called for an anonymous request.
	 */
	public Boolean doValidate()
	{
		UserProfile user = this.userManager.getRemoteUser();
		return Boolean.valueOf(user != null && this.userManager.isAdmin(user.getUserKey()));
	}

	/**
	 * Reads the fields set in doGet, so before any doGet the URLs and licenseType are null and
	 * licenseValid is false. The message entry is always the empty string, whatever the message
	 * field holds.
	 */
	HashMap<String, Object> initialiseImportExport()
	{
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("message", "");
		context.put("settings", settings);
		context.put("contextPath", this.settings.getBaseUrl());
		context.put("licenseType", licenseType);
		context.put("uploadURL", uploadURL);
		context.put("exportURL", exportURL);
		context.put("licenseValid", licenseValid);
		return context;
	}


}
