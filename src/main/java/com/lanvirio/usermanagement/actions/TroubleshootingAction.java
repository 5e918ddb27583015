/*
 * Serves a troubleshooting page on GET requests. A request must first pass the license check kept
 * by the plugin settings, then the admin check on the logged-in user, before the troubleshooting
 * template is rendered with a small context map. Anyone else, anonymous visitors included, is sent
 * to the login page for the admin role with the current URI as the return address.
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
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to represent functionalities of Troubleshooting Action
 *
 */
public class TroubleshootingAction extends HttpServlet {
    private static final String TROUBLE_SHOOTING_ACTION_PATH = "/templates/troubleshooting.vm";

    private static final Logger LOGGER = LoggerFactory.getLogger(TroubleshootingAction.class);

	private TemplateRenderer renderer;
	private LoginUriProvider loginUriProvider;
	private UserManager userManager;
	private CommonUserUtils commonUserUtils;
	private final UserManagementPluginSettings settings;
	private String message;



	public TroubleshootingAction(TemplateRenderer renderer, LoginUriProvider loginUriProvider, UserManager userManager, CommonUserUtils commonUserUtils, UserManagementPluginSettings settings) {
		this.renderer = renderer;
		this.loginUriProvider = loginUriProvider;
		this.userManager = userManager;
		this.commonUserUtils = commonUserUtils;
		this.settings = settings;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
	   // A failed license check ends the request here, before the admin check, so this method
	   // writes neither a redirect nor the page.
	   if (!settings.checkLicenseValidation(resp)) return;
	    if (doValidate()) {
		LOGGER.debug("After user validation troubleshooting....");
		this.message = "";


	    resp.setContentType("text/html;charset=utf-8");
	    renderer.render(TROUBLE_SHOOTING_ACTION_PATH, initializeTroubleshootingConfig(), resp.getWriter());

	} else {
		// Non-admins get a login redirect rather than an error; toASCIIString keeps any non-ASCII
		// characters of the URI percent-encoded for the redirect header.
		resp.sendRedirect(this.loginUriProvider.getLoginUriForRole(this.commonUserUtils.getUri(req), UserRole.ADMIN).toASCIIString());
	}
	}




	/**
	 * This function validates user for providing role based access to web-resources.
	 * @return if valid user role is admin then true else false
	 */
	public Boolean doValidate() {
		 UserProfile user=this.userManager.getRemoteUser();
		// The null check must come first: with nobody logged in there is no remote user, and
		// getUserKey cannot be called on null.
		if (user!=null && this.userManager.isAdmin(user.getUserKey())) {
			return true;
		} else {
			return false;
		}
	}



	public Map<String, Object> initializeTroubleshootingConfig() {
		// The template gets three keys; message is always the empty string and contextPath carries
		// the configured base URL.
		Map<String, Object> context = new HashMap<>();
		context.put("message","");
		context.put("settings",settings);
		context.put("contextPath", settings.getBaseUrl());
		return context;
	}

}
