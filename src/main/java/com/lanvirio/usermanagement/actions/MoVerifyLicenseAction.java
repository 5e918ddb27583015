/*
 * Shows the license key verification page and processes its form. doGet admits only admins. Unless
 * the stored license type is TRIAL in any case, it sends unregistered customers to the customer
 * login servlet, then renders verifylicense.vm. doPost either clears the customer account when
 * backToRegister=true and returns to customer login, or, when submitted=true, checks the posted
 * key through the plugin handler. A valid key redirects to the configure page and an invalid one
 * to customer login. The form values read in doPost are kept in instance fields, which
 * initialiseVerifyAction copies into the template context.
 */
package com.lanvirio.usermanagement.actions;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.handlers.UserManagementPluginHandler;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoVerifyLicenseAction extends HttpServlet {

	private static Logger LOGGER = LoggerFactory.getLogger(MoVerifyLicenseAction.class);

	private static final String VERIFY_LICENSE_ACTION_PATH = "/templates/verifylicense.vm";

	private UserManager userManager;
	private LoginUriProvider loginUriProvider;
	private UserManagementPluginSettings settings;
	private UserManagementPluginHandler pluginHandler;
	private TemplateRenderer renderer;

	private String email;
	private String key;
	private Boolean submitted;
	private Boolean backToRegister;


	public MoVerifyLicenseAction(UserManager userManager, LoginUriProvider loginUriProvider, UserManagementPluginSettings settings, UserManagementPluginHandler pluginHandler,
			TemplateRenderer renderer) {
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.renderer = renderer;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		LOGGER.info("verify license action execute called.");
		UserProfile user = this.userManager.getRemoteUser();

		if ((user == null) || (!this.userManager.isAdmin(user.getUserKey())))
		{
			response.sendRedirect(this.loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());

			return;
		}

		// getLicenseType is dereferenced directly, so a null license type throws
		// NullPointerException here. For TRIAL, the registration check is skipped and the page
		// always renders.
		if(!settings.getLicenseType().equalsIgnoreCase("TRIAL")) {

			// This check only logs; control continues to the registration check below.
			if(settings.isCustomerRegistered() && settings.getLicenseVerified() && !settings.isLicenseExpired()) {

				LOGGER.debug("customer is registered with valid license, redirecting to the configuration page");
			}

			if(!settings.isCustomerRegistered()) {
				LOGGER.debug("customer is not registered redirect to login page.");
				response.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/crowd-user-mologin/dologin");
				return;
			}
		}


		// The email must be loaded before the context is built, since initialiseVerifyAction reads
		// the field.
		initializeVerifyLicenseConfig();
		response.setContentType("text/html;charset=utf-8");
		this.renderer.render(VERIFY_LICENSE_ACTION_PATH, this.initialiseVerifyAction(), response.getWriter());
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{

		LOGGER.info("verify license action doPost called.");
		// Only "true" in any case counts; a missing parameter gives false.
		backToRegister = Boolean.valueOf(request.getParameter("backToRegister"));
		if(BooleanUtils.toBoolean(backToRegister)) {
			LOGGER.debug("back to login page");
			// The stored account is removed before the redirect, so the login page starts without
			// a registered customer.
			settings.removeCustomerAccount();
			LOGGER.debug("Customer is not registered. Redirect to customer login page. ");
			response.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/crowd-user-mologin/dologin");
			return;

		}

		submitted = Boolean.valueOf(request.getParameter("submitted"));
		if(BooleanUtils.toBoolean(submitted)) {
			LOGGER.debug("verify license action submitted");
			// A missing key becomes the text "null" through String.valueOf, which is not blank.
			key = String.valueOf(request.getParameter("key"));

			// Only an empty or whitespace key refreshes the email here; verification below runs
			// either way.
			if(StringUtils.isBlank(key)) {
				initializeVerifyLicenseConfig();
			}

			// The result is unboxed by !valid, so a null return would throw NullPointerException.
			Boolean valid = pluginHandler.verifyLicense(settings, key);

			LOGGER.debug("valid = " + valid);

			if(!valid) {
				initializeVerifyLicenseConfig();
				response.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/crowd-user-mologin/dologin");
				return;
			}
			else {
				response.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/usermanagement/configure");
				return;
			}
		}

		// Reached when neither backToRegister nor submitted is true. key keeps whatever an earlier
		// request stored, because it is only assigned on submission.
		response.setContentType("text/html;charset=utf-8");
		this.renderer.render(VERIFY_LICENSE_ACTION_PATH, this.initialiseVerifyAction(), response.getWriter());

	}

	private void initializeVerifyLicenseConfig() {

		email = settings.getCustomerEmail();

	}

	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	/**
	 * message is always the empty string, and submitted, key and backToRegister come from the last
	 * doPost that set them, or null if none has.
	 */
	HashMap<String, Object> initialiseVerifyAction()
	{
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("message", "");
		context.put("settings", settings);
		context.put("email", email);
		context.put("contextPath", settings.getBaseUrl());
		context.put("submitted", submitted);
		context.put("key", key);
		context.put("backToRegister", backToRegister);
		return context;
	}
}
