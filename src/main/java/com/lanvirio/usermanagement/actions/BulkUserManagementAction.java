/*
 * Handles a GET request for the bulk user page. It stops if the licence check fails, and redirects
 * callers who are not administrators to the admin login. For administrators it reads the paging,
 * date, group, directory and filter parameters into instance fields, queries users through
 * CommonUserUtils, slices one page of them, and renders the template with a context built from
 * those fields. Because these fields are shared by every request, doGet is synchronized, so one
 * request fills and reads them at a time. The helpers run in a fixed order: defaults before the
 * filter switch, the page slice before the page count, and the context map last.
 */
package com.lanvirio.usermanagement.actions;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.lanvirio.usermanagement.constants.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("ALL")

/**
 * Servlet that loads user details from Atlassian Crowd and renders them with the
 * bulkUserManagement VM template.
 */

public class BulkUserManagementAction extends HttpServlet {
    private static final String USER_MANAGEMENT_ACTION_PATH = "/templates/bulkUserManagement.vm";
    private static final Logger LOGGER = LoggerFactory.getLogger(BulkUserManagementAction.class);
    /**
     * Set by the filter switch in doGet to the users the chosen query returned.
     * getSelectedUsersForPagination and getUsersLoginDetails both index into this list with
     * startIndex and endIndex.
     */
    private List<UserTemplate> userTemplates;
    private int page;
    private int numberOfPages;
    private int numberOfUsers;
    private Boolean enableDebugLogs;
    /**
     * Zero-based index of the first user shown on the current page, counted into userTemplates.
     */
    private int startIndex;
    public String message = "";
    /**
     * Maps each user name on a rendered page to the names of its groups, and is filled by
     * getSelectedUsersForPagination. Nothing here clears it, so entries from earlier requests
     * remain in the map handed to the template.
     */
    private HashMap<String, List<String>> usersAndGroup = new HashMap<>();
    private List<String> numberOfPagesList;
    private boolean licenseValid;
    private List<String> directories;
    /**
     * Page size, taken from the userPerPage parameter or the default constant. doGet divides by
     * it, so a value of zero makes those divisions throw.
     */
    private Integer userPerPage;
    private List<String> currentPageUsersList;
    private String start_date_lastLoginTime;
    private String end_date_lastLoginTime;
    private String searchUser;
    private String userFilter;
    private boolean submitted;
    private Boolean sortByLastLogin;
    private String currentDate;
    /**
     * groupSearchKey holds the raw parameter values, groupSearchList holds the cleaned group names
     * passed to the queries, and groupSearchKeyValue is the summary text sent to the template.
     */
    private String[] groupSearchKey;
    private List<String> groupSearchList = new ArrayList<>();
    private String groupSearchKeyValue;
    private String selectedDirectory;
    private String loginBasedFilter;
    private Integer numberOfRecordsPerPage;
    private Integer selectedPage;
    /**
     * Exclusive end index of the current page in userTemplates. The slicing helpers clamp it to
     * the list size.
     */
    private Integer endIndex;
    private int totalUsers;
    private Format format;
    /**
     * Raw startIndex and endIndex request parameters. Commas are stripped before they are parsed,
     * so a formatted number such as "1,000" is read as 1000.
     */
    String startIndexOfPage = "";
    String endIndexOfPage = "";
    private Set<String> directorySet = new LinkedHashSet<>();
    private boolean lastLoginDate;
    public ArrayList<String> errorMessage = new ArrayList<>();
    /**
     * Last-login text for each user name on the current page, sent to the template under the key
     * "getUserDetails".
     */
    public Map<String, String> lastLoginTime;

    // For dependency injection
    private UserManager userManager;
    private DirectoryManager directoryManager;
    private CommonUserUtils commonUserUtils;
    /**
     * Holds the licence check and the sort-by-last-login flag, and receives the date range chosen
     * on each request.
     */
    private final UserManagementPluginSettings settings;
    private TemplateRenderer renderer;
    private LoginUriProvider loginUriProvider;
    private CrowdService crowdService;

