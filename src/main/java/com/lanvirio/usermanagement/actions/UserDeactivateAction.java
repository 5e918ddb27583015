/*
 * Serves the admin page for automatic user deactivation and reactivation. GET passes a license
 * check and an admin check, and for non-trial licenses also the registration and
 * license-verification redirects, then renders the page from stored settings. POST reads the
 * submitted form and writes the reactivation options straight into the settings object and the
 * deactivation options through the plugin handler. It then schedules or unschedules the
 * deactivation job before rendering the same page. Both handlers keep request data in instance
 * fields of this one servlet object and are synchronized, so only one of them runs at a time on
 * it.
 */
package com.lanvirio.usermanagement.actions;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.handlers.UserManagementPluginHandler;
import com.lanvirio.usermanagement.scheduler.UserDeactivateService;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDeactivateAction extends HttpServlet {
	
	private static final String USER_DEACTIVATION_ACTION_PATH = "/templates/userDeactivate.vm";

	private static final Logger LOGGER = LoggerFactory.getLogger(UserDeactivateAction.class);

	private final LoginUriProvider loginUriProvider;
	private final TemplateRenderer renderer;
	private final CommonUserUtils commonUserUtils;
	private final UserManager userManager;
	private final UserManagementPluginSettings settings;
	private final UserManagementPluginHandler pluginHandler;
	private final UserDeactivateService schedulerService;


	/**
	 * Request-derived fields follow; since one servlet instance serves every request, they hold
	 * whatever the last handled request left in them.
	 */
	private boolean autoDeactivateSubmitted;

	private String actionOnUser;

	private String limitDays;
	private String limitDaysForNeverLoggedUsers;
	private String dndPeriod = "0";
	private String mailPeriod = "0";
	private String mailtext;
	private String mailsubject;
	private boolean neverLoggedinUsers;
	private boolean mailNotification;
	private String[] excludeUsers;
	private List<String> excludeUsersList = new ArrayList<String>();
	private String[] excludeGroups;
	private List<String> excludeGroupsList = new ArrayList<String>();
	private String refreshInterval;
	private Integer customRefreshInterval;
	private String customRefreshIntervalUnit;
	private Boolean enableDebugLogs;

	private Boolean autoActivateSubmited;
	private Boolean reActivateUser;
	private Boolean addGroupsToReactiveUser;
	private String AddGroups="";
	private ArrayList<String> addGroupsList;
	private Boolean addGroupsToActiveUser;
	private String groupsAssignToActiveUsers="";
	private ArrayList<String> groupsListAssignToActiveUsers;
	private String[] groupSearchKey;
	private Boolean enableRegexForGroupsToRemove;
	private String regexPatternForExcludeGroups;

	private List<String> groupSearchList = new ArrayList<String>();

	private boolean licenseValid;

	public UserDeactivateAction(LoginUriProvider loginUriProvider, TemplateRenderer renderer,
								CommonUserUtils commonUserUtils , UserDeactivateService schedulerService,
								UserManager userManager, UserManagementPluginSettings settings, UserManagementPluginHandler pluginHandler) {
		this.loginUriProvider = loginUriProvider;
		this.renderer = renderer;
		this.commonUserUtils = commonUserUtils;
		this.userManager = userManager;
		this.settings = settings;
		this.pluginHandler = pluginHandler;
		this.schedulerService = schedulerService;

	}

	public Boolean doValidate() {
		UserProfile user = this.userManager.getRemoteUser();
		// Admin means a logged-in user for whom isAdmin is true; with nobody logged in the null
		// check returns false without calling getUserKey.
		return user != null && this.userManager.isAdmin(user.getUserKey());
	}

	protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// A failed license check returns at once, so neither the admin check nor the login
		// redirect runs.
		if (!settings.checkLicenseValidation(response)) return;

		if (doValidate()) {
			try {
				LOGGER.info("Loading User Deactivate page");

				// Trial licenses skip the registration and verification checks below; any other
				// type must be registered, verified and unexpired. A null license type throws here
				// and ends in the 500 response of the catch block.
				if (!settings.getLicenseType().equalsIgnoreCase("TRIAL")) {
					if (!settings.isCustomerRegistered()) {
						LOGGER.info("Customer not registered. Redirecting to Login Page.");
						response.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/crowd-user-mologin/dologin");
						return;
					} else if (!settings.getLicenseVerified() ||
							settings.isLicenseExpired()) {
						// Registered customers whose license is unverified or expired go to the
						// verification servlet instead of the page.
						response.sendRedirect(settings.getBaseUrl()+"/plugins/servlet/crowd-user-molicense/doverify");
						return;
					}
				}
				// Collects submitted groupSearchKey values, but initializeForm runs next and
				// replaces groupSearchList with the stored groups-to-remove list.
				groupSearchList = new ArrayList<String>();
				if (request.getParameterValues("groupSearchKey")!= null) {
					this.groupSearchKey = request.getParameterValues("groupSearchKey");
					groupSearchList.addAll(Arrays.asList(groupSearchKey));
				}

				LOGGER.debug("group search list: " + groupSearchList);

				initializeForm();
				renderUserDeactivationPage(response);

			}catch(Exception e){
				// Any failure while loading, settings lookups and template rendering included, is
				// logged with its stack trace and answered with a 500 and a fixed message.
				LOGGER.error("An error occurred while loading the settings page: " + e.getMessage(), e);
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"An error occurred while loading the settings page. Please try again.");
			}

		} else {
			// Non-admins are sent to the admin login page with the current URI to return to after
			// logging in.
			response.sendRedirect(loginUriProvider.getLoginUriForRole(commonUserUtils.getUri(request),
					UserRole.ADMIN).toASCIIString());
		}
	}

	@Override
	protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Only admins may change settings; anyone else is redirected to the admin login and
		// nothing from the form is read.
		if (!doValidate()) {
			response.sendRedirect(loginUriProvider.getLoginUriForRole(commonUserUtils.getUri(request), UserRole.ADMIN).toASCIIString());
			return;
		}
		try {
			LOGGER.debug("User Deactivate execute action submitted");
			// BooleanUtils.toBoolean treats "true", "on" and "yes" in any case as true and a
			// missing parameter as false, so an absent or unchecked field skips this block.
			autoActivateSubmited = BooleanUtils.toBoolean(request.getParameter("autoActivateSubmited"));
			if (BooleanUtils.toBoolean( autoActivateSubmited) && doValidate()) {
				LOGGER.debug("autoActivateSubmited...");
				reActivateUser = BooleanUtils.toBoolean(request.getParameter("reActivateUser"));
				// The reactivation options are written to settings one by one, so if a later
				// setter throws, the earlier ones stay applied while the client gets a 500.
				settings.setReActivateUser(reActivateUser);
				settings.setAddGroupsToReactiveUser(BooleanUtils.toBoolean(request.getParameter("addGroupsToReactiveUser")));
				// convertSelect2StringToList turns the single AddGroups parameter string into the
				// group list stored in settings.
				settings.setAddGroups(settings.convertSelect2StringToList(request.getParameter("AddGroups")));
				settings.setAddGroupsToActiveUser(BooleanUtils.toBoolean(request.getParameter("addGroupsToActiveUser")));
				settings.setGroupsAssignToActiveUsers(settings.convertSelect2StringToList(request.getParameter("groupsAssignToActiveUsers")));
			}

			// The deactivation block runs independently of the reactivation block, so one POST may
			// carry either, both or neither; with neither, the page is simply rendered again.
			autoDeactivateSubmitted = BooleanUtils.toBoolean(request.getParameter("autoDeactivateSubmitted"));
			if (autoDeactivateSubmitted && doValidate()) {
				LOGGER.debug("Auto Deactivate submitted");

				// The lists are recreated on each submit so values from an earlier request never
				// leak in; an absent parameter leaves its list empty rather than null.
				groupSearchList = new ArrayList<String>();
					if (request.getParameterValues("groupSearchKey") != null) {
						this.groupSearchKey = request.getParameterValues("groupSearchKey");
						groupSearchList.addAll(Arrays.asList(groupSearchKey));
					}

					excludeUsersList = new ArrayList<String>();
					excludeGroupsList = new ArrayList<String>();

					if (request.getParameterValues("excludeUsers") != null){
						excludeUsers = request.getParameterValues("excludeUsers");
						excludeUsersList.addAll(Arrays.asList(excludeUsers));
					}

					if (request.getParameterValues("excludeGroups") != null) {
						excludeGroups = request.getParameterValues("excludeGroups");
						excludeGroupsList.addAll(Arrays.asList(excludeGroups));
					}

					LOGGER.debug("group search list: " + groupSearchList);
					LOGGER.info("Number of days: " + request.getParameter("limitDays") + " actionOnUser: " + request.getParameter("actionOnUser") + " deactivateNeverLoggedInUser: " + request.getParameter("neverLoggedinUsers") + " noOfDaysForNeverLoggedUsers: " + request.getParameter("limitDaysForNeverLoggedUsers") + " excludeUsersList: " + excludeUsersList + " excludeGroupsList: " + excludeGroupsList +
							"mailPeriod: " + request.getParameter("mailPeriod") );

					// Each numeric field has its own fallback: a missing or unparsable limitDays
					// becomes 30 and the other three become 0. Boolean.parseBoolean accepts only
					// "true" ignoring case, so a checkbox sent as "on" sets neverLoggedinUsers and
					// mailNotification to false, although "on" does count for the submit flags
					// above. Text and interval fields are passed on as raw strings, possibly null.
					pluginHandler.saveUserManagementSettings(
							parseLongOrDefault(request.getParameter("limitDays"), 30L),
							parseLongOrDefault(request.getParameter("limitDaysForNeverLoggedUsers"), 0L),
							parseLongOrDefault(request.getParameter("dndPeriod"), 0L),
							parseLongOrDefault(request.getParameter("mailPeriod"), 0L),
							Boolean.parseBoolean(request.getParameter("neverLoggedinUsers")) ,
							Boolean.parseBoolean(request.getParameter("mailNotification")),
							request.getParameter("mailtext"),
							request.getParameter("mailsubject"),
							excludeUsersList,excludeGroupsList,
							groupSearchList,
							request.getParameter("actionOnUser"),
							request.getParameter("refreshInterval"),
							request.getParameter("customRefreshInterval"),
							request.getParameter("customRefreshIntervalUnit"),
							Boolean.parseBoolean(request.getParameter("enableRegexForGroupsToRemove")),
							request.getParameter("regexPatternForExcludeGroups")
					);

					// Scheduling comes after the save, so if saving throws, the job is neither
					// scheduled nor unscheduled.
					handleActionOnUser(request.getParameter("actionOnUser"));
					LOGGER.debug("Settings Saved");
			}
		}catch(Exception e){
			// On failure the page is not rendered; the client gets a 500 and the cause goes only
			// to the log.
			LOGGER.error("An error occurred while saving settings, please refer logs for more info", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"An error occurred while saving settings, please refer logs for more info");
			return;

		}
		// Reached after a successful save or when no block was submitted; the page shows the
		// values now held in settings.
		renderUserDeactivationPage(response);
	}

	private void handleActionOnUser(String actionOnUser) {
		// Only the exact lowercase value "none" removes the job; any other value, for example
		// "None" or an absent actionOnUser giving null, schedules it.
		if ("none".equals(actionOnUser)) {
			schedulerService.unschedule();
		} else {
			LOGGER.debug("Invoking the schedulerService...");
			schedulerService.schedule();
		}
	}

	private long parseLongOrDefault(String value, long defaultValue) {
		try {
			// For example "45" gives 45 and null gives the default without parsing. "", "abc" or
			// "9999999999999999999", which is beyond the long range, throw NumberFormatException
			// and also yield the default. Negative values such as "-5" pass through unchanged.
			return value != null ? Long.parseLong(value) : defaultValue;
		} catch (NumberFormatException e) {
			LOGGER.debug("Failed to parse long from value: {}. Using default: {}" ,value, defaultValue, e);
			return defaultValue;
		}
	}

	/*
 * This function renders the user deactivation template with the context built by initialiseUserDeactivationAction
 */
	private void renderUserDeactivationPage(HttpServletResponse response) throws IOException {
		// The context is built afresh from settings and the user directory on each render, so GET
		// and POST pages show the same stored state.
		HashMap<String, Object> context = initialiseUserDeactivationAction();
		response.setContentType("text/html;charset=utf-8");
		renderer.render(USER_DEACTIVATION_ACTION_PATH, context, response.getWriter());
	}

	/**
	 * Copies the stored settings into this servlet's fields, turning the numeric periods into
	 * strings, for example a stored 30 days into "30".
	 */
	public void initializeForm() {
		LOGGER.debug("initializing form...");
		this.limitDays = String.valueOf(settings.getNumberOfDays());
		this.limitDaysForNeverLoggedUsers = String.valueOf(settings.getNumberOfDaysForNeverLoggedUsers());
		this.dndPeriod = String.valueOf(settings.getDoNotDeactivatePeriod());
		this.mailPeriod = String.valueOf(settings.getMailPeriod());
		this.mailtext = String.valueOf(settings.getMailText());
		this.mailsubject = String.valueOf(settings.getSubText());
		this.neverLoggedinUsers = settings.getAutoDeactivateNeverLoggedInUser();
		this.mailNotification = settings.getMailNotification();
		this.excludeUsersList = settings.getExcludeUsersList();
		this.excludeGroupsList = settings.getExcludeGroupsList();
		this.groupSearchList = settings.getGroupsToRemoveList();
		this.actionOnUser = settings.getActionOnUser();
		this.refreshInterval = settings.getRefreshInterval();
		this.customRefreshInterval = settings.getCustomRefreshInterval();
		this.customRefreshIntervalUnit = settings.getCustomRefreshIntervalUnit();
		this.reActivateUser = settings.getReActivateUser();
		this.addGroupsToReactiveUser = settings.getAddGroupsToReactiveUser();
		this.addGroupsList = settings.getAddGroups();
		this.addGroupsToActiveUser = settings.getAddGroupsToActiveUser();
		this.groupsListAssignToActiveUsers = settings.getGroupsAssignToActiveUsers();
		this.enableRegexForGroupsToRemove = settings.getEnableRegexForGroups();
		this.regexPatternForExcludeGroups = settings.getRegexPattenForGroups();
	}


	/**
	 * Each key pairs with one stored setting; numeric settings go in as strings, and the settings
	 * object itself is also exposed under "settings".
	 */
	public HashMap<String, Object> initialiseUserDeactivationAction() {
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("limitDays", String.valueOf(settings.getNumberOfDays()));
		context.put("limitDaysForNeverLoggedUsers", String.valueOf(settings.getNumberOfDaysForNeverLoggedUsers()));
		context.put("dndPeriod", String.valueOf(settings.getDoNotDeactivatePeriod()));
		context.put("mailPeriod", String.valueOf(settings.getMailPeriod()));
		context.put("mailtext", settings.getMailText());
		context.put("mailsubject", settings.getSubText());
		context.put("neverLoggedinUsers", settings.getAutoDeactivateNeverLoggedInUser());
		context.put("mailNotification", settings.getMailNotification());
		context.put("excludeUsersList",settings.getExcludeUsersList());
		context.put("excludeGroupsList", settings.getExcludeGroupsList());
		context.put("groupSearchList", settings.getGroupsToRemoveList());
		context.put("actionOnUser", settings.getActionOnUser());
		context.put("refreshInterval", settings.getRefreshInterval());
		context.put("customRefreshInterval", settings.getCustomRefreshInterval());
		context.put("customRefreshIntervalUnit", settings.getCustomRefreshIntervalUnit());
		context.put("reActivateUser", settings.getReActivateUser());
		context.put("addGroupsToReactiveUser", settings.getAddGroupsToReactiveUser());
		context.put("addGroupsList", settings.getAddGroups());
		context.put("addGroupsToActiveUser", settings.getAddGroupsToActiveUser());
		context.put("groupsListAssignToActiveUsers", settings.getGroupsAssignToActiveUsers());
		context.put("enableRegexForGroupsToRemove",settings.getEnableRegexForGroups());
		context.put("regexPatternForExcludeGroups",settings.getRegexPattenForGroups());
		context.put("settings", settings);
		// Group and user lists are queried from commonUserUtils on every render, after a GET or a
		// POST alike.
		context.put("crowdUserGroups", commonUserUtils.getAllGroups());
		context.put("crowdUsers", commonUserUtils.getAllUsers("",false,false,0L,0));
		return context;
	}

}
