/*
 * Handles the customer login page through which an admin links a customer account. Both handlers
 * redirect non-admins to the admin login URI for the current request and send an already
 * registered customer onward: doGet to license verification, doPost to the configure page. A
 * doPost with submitted=true fetches the customer using the posted email and password. It stores
 * the customer's id, email, API key and token key in settings and redirects to license
 * verification. On failure, or when the form was not submitted, login.vm is rendered again with
 * the context from initialiseCustomerLoginAction.
 */
package com.lanvirio.usermanagement.actions;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.Customer;
import com.lanvirio.usermanagement.constants.UserManagementPluginCommonConstants;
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

public class MoCustomerLoginAction  extends HttpServlet {

	private static Logger LOGGER = LoggerFactory.getLogger(MoCustomerLoginAction.class);

	private static final String CUSTOMER_LOGIN_ACTION_PATH = "/templates/login.vm";

	private UserManager userManager;
	private LoginUriProvider loginUriProvider;
	private UserManagementPluginSettings settings;
	private UserManagementPluginHandler moPluginHandler;
	private TemplateRenderer renderer;

	private Boolean submitted;
	private String email;
	private String password;
	private String message;


	public MoCustomerLoginAction(UserManager userManager, LoginUriProvider loginUriProvider, UserManagementPluginSettings settings, UserManagementPluginHandler moPluginHandler, TemplateRenderer renderer){

		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.settings = settings;
		this.moPluginHandler = moPluginHandler;
		this.renderer = renderer;
	}




	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException{

		LOGGER.debug("Customer login action doGet() called...");

		UserProfile user = this.userManager.getRemoteUser();

		// The null test short-circuits, so isAdmin is only asked about a logged-in user.
		if ((user == null) || (!this.userManager.isAdmin(user.getUserKey()))) {
			response.sendRedirect(this.loginUriProvider.getLoginUriForRole(getUri(request),UserRole.ADMIN).toASCIIString());

			return;
		}


		// An already registered customer skips the login form and goes to the license verification
		// servlet.
		if(settings.isCustomerRegistered()) {
			LOGGER.debug("License key validation failed. Redirecting to license validation page.");
			response.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/crowd-user-molicense/doverify");
			return;
		}

		message = "";
		response.setContentType("text/html;charset=utf-8");
		this.renderer.render(CUSTOMER_LOGIN_ACTION_PATH, this.initialiseCustomerLoginAction(), response.getWriter());


	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		UserProfile user = this.userManager.getRemoteUser();

		if ((user == null) || (!this.userManager.isAdmin(user.getUserKey())))
		{
			response.sendRedirect(this.loginUriProvider.getLoginUriForRole(getUri(request), UserRole.ADMIN).toASCIIString());

			return;
		}

		// In doPost, a registered customer goes to the configure page instead of license
		// verification.
		if(settings.isCustomerRegistered()) {
			LOGGER.debug("customer is registered, redirecting to the configure action");
			response.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/usermanagement/configure");
			return;
		}

		submitted = Boolean.valueOf(request.getParameter("submitted"));
		// String.valueOf turns a missing parameter into the four-letter text "null", so email and
		// password are never null here.
		email = String.valueOf(request.getParameter("email"));
		password = String.valueOf(request.getParameter("password"));

		// Only a submitted form triggers the customer lookup; otherwise the form is simply
		// rendered again.
		if (BooleanUtils.toBoolean(submitted)) {
			try {
				Customer customer = moPluginHandler.fetchCustomer(email, password);
				// A null customer id would throw NullPointerException here; the generic catch
				// below logs it and the form is shown again. Settings are written one by one, so a
				// failure partway leaves the earlier values stored.
				settings.setCustomerId(customer.getCustomerId().toString());
				settings.setCustomerEmail(customer.getEmail());
				settings.setCustomerAPIKey(customer.getApiKey());
				settings.setCustomerTokenKey(customer.getTokenKey());
				// The return keeps the form from rendering after the redirect.
				response.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/crowd-user-molicense/doverify");
				return;
			} catch (MoPluginException e) {
				// A MoPluginException is reported as bad credentials, and execution falls through
				// to render the form again.
				LOGGER.error("Invalid username and password.");
			}catch(Exception e1) {
				LOGGER.error("An error occurred while verifying account details",e1);
				LOGGER.error("An unknown error occurred. Please check logs and contact us at support@vendor.example.");
			}
		}

		// Reached when the form was not submitted or the lookup failed.
		response.setContentType("text/html;charset=utf-8");
		this.renderer.render(CUSTOMER_LOGIN_ACTION_PATH, this.initialiseCustomerLoginAction(), response.getWriter());

	}

	/**
	 * The email shown comes from settings, not from the posted field, and the trial count is shown
	 * next to the fixed freemium trial limit.
	 */
	HashMap<String, Object> initialiseCustomerLoginAction()
	{
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("message", "");
		context.put("settings", settings);
		context.put("contextPath", settings.getBaseUrl());
		context.put("email", settings.getCustomerEmail());
		context.put("trial_count", settings.getTrialCount());
		context.put("number_of_freemium_trials",UserManagementPluginCommonConstants.MO_NUMBER_OF_FREEMIUM_TRIALS);
		return context;
	}

	/**
	 * Builds the current URL plus any query string as a URI, for example /p?x=1 from path /p and
	 * query x=1, so login can return to this page.
	 */
	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

}