    public BulkUserManagementAction(UserManagementPluginSettings settings, UserManager userManager, DirectoryManager directoryManager, CommonUserUtils commonUserUtils, TemplateRenderer renderer, LoginUriProvider loginUriProvider, CrowdService crowdService) {
        this.userManager = userManager;
        this.directoryManager = directoryManager;
        this.commonUserUtils = commonUserUtils;
        this.settings = settings;
        this.renderer = renderer;
        this.loginUriProvider = loginUriProvider;
        this.crowdService = crowdService;
    }

    /**
     * The licence check comes first, then the admin check, then rendering. The page, userPerPage,
     * startIndex and endIndex parameters go through Integer.parseInt, so a non-numeric value
     * throws NumberFormatException out of this method.
     */
    @Override
    protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws NumberFormatException, IOException {
        //Stop here if the plugin licence is not valid
        if(!settings.checkLicenseValidation(resp)){
            return;
        }
        if (doValidate()) {
            LOGGER.debug("After user validation bulk user management...");
            // Defaults to 1 when the parameter is absent. It feeds only the provisional startIndex
            // and the template context.
            page = ((req.getParameter("page") != null) ? Integer.parseInt(req.getParameter("page")) : 1);
            LOGGER.debug("user filter is: " + userFilter);
            // These values are provisional. startIndex is replaced once the page window is
            // known, and numberOfPages once the users are counted.
            startIndex = (page - 1) * UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE;
            // Counts users with an empty search string. Each branch of the filter switch
            // overwrites this with a count for its own search.
            numberOfUsers = commonUserUtils.getTotalSearchResults("");
            // With 45 users and a page size of 20, 45 / 20.0 = 2.25 rounds up to 3 pages.
            numberOfPages = (int) Math.ceil(numberOfUsers / (double) UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE);

            start_date_lastLoginTime = "1970-01-01";
            Calendar cal = Calendar.getInstance();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // Formats the current local time and keeps only the part before the space. currentDate
            // therefore holds the yyyy-MM-dd date and serves as the default end of the login
            // range.
            String currentDateTime = dateFormat.format(new Date(cal.getTimeInMillis()));
            currentDate = currentDateTime.split(" ")[0];
            userPerPage = (req.getParameter("userPerPage") == null) ? UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE : Integer.parseInt(req.getParameter("userPerPage"));
            LOGGER.debug("User per page is: " + userPerPage);
            // Boolean.parseBoolean gives true only for "true", ignoring case. A missing parameter
            // gives false and takes the else branch below.
            submitted = Boolean.parseBoolean(req.getParameter("submitted"));
            LOGGER.debug("submitted is: " + submitted);
            if (BooleanUtils.toBoolean(submitted)) {

                startIndexOfPage = "";
                endIndexOfPage = "";
                String hasFilteredGroups = req.getParameter("hasFilteredGroups");
                // An explicit "false" empties the group filter. Any other value, or no value at
                // all, reads the groupSearchKey values instead.
                if (hasFilteredGroups != null && hasFilteredGroups.equals("false")) {
                    groupSearchList = new ArrayList<>();
                    groupSearchKeyValue = "Group";
                } else {
                    groupSearchKey = req.getParameterValues("groupSearchKey");
                    // When the parameter is absent, groupSearchList is left as it was, so the
                    // group filter from an earlier request still applies.
                    if (null == groupSearchKey) {
                        groupSearchKeyValue = "Group";
                    } else {
                        groupSearchList = new ArrayList<>(Arrays.asList(groupSearchKey));
                        //Drop empty entries from the selected groups
                        groupSearchList.removeAll(Arrays.asList(null, ""));

                        // The label is cut to 8 characters plus "...". One group gives "1 Group
                        // Selected ", which becomes "1 Group ...". Three groups become "3
                        // Groups...", and twelve groups become "12 Group...". The shortest label
                        // is 17 characters long, so substring(0, 8) cannot fail.
                        groupSearchKeyValue = (groupSearchList.size() == 1) ? groupSearchList.size() + " Group Selected " : groupSearchList.size() + " Groups Selected ";
                        groupSearchKeyValue = groupSearchKeyValue.substring(0, 8) + "...";
                    }
                }
                // These parameters may be null or blank. The blanks are replaced only when the
                // dates are copied to settings below; the fields themselves keep what was read and
                // are passed to the queries.
                start_date_lastLoginTime = req.getParameter("start_date_lastLoginTime");
                end_date_lastLoginTime = req.getParameter("end_date_lastLoginTime");
            } else {
                start_date_lastLoginTime = "1970-01-01";
                end_date_lastLoginTime = currentDate;
                if (userPerPage == null) {
                    if (req.getParameter("userPerPage") == null) {
                        userPerPage = UserManagementPluginCommonConstants.MO_NUMBER_OF_USER_PER_PAGE;
                    } else {
                        userPerPage = Integer.parseInt(req.getParameter("userPerPage"));
                    }
                }
                LOGGER.debug("user per page is:" + userPerPage);
                // selectedGroups is a bracketed, comma-separated list. For example, "[dev,ops]"
                // loses every bracket to give "dev,ops" and is split into "dev" and "ops". Spaces
                // after commas are kept as part of the names.
                String groupSearchKeyURL = req.getParameter("selectedGroups");
                groupSearchKey = req.getParameterValues("groupSearchKey");

                // This list is used only when groupSearchKey values are also present. Without
                // them, the group filter is emptied whatever selectedGroups holds.
                if (groupSearchKey == null || groupSearchKey.length == 0) {

                    groupSearchList = new ArrayList<>();
                    groupSearchKeyValue = "Group";

                } else {

                    // If groupSearchKey is present but selectedGroups is empty, groupSearchList
                    // and its label keep their values from the previous request.
                    if (groupSearchKeyURL != null && !groupSearchKeyURL.isEmpty()) {
                        groupSearchKeyURL = groupSearchKeyURL.replaceAll("[\\[\\]]", "");
                        groupSearchKey = groupSearchKeyURL.split(",");
                        groupSearchList = new ArrayList<>(Arrays.asList(groupSearchKey));
                        groupSearchList.removeAll(Arrays.asList(null, ""));
                    }
                }

                // These are blank on a fresh load, which selects the first page below.
                startIndexOfPage = req.getParameter("startIndex");
                endIndexOfPage = req.getParameter("endIndex");
                // lastLoginDate is set only on this path. A submitted request keeps the value from
                // the previous request.
                lastLoginDate = Boolean.parseBoolean(req.getParameter("lastLoginDate"));
            }
            try {
                // If this lookup throws, the catch below only logs the error. directories then
                // keeps its previous list, which is null on the first request.
                List<Directory> list = directoryManager.findAllDirectories();
                LOGGER.debug("total directories: " + list.size());
                // directorySet is refilled on each load, a LinkedHashSet, so names keep their
                // order and add no duplicates. "All Directories" is always appended last.
                directorySet.clear();
                if (!list.isEmpty()) {

                    for (Directory x : list) {
                        directorySet.add(x.getName());
                    }

                }
                directories = new ArrayList<>(directorySet);
                directories.add("All Directories");
           }catch (Exception e){
                LOGGER.error("Directories were not found:"+e.getMessage());
            }

            numberOfRecordsPerPage = userPerPage;
            LOGGER.debug("No. of records per page: " + numberOfRecordsPerPage);

            // Both index parameters blank means the first page. Otherwise both must be present and
            // numeric, because a missing one fails on replaceAll and a blank one fails in
            // parseInt. Integer division gives selectedPage: with startIndex 40, endIndex 60 and
            // 20 per page, 60 / 20 = 3.
            if (StringUtils.isBlank(startIndexOfPage) && StringUtils.isBlank(endIndexOfPage)) {
                selectedPage = 1;
                startIndex = 0;
                endIndex = numberOfRecordsPerPage;
            } else {
                startIndex = Integer.parseInt(startIndexOfPage.replaceAll(",", ""));
                endIndex = Integer.parseInt(endIndexOfPage.replaceAll(",", ""));
                selectedPage = (endIndex / userPerPage);
            }

            LOGGER.debug("selectedPage: " + selectedPage);

            // Only the copies stored in settings get the defaults. start_date_lastLoginTime and
            // end_date_lastLoginTime still go to the queries exactly as read.
            if (StringUtils.isNotBlank(start_date_lastLoginTime))
                settings.setStart_date_lastLoginTime(start_date_lastLoginTime);
            else
                settings.setStart_date_lastLoginTime("1970-01-01");

            if (StringUtils.isNotBlank(end_date_lastLoginTime))
                settings.setEnd_date_lastLoginTime(end_date_lastLoginTime);
            else
                settings.setEnd_date_lastLoginTime(currentDate);

            LOGGER.debug("start date: " + start_date_lastLoginTime + " last date: " + end_date_lastLoginTime);


            String selectDirectory = req.getParameter("selectedDirectory");

            LOGGER.debug("select directory: " + selectDirectory);

            // A missing parameter means all directories. A blank one leaves selectedDirectory as
            // the previous request set it, and that is still null on the first request.
            if (selectDirectory == null)
                selectDirectory = "All Directories";
            if (StringUtils.isNotBlank(selectDirectory)) {
                selectedDirectory = selectDirectory.trim();
            }

            boolean foundDirectory = false;
            Directory directory = null;
            try {
                // Any name containing "All Directories" skips the lookup, so the queries search
                // every directory. If selectedDirectory is null here, contains throws
                // NullPointerException, the catch logs it, and directory stays null.
                if (!selectedDirectory.contains("All Directories") && selectedDirectory != "")
                    directory = directoryManager.findDirectoryByName(selectedDirectory);
                // foundDirectory decides whether the queries get the directory's real id or 0L
                // with the flag false.
                if (directory != null)
                    foundDirectory = true;
            } catch (Exception exp) {
                LOGGER.error("Directory was not found:"+exp.getMessage());
            }

            LOGGER.debug("selected directory is : " + selectedDirectory);
            LOGGER.debug("directory is: " + directory);

            userFilter = req.getParameter("userFilter");
            searchUser = req.getParameter("searchUser");
            loginBasedFilter = req.getParameter("loginBasedFilter");
            sortByLastLogin = settings.getSortByLastLogin();
            // This must run before the switch, because switching on a null userFilter throws
            // NullPointerException. It also turns a missing searchUser or loginBasedFilter into a
            // default.
            initialiseUserManagement();
            LOGGER.debug("userFilter: " + userFilter);
            // A value other than "all", "active" or "inactive" matches no case. userTemplates,
            // totalUsers and numberOfUsers then keep their values from the previous request.
            switch (userFilter) {
                case "all":
                    // numberOfUsers comes from a separate count query. totalUsers is the size of
                    // the list actually returned, and only totalUsers drives the paging.
                    numberOfUsers = commonUserUtils.getTotalSearchResults(searchUser);
                    if (foundDirectory) {

                        if (groupSearchList.isEmpty())
                            userTemplates = commonUserUtils.getAllUsersWithAllUserCase(searchUser, sortByLastLogin, foundDirectory, directory.getId(), start_date_lastLoginTime, end_date_lastLoginTime, startIndex, loginBasedFilter);
                        else
                            userTemplates = commonUserUtils.getAllUsersWithGroupsForAll(searchUser, sortByLastLogin, groupSearchList, foundDirectory, directory.getId(), start_date_lastLoginTime, end_date_lastLoginTime, startIndex, loginBasedFilter);

                    } else {

                        if (groupSearchList.isEmpty())
                            userTemplates = commonUserUtils.getAllUsersWithAllUserCase(searchUser, sortByLastLogin, foundDirectory, 0L, start_date_lastLoginTime, end_date_lastLoginTime, startIndex, loginBasedFilter);
                        else
                            userTemplates = commonUserUtils.getAllUsersWithGroupsForAll(searchUser, sortByLastLogin, groupSearchList, foundDirectory, 0L, start_date_lastLoginTime, end_date_lastLoginTime, startIndex, loginBasedFilter);
                    }

                    // Only this branch checks for a null result. With null, totalUsers is 0.
                    if (userTemplates == null) {
                        totalUsers = 0;
                    } else {
                        totalUsers = userTemplates.size();
                    }
                    break;

                case "active":
                    LOGGER.debug("Find Active Users");
                    // These are the same calls as the inactive case, but with the flag after
                    // startIndex set to true; the inactive case passes false.
                    numberOfUsers = commonUserUtils.getTotalSearchResults(searchUser, true);
                    if (foundDirectory) {
                        if (groupSearchList.isEmpty())
                            userTemplates = commonUserUtils.getAllUsers(searchUser, sortByLastLogin, foundDirectory, directory.getId(), startIndex, true, true, start_date_lastLoginTime, end_date_lastLoginTime,loginBasedFilter);
                        else
                            userTemplates = commonUserUtils.getAllUsersWithGroups(searchUser, sortByLastLogin, groupSearchList, foundDirectory, directory.getId(), startIndex, true, true, start_date_lastLoginTime, end_date_lastLoginTime, loginBasedFilter);
                        totalUsers = userTemplates.size();
                    } else {
                        if (groupSearchList.isEmpty())
                            userTemplates = commonUserUtils.getAllUsers(searchUser, sortByLastLogin, foundDirectory, 0L, startIndex, true, true, start_date_lastLoginTime, end_date_lastLoginTime,loginBasedFilter);
                        else
                            userTemplates = commonUserUtils.getAllUsersWithGroups(searchUser, sortByLastLogin, groupSearchList, foundDirectory, 0L, startIndex, true, true, start_date_lastLoginTime, end_date_lastLoginTime,loginBasedFilter);
                        totalUsers = userTemplates.size();
                    }

                    break;
                case "inactive":
                    LOGGER.debug("Find Inactive users");
                    numberOfUsers = commonUserUtils.getTotalSearchResults(searchUser, false);
                    if (foundDirectory) {

                        if (groupSearchList.isEmpty())
                            userTemplates = commonUserUtils.getAllUsers(searchUser, sortByLastLogin, foundDirectory, directory.getId(), startIndex, false, true, start_date_lastLoginTime, end_date_lastLoginTime,loginBasedFilter);
                        else
                            userTemplates = commonUserUtils.getAllUsersWithGroups(searchUser, sortByLastLogin, groupSearchList, foundDirectory, directory.getId(), startIndex, false, true, start_date_lastLoginTime, end_date_lastLoginTime,loginBasedFilter);
                        totalUsers = userTemplates.size();
                    } else {
                        if (groupSearchList.isEmpty())
                            userTemplates = commonUserUtils.getAllUsers(searchUser, sortByLastLogin, foundDirectory, 0L, startIndex, false, true, start_date_lastLoginTime, end_date_lastLoginTime, loginBasedFilter);
                        else
                            userTemplates = commonUserUtils.getAllUsersWithGroups(searchUser, sortByLastLogin, groupSearchList, foundDirectory, 0L, startIndex, false, true, start_date_lastLoginTime, end_date_lastLoginTime, loginBasedFilter);
                        totalUsers = userTemplates.size();
                        LOGGER.debug("total users are: " + totalUsers);
                    }

                    break;

            }

            LOGGER.debug("number of user is: " + userTemplates.size() + " startIndex is:" + startIndex + " end Index is:" + endIndex);
            // Builds the sorted names for the page and records each user's groups in
            // usersAndGroup.
            currentPageUsersList = getSelectedUsersForPagination(userTemplates, startIndex, endIndex);


            LOGGER.debug("total number of users : " + totalUsers);
            LOGGER.debug("current page user list is: " + currentPageUsersList.size());

            format = new SimpleDateFormat(" dd/MMM/yyyy hh:mm aaa");
            // Whole pages first, then one more below for any remainder. For example, 45
            // users at 20 per page gives 2, and since 45 > 40 it becomes 3. userPerPage must be
            // non-zero or this division throws ArithmeticException.
            numberOfPages = (totalUsers / userPerPage);
            // If the requested page is past the end, it steps back exactly one page. With 45
            // users, 20 per page and indexes 60 to 80, the slice is empty. numberOfPages is 2, so
            // the indexes become 40 to 60 and the slice holds users 40 to 44. A page further out
            // still ends up empty.
            if (currentPageUsersList.isEmpty() && numberOfPages > 0) {
                LOGGER.debug("if list size is 0");
                startIndex = startIndex - userPerPage;
                endIndex = endIndex - userPerPage;

                currentPageUsersList = getSelectedUsersForPagination(userTemplates, startIndex, endIndex);
                LOGGER.debug("number of user is: " + userTemplates.size() + " startIndex is:" + startIndex + " end Index is:" + endIndex);
            }

            if (totalUsers > (numberOfPages * userPerPage))
                numberOfPages++;

            // This must run after the remainder increment above, since it reads numberOfPages.
            numberOfPagesList = getNumberOfPagesList();
            LOGGER.debug("Number Of pages/results:" + numberOfPages);

            // Uses the indexes as adjusted above, so the login details match the users shown.
            lastLoginTime = getUsersLoginDetails(userTemplates, startIndex, endIndex);
            message = "";
            resp.setContentType("text/html;charset=utf-8");

            // The context is built only now, so the template sees every field as it stands after
            // the steps above.
            renderer.render(USER_MANAGEMENT_ACTION_PATH, initializeBUMConfig(), resp.getWriter());


        } else {
            // Sends the caller to the login page for the admin role, passing the URI that
            // commonUserUtils.getUri builds from this request.
            resp.sendRedirect(loginUriProvider.getLoginUriForRole(commonUserUtils.getUri(req), UserRole.ADMIN).toASCIIString());
        }

    }

