/*
 * Shows the registered customer's account and license page and handles the re-register request
 * posted from it. Both handlers redirect anyone who is not an admin to the login URI for the
 * current request, then stop if the license check in settings fails. doGet, and a doPost without
 * reregister, load account values from settings into fields and render account.vm. A doPost with
 * reregister=true instead deactivates and removes the customer account and redirects to the
 * customer login servlet. A MoPluginException escaping doPost's try block leads to the same
 * removal and redirect.
 */
package com.lanvirio.usermanagement.actions;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.exceptions.MoPluginException;
import com.lanvirio.usermanagement.handlers.UserManagementPluginHandler;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description MoAccountDetailsAction defines and controls the business logic of the page which shows uses account and configuration information
 */

public class MoAccountDetailsAction extends HttpServlet

{
	private static Logger LOGGER = LoggerFactory.getLogger(MoAccountDetailsAction.class);

	private static final String ACCOUNT_DETAILS_ACTION_PATH = "/templates/account.vm";

	private UserManager userManager;
	private LoginUriProvider loginUriProvider;
	private UserManagementPluginSettings settings;
	private UserManagementPluginHandler moPluginHandler;
	private TemplateRenderer renderer;

	/**
	 * initializeAccountConfig fills these fields from settings, but of them only licenseType,
	 * together with licenseValid, is put into the template context.
	 */
	private String email;
	private Boolean reregister;
	private Boolean checklicense;
	private String crowdBaseUrl;
	private String licenseType;
	private String licenseExpireDate;
	private Boolean isNoOfUserExceed;
	private boolean licenseValid;

	private String message;


	public MoAccountDetailsAction(UserManager userManager, LoginUriProvider loginUriProvider, UserManagementPluginSettings settings, UserManagementPluginHandler moPluginHandler, TemplateRenderer renderer)
	{
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.renderer = renderer;
	}
	protected void doGet(HttpServletRequest request, HttpServletResponse respone) throws IOException
	{
		LOGGER.info("Account Details Action: doGet() called");
		// licenseValid is stored before the admin check so the template context can show it.
		licenseValid = settings.checkLicenseValidation(respone);
		UserProfile user = this.userManager.getRemoteUser();

		// The null test comes first, so getUserKey is never called on a missing user.
		if ((user == null) || (!this.userManager.isAdmin(user.getUserKey())))
		{
			// Asks for a login URI without a role, passing the full current URL so the user can
			// come back to this page.
			respone.sendRedirect(this.loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
			return;

		}

		if(!settings.checkLicenseValidation(respone)) {
			return;
		}


		// This must run before initialAccountManagement, which reads licenseType from the field
		// this call sets.
		initializeAccountConfig();

		message = "";
		respone.setContentType("text/html;charset=utf-8");
		this.renderer.render(ACCOUNT_DETAILS_ACTION_PATH, this.initialAccountManagement(), respone.getWriter());
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try {


			UserProfile user = this.userManager.getRemoteUser();

			if ((user == null) || (!this.userManager.isAdmin(user.getUserKey())))
			{
				response.sendRedirect(this.loginUriProvider.getLoginUri(getUri(request)).toASCIIString());

				return;
			}

			if(!settings.checkLicenseValidation(response)) {
				return;
			}


			// Boolean.valueOf gives true only for "true" in any case, so a missing or other value
			// such as "1" gives false. BooleanUtils.toBoolean then treats a null Boolean as false.
			reregister = Boolean.valueOf(request.getParameter("reregister"));
			checklicense = Boolean.valueOf(request.getParameter("checklicense"));

			if(BooleanUtils.toBoolean(reregister)) {

				LOGGER.debug("deactivating customer account");
				moPluginHandler.deactivateAndRemoveCustomerAccount();
				// The return after the redirect keeps the page from being rendered into a response
				// that has already been redirected.
				response.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/crowd-user-mologin/dologin");
				return;
			}

			initializeAccountConfig();
			message = "";
			response.setContentType("text/html;charset=utf-8");
			this.renderer.render(ACCOUNT_DETAILS_ACTION_PATH, this.initialAccountManagement(), response.getWriter());
		}catch(MoPluginException ex) {
			moPluginHandler.deactivateAndRemoveCustomerAccount();
			LOGGER.error("License Not Found. Please contact support@vendor.example for more details.");
			response.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/crowd-user-mologin/dologin");
		}
		catch (Exception e) {
			LOGGER.error("An error occurred while while verifying license against registered account ",e);
		}


	}

	/**
	 * message is always put in as the empty string.
	 */
	HashMap<String, Object> initialAccountManagement()
	{
		HashMap<String, Object> context = new HashMap<>();
		context.put("message", "");
		context.put("settings", settings);
		context.put("contextPath", settings.getBaseUrl());
		context.put("licenseType", licenseType);
		context.put("licenseValid", licenseValid);
		return context;
	}

	private void initializeAccountConfig() {

		email = settings.getCustomerEmail();
		crowdBaseUrl = settings.getSpBaseUrl();
		licenseType = settings.getLicenseType();
		licenseExpireDate = settings.getLicenseExpireDate();
		isNoOfUserExceed = settings.isNoOfUserExceed();

	}

	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

}