    public Boolean doValidate() {
        UserProfile user = userManager.getRemoteUser();
        // True only for a logged-in user whose key the UserManager reports as an administrator. An
        // anonymous request has no profile and gets false.
        if (null != user && userManager.isAdmin(user.getUserKey()))
            return true;
        else return false;
    }

    //To initialise each variable if it is not initialised
    public void initialiseUserManagement() {
        // doGet calls this after reading userFilter, searchUser and loginBasedFilter, so a
        // parameter missing from the request becomes its default rather than null.
        if (searchUser == null)
            searchUser = "";
        if (userFilter == null)
            userFilter = "all";
        if (selectedDirectory == null)
            selectedDirectory = "All Directories";
        if (groupSearchKeyValue == null)
            groupSearchKeyValue = "Group";
        if (loginBasedFilter == null)
            loginBasedFilter = "bothUser";
    }

    /**
     * The keys are the names the template reads. The services directoryManager, commonUserUtils
     * and settings are passed as objects the template can call. "message" is always the empty
     * string, and "crowdGroups" is fetched anew on each call.
     */
    HashMap<String, Object> initializeBUMConfig() {
        HashMap<String, Object> context = new HashMap<>();

        context.put("message", "");
        context.put("page", page);
        context.put("numberOfPages", numberOfPages);
        context.put("settings", settings);
        context.put("contextPath", settings.getBaseUrl());
        context.put("startIndex", startIndex);
        context.put("directoryManager", directoryManager);
        context.put("directories", directories);
        context.put("userPerPage", userPerPage);
        context.put("currentDate", currentDate);
        context.put("selectedPage", selectedPage);
        context.put("commonUserUtils", commonUserUtils);
        context.put("currentPageUsersList", currentPageUsersList);
        context.put("groupSearchKeyValue", groupSearchKeyValue);
        context.put("end_date_lastLoginTime", end_date_lastLoginTime);
        context.put("start_date_lastLoginTime", start_date_lastLoginTime);
        context.put("searchUser", searchUser);
        context.put("userFilter", userFilter);
        context.put("usersAndGroup", usersAndGroup);
        context.put("selectedDirectory", selectedDirectory);
        context.put("numberOfPagesList", numberOfPagesList);
        context.put("numberOfRecordsPerPage", numberOfRecordsPerPage);
        context.put("totalUsers", totalUsers);
        context.put("sortByLastLogin", sortByLastLogin);
        context.put("submitted", submitted);
        context.put("userTemplates", userTemplates);
        context.put("lastLoginDate", lastLoginDate);
        context.put("numberOfUsers", numberOfUsers);
        context.put("loginBasedFilter", loginBasedFilter);
        context.put("crowdGroups", commonUserUtils.getAllGroups());
        context.put("groupSearchList", groupSearchList);
        context.put("getUserDetails", lastLoginTime);

        return context;
    }


    //To get pagination lists i.e the current page list of user.
    public List<String> getSelectedUsersForPagination(List<UserTemplate> selectedUsers, Integer startIndex, Integer endIndex) {
        LOGGER.debug("Retrieving users between start index {} and end index {}", startIndex, endIndex);
        List<String> selectedUserPagination = new ArrayList<>();
        // endIndex is exclusive and is clamped to the last element. With 45 users, startIndex 40
        // and endIndex 60, the end becomes min(59, 44) = 44, so users 40 to 44 are taken. A
        // startIndex past that end adds nothing, and a negative one makes get throw
        // IndexOutOfBoundsException.
        int lastIndex = selectedUsers.size() - 1;
        endIndex = Math.min(endIndex - 1, lastIndex);
        for (int i = startIndex; i <= endIndex; i++) {
            selectedUserPagination.add(selectedUsers.get(i).getName());
            // Asks Crowd for the groups the user with this name is a member of, with no cap on the
            // count. The name comes from the userTemplates field at the same index, so
            // selectedUsers must be that list, as doGet passes it.
            MembershipQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                    .parentsOf(EntityDescriptor.user())
                    .withName(userTemplates.get(i).getName()) // the username of the user you want to filter by
                    .returningAtMost(Integer.MAX_VALUE);
            // One Crowd search runs per user on the page, so the cost grows with the page size.
            Iterable<Group> groupIterable = crowdService.search(query);
            List<String> groups = StreamSupport.stream(groupIterable.spliterator(), false)
                    .map(Group::getName)
                    .collect(Collectors.toList());
            usersAndGroup.put(userTemplates.get(i).getName(), groups);
        }
        // Sorting happens after the slice is taken, so only the names within this page are
        // ordered, by case-sensitive String order. The page's membership still follows the query's
        // order.
        Collections.sort(selectedUserPagination);
        return selectedUserPagination;
    }

    //To get the list of page numbers from 1 to numberOfPages.
    public List<String> getNumberOfPagesList() {
        LOGGER.debug("getNumberOfPagesList ....");
        // Rebuilds the field on each call and returns it. numberOfPages 3 gives "1", "2", "3", and
        // 0 gives an empty list.
        numberOfPagesList = new ArrayList<>();
        for (int i = 1; i <= numberOfPages; i++) {
            numberOfPagesList.add(i + "");
        }
        return numberOfPagesList;

    }

    /**
     * endIndex is exclusive; the last index is clamped to the list, so subList gets endIndex. A
     * startIndex past that bound gives an empty map. Duplicate user names make toMap throw
     * IllegalStateException. Users with no recorded date map to "Never Logged In".
     */
    public Map<String, String> getUsersLoginDetails(List<UserTemplate> usersList, int startIndex, int endIndex) {
        int lastIndex = usersList.size() - 1;
        endIndex = Math.min(endIndex - 1, lastIndex);
        // With 45 users, startIndex 40 and endIndex 60, the end becomes 44 and subList(40, 45) is
        // taken. With startIndex 60, min(60, 45) gives subList(45, 45). A negative startIndex
        // makes subList throw.
        List<UserTemplate> subList = usersList.subList(Math.min(startIndex, endIndex + 1), endIndex + 1);
        // The parallel stream calls getLastActivationDate from several threads at once. The
        // collected map promises no iteration order.
        return subList.parallelStream().collect(Collectors.toMap(
                UserTemplate::getName,
                user -> {
                    long dirId = user.getDirectoryId();
                    Date lastLoginDate = CommonUserUtils.getLastActivationDate(user.getName(), dirId);
                    // Date.toString gives the default JVM form, for example day, month, time and
                    // time zone in the server's default time zone.
                    return (lastLoginDate != null) ? lastLoginDate.toString() : "Never Logged In";
                }));
    }


}
