/*
 * Admin-only servlet that serves the user and group management pages' AJAX calls against Crowd
 * directories. doPost parses a JSON array of [userName, directoryId] pairs, checks the license,
 * and sends the pairs to a user action: activate, deactivate, delete, or add or remove groups.
 * Those actions build per-user result strings. doGet dispatches on the "action" parameter to group
 * search, user search, settings toggles, bulk group creation or deletion, CSV export and a regex
 * tester. Trial licenses are capped by running counters kept in UserManagementPluginSettings.
 * Every handler finishes by writing and closing the response through the send helpers at the
 * bottom.
 */
package com.lanvirio.usermanagement.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.permission.PermissionManager;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.InternalGroup;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AjaxCallServlet extends HttpServlet {
    private final static Logger LOGGER = LoggerFactory.getLogger(AjaxCallServlet.class);
    /**
     * Injected through the constructor, but fetchGroups replaces it with the instance returned by
     * ComponentLocator.
     */
    private CrowdService crowdService;
    private UserManager userManager;
    private DirectoryManager directoryManager;
    /**
     * Holds the license type, the persisted per-operation counters used for trial limits, and the
     * UI selections that the toggle handlers store.
     */
    private UserManagementPluginSettings settings;
    private CommonUserUtils commonUserUtils;
    private PermissionManager permissionManager;

    public AjaxCallServlet(CommonUserUtils commonUserUtils, UserManager userManager, DirectoryManager directoryManager, UserManagementPluginSettings settings, CrowdService crowdService, PermissionManager permissionManager) {
        this.userManager = userManager;
        this.directoryManager = directoryManager;
        this.settings = settings;
        this.commonUserUtils = commonUserUtils;
        this.crowdService = crowdService;
        this.permissionManager = permissionManager;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Ajax call servlet doPost Called");
        // getRemoteUserKey is null for anonymous requests, so the null test must run before
        // isAdmin is asked about the key.
        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            String userNames = req.getParameter("userNames");
            // The parameter is expected to look like [["alice",10001],["bob",10002]]. Each inner
            // array carries a user name and the id of the directory holding that user.
            JSONArray jsonUsernames = new JSONArray(userNames);
            // LinkedHashMap keeps request order, so result strings come back in the order the
            // client sent users. A repeated name keeps its first position but takes the later
            // directory id.
            Map<String, Long> userList = new LinkedHashMap<>();
            IntStream.range(0, jsonUsernames.length())
                    .mapToObj(jsonUsernames::optJSONArray)
                    .filter(user -> user != null && user.length() >= 2)
                    .forEach(user -> {
                        String userName = user.optString(0);
                        // optLong gives 0 when the second element is not numeric, so such a user
                        // is looked up in directory 0.
                        Long userId = user.optLong(1);
                        userList.put(userName, userId);
                    });

            String action = req.getParameter("action");

            // The license check runs only after the user list has been parsed. A failed check, or
            // a missing userNames or action, gets the same 400 reply.
            if (userNames != null && action != null && (settings.checkLicenseValidation(resp))) {

                switch (action) {
                    // Activation and deactivation share one handler. The action string itself
                    // selects the branch inside activateDeactivateUserResult.
                    case "activate":
                    case "deactivate":
                        activateOrDeactivateUser(userList, action, resp);
                        break;
                    case "delete":
                        deleteUsers(userList, resp);
                        break;
                    case "RemoveGroupsFromUser":
                        removeGroupsFromUser(userList, req, resp);
                        break;
                    case "AddGroupsInUser":
                        addGroupsInUser(userList, req, resp);
                        break;
                    case "userAndGroupAction":
                        userAndGroupAction(userList, req, resp);
                        break;
                    default:
                        LOGGER.error("Invalid action");
                        sendErrorResponse("Invalid Action", 400, resp);
                        break;
                }
            } else {
                LOGGER.error("Invalid License/Username");
                sendErrorResponse("Invalid License check logs for more details", 400, resp);
            }
        } else {
            LOGGER.error("Admin access required");
            // Non-admin callers get status 400 rather than 401 or 403, and clients see only this
            // message text.
            sendErrorResponse("Admin Access Required", 400, resp);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        LOGGER.debug("Ajax call servlet doGet Called");

        if (userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey())) {
            // Surrounding whitespace is trimmed from the search term before it reaches the user or
            // group search. StringUtils.trim returns null for a missing parameter.
            String search = StringUtils.trim(req.getParameter("search"));
            String action = req.getParameter("action");
            LOGGER.debug("Action:" + action + " userName:" + search);
            switch (action) {
                case "CheckEvalLicense":
                    // With a valid license the case just breaks and nothing is written, so the
                    // client receives an empty 200 response.
                    if (!settings.checkLicenseValidation(resp)) {
                        LOGGER.error("Evaluation license found for app. Operations will be allowed for only 10 users");
                        try {
                            sendErrorResponse("Error_User_eval_License", 400, resp);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                    break;
                case "getUsers":
                    getUsers(search, resp);
                    break;
                case "fetchGroups":
                    fetchGroups(search, resp);
                    break;
                case "changeSortLastLoginButton":
                    changeSortLastLoginButton(req, resp);
                    break;
                case "bulkCreationGroup":
                    bulkCreationGroup(req, resp);
                    break;
                case "ChangeGroupManagementSelectedAction":
                    changeGroupManagementSelectedAction(req, resp);
                    break;
                case "changeGroupManagementCreationSelectedAction":
                    changeGroupManagementCreationSelectedAction(req, resp);
                    break;
                case "BulkDeletionGroup":
                    bulkDeletionGroup(req, resp);
                    break;
                case "exportGroupsCsv":
                    // Export errors are only logged here, because exportGroupsCsv already sends
                    // its own 500 inside its try block.
                    try {
                        exportGroupsCsv(req, resp);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                    }
                    break;
                case "regexTestingExcludeGroups":
                    showRegexTestForExcludeGroups(req, resp);
                    break;
            }
        } else
            LOGGER.debug("Not an admin user");
    }


    private void activateOrDeactivateUser(Map<String, Long> userNames, String action, HttpServletResponse resp) throws IOException {
        try {
            // Per-user failures are recorded as entries in the result list and do not throw, so
            // the catch below handles only failures that escape the loop or happen while writing
            // the response.
            List<String> actionResult = activateDeactivateUserResult(userNames, action);
            if (action.equals("deactivate")) {
                sendSuccessFullResponse("User Deactivation Process Executed Successfully", actionResult, resp);
            } else {
                sendSuccessFullResponse("User Activation Process Executed Successfully", actionResult, resp);
            }
        } catch (Exception e) {
            LOGGER.debug("Issue while perform : " + action + " : " + e);
            sendErrorResponse("Failed to " + action + " users", 500, resp);
        }
    }

    /**
     * Writes an HTML fragment, not JSON, that the page inserts to show whether a case-insensitive
     * regex matches part of a group name. The fragment has a green SUCCESS or red FAILURE table,
     * or an error block listing which fields were blank.
     */
    public void showRegexTestForExcludeGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String output = "<div style='display:none'>";
        String regexp = request.getParameter("regexp");
        String groupName = request.getParameter("groupName");
        Boolean result = false;
        // The escaped copies are used only for the emptiness checks. The match itself runs on the
        // raw request parameters.
        regexp = StringEscapeUtils.escapeEcmaScript(regexp);
        groupName = StringEscapeUtils.escapeEcmaScript(groupName);
        if (StringUtils.isNotEmpty(regexp) && StringUtils.isNotEmpty(groupName)){
            result =  testRegexForExcludeGroups(request.getParameter("regexp"), request.getParameter("groupName"));
            LOGGER.debug(" Regex test result is :- "+result);
        }
        output += "</div>";

        // Both fields must be present for the result table. Otherwise the error block below lists
        // each blank field separately.
        if (!StringUtils.isBlank(regexp) && !StringUtils.isBlank(groupName)) {

            if (StringUtils.isNotBlank(groupName)) {
                output += "<div style='color: #3c763d;background-color: #dff0d8; padding:2%;margin-bottom:20px;text-align:center; border:1px solid #AEDB9A; font-size:18pt;'>Test Regex Result</div>";
                if (result == true) {
                    output += "<table border=\"1\" style=\"width: 100%;\">\n" +
                            "     <tbody><tr>\n" +
                            "        <th>Result</th>\n" +
                            "        <th>Description</th>\n" +
                            "    </tr>\n" +
                            "    <tr>\n" +
                            "        <td align=\"center\" style=\"color:green;\">SUCCESS</td>\n" +
                            "        <td align=\"center\">PATTERN FOUND</td>\n" +
                            "    </tr>    \n" +
                            "    </tbody></table>";
                } else {
                    output += "<table border=\"1\" style=\"width: 100%;\">\n" +
                            "     <tbody><tr>\n" +
                            "        <th>Result</th>\n" +
                            "        <th>Description</th>\n" +
                            "    </tr>\n" +
                            "    <tr>\n" +
                            "        <td align=\"center\" style=\"color:red;\">FAILURE</td>\n" +
                            "        <td align=\"center\">PATTERN NOT FOUND</td>\n" +
                            "    </tr>    \n" +
                            "    </tbody></table>";
                }

            }
        } else {
            output += "<div style=\"color: #a94442;background-color: #f2dede;" +
                    "padding: 15px;margin-bottom: 20px;text-align:center;" +
                    "border:1px solid #E6B3B2;font-size:18pt;\">TEST FAILED</div><div style=\"color: #a94442;font-size:14pt; margin-bottom:20px;\">Error message: <br> ";
            if (StringUtils.isBlank(regexp)) {
                output += "<li>Regular Expression field can't left blank</li><br>";
            }
            if (StringUtils.isBlank(groupName)) {
                output += "<li>Group Name field can't left blank</li><br>";
            }

            output += "</div>";
        }

        response.setContentType("text/html");
        response.getOutputStream().write(output.getBytes("UTF-8"));
    }

    /**
     * Uses find(), so a match anywhere is enough. For example, "jira" against "Jira-Users" returns
     * true. An invalid pattern is logged and reported as false, not as an error.
     */
    private Boolean testRegexForExcludeGroups(String regExp , String groupname){
        try {
            Pattern pattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(groupname);
            return matcher.find();
        } catch (Exception e) {
            LOGGER.error("Exception while applying regex on exclude group name...",e);
            return false;
        }
    }

    private void changeSortLastLoginButton(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            String selectedAction = req.getParameter("selectedAction");
            // BooleanUtils.toBoolean is true only for values such as "true", "yes" or "on",
            // ignoring case. A missing or unrecognised value stores false.
            settings.setSortByLastLogin(BooleanUtils.toBoolean(selectedAction));
            sendSuccessFullResponse("Success", resp);
        } catch (Exception e) {
            LOGGER.error("Error while updating Sort By Last Login " + e.getMessage());
            sendErrorResponse("Error", 500, resp);
        }
    }

    private void fetchGroups(String search, HttpServletResponse resp) {
        LOGGER.debug("Ajax Servlet fetchGroup Called");

        try {
            // "*" works as a "list everything" wildcard by turning it into an empty prefix, which
            // startingWith matches against every group name.
            if (StringUtils.equalsIgnoreCase(search, "*")) {
                search = "";
            }

            crowdService = ComponentLocator.getComponent(CrowdService.class);
            // The one query is reused for every directory, and Integer.MAX_VALUE removes the
            // result cap.
            EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                    .with(Restriction.on(GroupTermKeys.NAME).startingWith(StringUtils.defaultString(search)))
                    .returningAtMost(Integer.MAX_VALUE);

            List<Group> finalGroups = new ArrayList<>();

            List<Directory> allDirectories = directoryManager.findAllDirectories();

            // Groups are collected from every directory, so the same name can appear more than
            // once before the de-duplication below.
            for (Directory directory : allDirectories) {
                List<Group> groups = directoryManager.searchGroups(directory.getId(), query);
                finalGroups.addAll(groups);
            }

            JSONObject data = new JSONObject();
            org.json.JSONArray resultArray = new org.json.JSONArray();
            Set<String> uniqueGroupNames = new HashSet<>();

            for (Group group : finalGroups) {
                String groupName = group.getName();
                // HashSet.add returns false for a name already seen, so only the first directory's
                // copy of a group is emitted. The list keeps the order in which directories were
                // searched.
                if (uniqueGroupNames.add(groupName)) {
                    JSONObject groupObj = new JSONObject();
                    // Each group becomes {"id":name,"text":name} inside {"results":[...]}, the
                    // same shape that getUsers produces.
                    groupObj.put("id", groupName);
                    groupObj.put("text", groupName);
                    resultArray.put(groupObj);
                }
            }

            data.put("results", resultArray);
            sendSuccessFullResponse(data.toString(), resp);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            LOGGER.error("An error occurred while fetching groups ", e);

        } catch (DirectoryNotFoundException e) {
            // Directory lookup failures are rethrown unchecked, so no JSON body is written for
            // them and the container handles the exception.
            throw new RuntimeException(e);
        } catch (OperationFailedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates groups from a semicolon-separated list in one named directory. It replies with JSON
     * fields groupsCreated and groupsAlreadyExist. A group is treated as existing when
     * findGroupByName returns without throwing.
     */
    private void bulkCreationGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            LOGGER.debug("Bulk group Creation called");
            String groupsToAdd = request.getParameter("groupsToAdd");
            // StringUtils.split drops empty tokens, so "a; b;;c" yields "a", " b", "c". Names are
            // trimmed later, at lookup and creation time.
            String[] groupNames = StringUtils.split(groupsToAdd.trim(), ";");
            String selectDirectory = request.getParameter("selectedDirectory");
            if (StringUtils.isNotBlank(selectDirectory))
                selectDirectory = selectDirectory.trim();

            LOGGER.debug("selectDirectory : " + selectDirectory);
            LOGGER.debug("groupsToAdd : " + groupsToAdd + " : List : " + Arrays.toString(groupNames));
            Directory directory = null;
            try {
                // The client sends the "directoryNotSelected" marker when no directory was picked,
                // and in that case no lookup is done.
                if (!selectDirectory.contains("directoryNotSelected") && !selectDirectory.isEmpty())
                    directory = directoryManager.findDirectoryByName(selectDirectory);
            } catch (Exception exp) {
                LOGGER.error("Directory was not found:" + exp.getMessage());
                sendErrorResponse("Directory was not found", 400, response);
                return;
            }
            long directoryID = directory.getId();
            String groupsAlreadyExist = "";
            String groupsCreated = "";
            LOGGER.debug(" directoryID : " + directoryID);
            try {
                for (String groupName : groupNames) {
                    if (groupName.length() > 0) {
                        Boolean groupExist = false;
                        try {
                            // Existence is probed by a lookup that throws when the group is
                            // missing. The return value is ignored.
                            directoryManager.findGroupByName(directoryID, groupName.trim());
                            groupExist = true;
                            LOGGER.debug("Group Exist :" + groupName);
                        } catch (Exception e) {
                            // Lookup failed: the group does not exist and is created below
                        } finally {
                            // The create-or-record step is in finally so it runs whether the
                            // lookup succeeded or threw. groupExist tells the two cases apart.
                            if (!groupExist) {
                                LOGGER.debug("Creating new Group with name : " + groupName);
                                GroupTemplate groupTemplate = new GroupTemplate(groupName.trim(), directoryID);
                                directoryManager.addGroup(directoryID, groupTemplate);
                                // The created-groups counter in settings goes up only after
                                // addGroup returns normally.
                                settings.setCreatedGroupsCount(settings.getCreatedGroupsCount() + 1);
                                LOGGER.debug("Group added " + groupName);
                                if (groupsCreated.isEmpty())
                                    groupsCreated = groupName;
                                else
                                    groupsCreated = groupsCreated + ", " + groupName;
                            } else {
                                // This string always starts with a comma. For example, existing
                                // groups x and y give ",x,y".
                                groupsAlreadyExist = groupsAlreadyExist + ',' + groupName.trim();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error while creating groups : " + e.getMessage());
            }
            JSONObject data = new JSONObject();
            data.put("groupsAlreadyExist", groupsAlreadyExist);
            data.put("groupsCreated", groupsCreated);
            LOGGER.debug("Sending groups creation response :");
            sendSuccessFullResponse(data.toString(), response);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            sendErrorResponse("Failed to create groups", 500, response);
        }
    }

    private void changeGroupManagementSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String selectedAction = request.getParameter("selectedAction");
            // Stores the raw parameter as given. A missing parameter is passed on as null.
            settings.setUserManagementSelectedAction(selectedAction);
            sendSuccessFullResponse("Success", response);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("Group management selection :" + e.getMessage());
            sendErrorResponse("Error in Group management selection", 500, response);
        }
    }

    private void changeGroupManagementCreationSelectedAction(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String CreationSelectedAction = request.getParameter("CreationSelectedAction");
            settings.setCreationSelection(CreationSelectedAction);
            sendSuccessFullResponse("Success", response);
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorResponse("Error in Group creation selection", 500, response);
        }
    }

    private void getUsers(String searchString, HttpServletResponse resp) {
        try {
            LOGGER.debug("Fetching all users...");
            // The extra arguments are passed to CommonUserUtils unchanged, and the search string
            // may be null. Each returned user becomes an id/text pair keyed by user name.
            List<UserTemplate> users = commonUserUtils.getAllUsers(searchString, false, false, 0L, 0);
            JSONObject data = new JSONObject();
            org.json.JSONArray resultArray = new org.json.JSONArray();

            for (UserTemplate user : users) {
                Map<String, Object> userResultsMap = new HashMap<>();
                userResultsMap.put("id", user.getName());
                userResultsMap.put("text", user.getName());
                resultArray.put(userResultsMap);
            }

            data.put("results", resultArray);

            sendSuccessFullResponse(data.toString(), resp);
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("An error occurred while fetching users via Ajax calls", e);
        }
    }

    private void bulkDeletionGroup(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Trial licenses are capped at 50 deletions, counted across requests by the persisted
        // deleted-groups counter.
        int userLimit = settings.getLicenseType().contains("TRIAL") ? 50 : Integer.MAX_VALUE;

        try {
            String groupsToDelete = request.getParameter("groupsToDelete");
            String directoryName = request.getParameter("selectedDirectory");
            Directory directory = null;
            try {
                if (StringUtils.isNotEmpty(directoryName))
                    directory = directoryManager.findDirectoryByName(directoryName);

            } catch (Exception exp) {
                LOGGER.error("Directory was not found:" + exp.getMessage());
            }
            // The selection string is turned into group names by the settings helper. Names are
            // then deleted one by one from the chosen directory.
            ArrayList<String> groupToDeleteList = settings.convertSelect2StringToList(groupsToDelete);
            for (String groupsName : groupToDeleteList) {
                LOGGER.debug("Deleting Group :" + groupsName);
                // Any name containing "crowd-administrators" as a substring is skipped. An error
                // is sent once, and the loop still deletes the other names.
                if (!groupsName.contains("crowd-administrators")) {
                    // With a trial license and a counter of 48, a three-group request deletes two
                    // groups, then stops with Trial_limit_exceeded. The earlier deletions are
                    // kept.
                    if (settings.getDeletedGroupsCount() < userLimit) {
                        directoryManager.removeGroup(directory.getId(), groupsName);
                        settings.setDeletedGroupsCount(settings.getDeletedGroupsCount() + 1);
                    } else {
                        LOGGER.error("Please upgrade to premium license to unlock the full feature.");
                        sendErrorResponse("Trial_limit_exceeded", 400, response);
                        return;
                    }
                } else if (!response.isCommitted()) {
                    sendErrorResponse("Group " + groupsName + " is System administrator", 500, response);
                }
            }
            // Success is sent only if no error was already written during the loop.
            if (!response.isCommitted())
                sendSuccessFullResponse("Success", response);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            sendErrorResponse("Failed to delete groups", 500, response);
        }
    }

    private void deleteUsers(Map<String, Long> userNames, HttpServletResponse resp) throws IOException {
        try {
            // deleteUserResult records per-user failures itself, so only an IOException from
            // writing the response reaches the catch.
            List<String> actionResult = deleteUserResult(userNames);
            sendSuccessFullResponse("User Deletion Executed Successfully", actionResult, resp);
        } catch (IOException e) {
            LOGGER.debug("Issue while perform deletion : " + e);
            sendErrorResponse("Failed to delete users", 500, resp);
        }
    }

    private void removeGroupsFromUser(Map<String, Long> userNames, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            // getParameterValues returns every value of a repeated parameter. It returns null when
            // the parameter is absent, and the result method reports that as "Groups not selected"
            // for each user.
            String[] groupsToRemove = req.getParameterValues("groupsToRemove");
            List<String> actionResult = removeGroupsFromUserResult(userNames, groupsToRemove);
            sendSuccessFullResponse("The 'Remove from Group' action was successfully executed", actionResult, resp);
        } catch (Exception e) {
            sendErrorResponse("Failed to remove users from the group", 500, resp);
        }
    }

    private void addGroupsInUser(Map<String, Long> userNames, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        try {
            // When the parameter is absent this is null, and iterating it in addGroupsInUserResult
            // throws. That is caught here and turned into a 500.
            String[] groupList = req.getParameterValues("groupsToAdd");
            List<String> actionResult = addGroupsInUserResult(userNames, groupList);
            sendSuccessFullResponse("The 'Add User to Group' action was successfully executed", actionResult, resp);
        } catch (Exception e) {
            sendErrorResponse("Failed to Add users to the group", 500, resp);
        }
    }

    /**
     * Runs a user action and then a group action on the same users, in that order, and joins both
     * result lists into one response. A deleted user therefore gets group entries reporting the
     * failed group steps.
     */
    private void userAndGroupAction(Map<String, Long> userNames, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String userAction = req.getParameter("userAction");
        String groupAction = req.getParameter("groupAction");
        String[] selectedGroup = req.getParameterValues("selectedGroup");
        try {
            List<String> resultList = new ArrayList<>();
            // If either parameter is missing, nothing runs and an empty result list is still sent
            // with the success message.
            if (userAction != null && groupAction != null) {
                switch (userAction) {
                    case "activate":
                    case "deactivate":
                        resultList = activateDeactivateUserResult(userNames, userAction);
                        break;
                    case "delete":
                        resultList = deleteUserResult(userNames);
                        break;
                    default:
                        LOGGER.debug("No option for user action has been selected.");
                        break;
                }
                switch (groupAction) {
                    case "Remove Groups from User":
                        // Group results are appended after the user results, so each user can
                        // appear several times in the combined list.
                        resultList = Stream.concat(resultList.stream(), removeGroupsFromUserResult(userNames, selectedGroup).stream())
                                .collect(Collectors.toList());
                        break;
                    case "Add Groups to the User":
                        resultList = Stream.concat(resultList.stream(), addGroupsInUserResult(userNames, selectedGroup).stream())
                                .collect(Collectors.toList());
                        break;
                    default:
                        LOGGER.debug("No option for group action has been selected.");
                        break;
                }
            }
            sendSuccessFullResponse("Both User and Group action was successfully executed", resultList, resp);
        } catch (IOException e) {
            sendErrorResponse("Failed to Execute Both User and Group Action", 500, resp);
        }
    }

    /**
     * Returns one "name;Success|Failure;message" string per user. Any action other than
     * "deactivate" takes the activation branch, and users who are direct members of
     * "crowd-administrators" are only refused deactivation.
     */
    private List<String> activateDeactivateUserResult(Map<String, Long> userList, String action) {
        // The limit applies separately to the persisted activation and deactivation counters. With
        // a trial license and 48 prior deactivations, deactivating five active users succeeds for
        // the first two only.
        int userLimit = settings.getLicenseType().contains("TRIAL") ? 50 : Integer.MAX_VALUE;
        List<String> actionResult = new ArrayList<>();
        for (Map.Entry<String, Long> entry : userList.entrySet()) {
            String userName = entry.getKey();
            Long directoryId = entry.getValue();
            User user = null;
            try {
                user = directoryManager.findRemoteUserByName(directoryId, userName);
            } catch (Exception e) {
                LOGGER.debug("Issue while fetching user : " + userName + " from directory : " + e);
                actionResult.add(userName + ";Failure;Unable to fetch User From Directory");
                continue;
            }
            // A UserTemplate copy is changed and written back with updateUser. The fetched User
            // itself is not modified.
            UserTemplate userTemplate = new UserTemplate(user);
            Boolean isAdmin = false;
            try {
                isAdmin = directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");
            } catch (Exception e) {
                LOGGER.debug("Issue while fetching admin details for user: " + userName + " : " + e);
                actionResult.add(userName + ";Failure;Operation failed");
                continue;
            }
            if (isAdmin && action.equals("deactivate")) {
                actionResult.add(userName + ";Failure;User is Admin");
            } else {
                if (!isAdmin && action.equals("deactivate")) {
                    // The counter is read again for every user, so increments from earlier users
                    // in this request count toward the limit.
                    if (settings.getUserDeactivatedCount() < userLimit) {
                        // Users who are already inactive get a Failure entry and do not use up the
                        // quota.
                        if (userTemplate.isActive()) {
                            userTemplate.setActive(false);
                            try {
                                directoryManager.updateUser(directoryId, userTemplate);
                                // The counter goes up only after the directory update succeeds.
                                settings.setUserDeactivatedCount(settings.getUserDeactivatedCount() + 1);
                                LOGGER.debug("User : " + userName + " is deactivate successfully");
                                actionResult.add(userName + ";Success;Deactivate Successfully");
                            } catch (Exception e) {
                                LOGGER.error("Issue while updating user's detail in directory for the user : " + userName + " : " + e);
                                actionResult.add(userName + ";Failure;Failed to update user’s details.");
                            }
                        } else {
                            actionResult.add(userName + ";Failure;Already Deactivated");
                        }
                    } else {
                        LOGGER.error(userName + ";Failure;Trial limit exceeded for deactivation");
                        actionResult.add(userName + ";Failure;Trial limit exceeded for deactivations");
                    }
                } else {
                    // An admin asking for activation reaches this branch too, because only
                    // deactivation refuses admins.
                    if (settings.getUserActivatedCount() < userLimit) {
                        if (!userTemplate.isActive()) {
                            userTemplate.setActive(true);
                            try {
                                directoryManager.updateUser(directoryId, userTemplate);
                                settings.setUserActivatedCount(settings.getUserActivatedCount() + 1);
                                actionResult.add(userName + ";Success;Activate Successfully");
                            } catch (Exception e) {
                                LOGGER.error("Issue while updating user's detail in directory for the user : " + userName + " : " + e);
                                actionResult.add(userName + ";Failure;Failed to update user’s details.");
                            }
                        } else {
                            actionResult.add(userName + ";Failure;Already Activated");
                        }
                    } else {
                        actionResult.add(userName + ";Failure;Trial limit exceeded for activations");
                        LOGGER.error(userName + ";Failure;Trial limit exceeded for activations");
                    }
                }
            }
        }
        return actionResult;
    }

    /**
     * Deletes every user that is not a direct member of "crowd-administrators", subject to the
     * trial cap on the persisted deleted-users counter. It returns one result string per user.
     */
    private List<String> deleteUserResult(Map<String, Long> userList) {
        int userLimit = settings.getLicenseType().contains("TRIAL") ? 50 : Integer.MAX_VALUE;
        List<String> actionResult = new ArrayList<>();
        for (Map.Entry<String, Long> entry : userList.entrySet()) {
            String userName = entry.getKey();
            Long directoryId = entry.getValue();
            boolean isAdmin = false;
            try {
                isAdmin = directoryManager.isUserDirectGroupMember(directoryId, userName, "crowd-administrators");
            } catch (Exception e) {
                LOGGER.debug("Issue while fetching admin details for user: " + userName + " : " + e);
                actionResult.add(userName + ";Failure;Operation failed");
                continue;
            }
            if (!isAdmin) {
                // The cap is checked before the removal is attempted. Only a successful removeUser
                // increases the counter.
                if (settings.getUserDeletedCount() < userLimit) {
                    try {
                        directoryManager.removeUser(directoryId, userName);
                        settings.setUserDeletedCount(settings.getUserDeletedCount() + 1);
                        actionResult.add(userName + ";Success;User deleted successfully.");
                    } catch (Exception e) {
                        LOGGER.debug("Issue while Deleting user: " + userName + " : " + e);
                        actionResult.add(userName + ";Failure;Operation failed");
                    }
                } else {
                    actionResult.add(userName + ";Failure;Trial limit exceeded for deletions");
                    LOGGER.error(userName + ";Failure;Trial limit exceeded for deletions");
                }
            } else {
                actionResult.add(userName + ";Failure;User is Admin");
            }
        }
        return actionResult;
    }

    /**
     * Removes every selected group from each non-admin user. Each user–group pair gets its own
     * result string, and a user can produce several entries.
     */
    private List<String> removeGroupsFromUserResult(Map<String, Long> userList, String[] groupsToRemove) {
        int userLimit = settings.getLicenseType().contains("TRIAL") ? 50 : Integer.MAX_VALUE;
        List<String> actionResult = new ArrayList<>();
        for (Map.Entry<String, Long> entry : userList.entrySet()) {
            String username = entry.getKey();
            Long directoryId = entry.getValue();
            boolean isAdmin = false;
            try {
                isAdmin = directoryManager.isUserDirectGroupMember(directoryId, username, "crowd-administrators");
            } catch (Exception e) {
                LOGGER.debug("Issue while fetching admin details for user: " + username + " : " + e);
                actionResult.add(username + ";Failure;Operation failed");
                continue;
            }
            if (!isAdmin) {
                // The quota counts users, not group removals. The counter goes up once per user
                // before any group is processed, even if every removal then fails.
                if (settings.getUsersRemovedFromGroupCount() < userLimit) {
                    settings.setUsersRemovedFromGroupCount(settings.getUsersRemovedFromGroupCount() + 1);
                    if (groupsToRemove != null) {
                        for (String group : groupsToRemove) {
                            boolean isGroupPresent = false;
                            try {
                                isGroupPresent = directoryManager.isUserDirectGroupMember(directoryId, username, group);
                            } catch (Exception e) {
                                // After a failed membership check isGroupPresent stays false, so
                                // the user gets this entry and also a "not found in group" entry
                                // for the same group.
                                actionResult.add(username + ";Failure;Unable to fetch group details for user in group: " + group);
                            }
                            if (isGroupPresent) {
                                try {
                                    directoryManager.removeUserFromGroup(directoryId, username, group);
                                    actionResult.add(username + ";Success;User successfully removed from group: " + group);
                                    LOGGER.debug("removed user" + username + "from group: " + group);
                                } catch (Exception e) {
                                    LOGGER.debug("Issue while removing user " + username + " from group " + group + " : " + e);
                                    actionResult.add(username + ";Failure;Unable to Remove the group. Please check the logs for more details.");
                                }
                            } else {
                                actionResult.add(username + ";Failure;User not found in group: " + group);
                            }
                        }
                    } else {
                        actionResult.add(username + ";Failure;Groups not selected");
                    }
                } else {
                    actionResult.add(username + ";Failure;Unable to remove the group. Trial limit exceeded. Please upgrade to unlock this feature.");
                }
            } else {
                actionResult.add(username + ";Failure;User is Admin");
            }
        }
        return actionResult;
    }


    /**
     * Adds each user to each listed group where not already a direct member. Unlike the other user
     * actions, this path does not check for admin users.
     */
    private List<String> addGroupsInUserResult(Map<String, Long> userList, String[] groupList) {
        int userLimit = settings.getLicenseType().contains("TRIAL") ? 50 : Integer.MAX_VALUE;
        List<String> actionResult = new ArrayList<>();
        for (Map.Entry<String, Long> entry : userList.entrySet()) {
            String username = entry.getKey();
            Long directoryId = entry.getValue();
            // As with removals, the counter goes up once per user before the groups are tried,
            // whatever their outcome.
            if (settings.getUsersAddedToGroupCount() < userLimit) {
                settings.setUsersAddedToGroupCount(settings.getUsersAddedToGroupCount() + 1);
                for (String group : groupList) {
                    boolean isUserPresentInGroup = false;
                    try {
                        // If the membership check throws, the flag stays false and the add is
                        // attempted anyway, so that group can get both a failure entry and an add
                        // result.
                        isUserPresentInGroup = directoryManager.isUserDirectGroupMember(directoryId, username, group);
                    } catch (Exception e) {
                        actionResult.add(username + ";Failure;Unable to fetch group details for user in group: " + group);
                    }
                    if (!isUserPresentInGroup) {
                        try {
                            directoryManager.addUserToGroup(directoryId, username, group);
                            LOGGER.debug("group: " + group + " Added Successfully in user: " + username);
                            actionResult.add(username + ";Success;Successfully added to group : " + group);
                        } catch (Exception e) {
                            LOGGER.debug("Issue while adding user " + username + " to group " + group + " : " + e);
                            actionResult.add(username + ";Failure;Unable to add the group. Please check the logs for more details.");
                        }
                    } else {
                        actionResult.add(username + ";Failure;Already present in Group : " + group);
                    }

                }
            } else {
                actionResult.add(username + ";Failure;Trial limit exceeded. Please upgrade to unlock this feature.");

            }
        }
        return actionResult;
    }

    private void exportGroupsCsv(HttpServletRequest req, HttpServletResponse resp) throws IOException, DirectoryNotFoundException, OperationFailedException {
        LOGGER.debug("Exporting group CSV");

        // Headers are set before the writer is obtained, so the browser receives the file as an
        // attachment named CrowdGroupList.csv with caching off.
        resp.setContentType("text/csv");
        resp.setHeader("Content-Disposition", "attachment; filename=\"CrowdGroupList.csv\"");
        resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
        resp.setHeader("Pragma", "no-cache");

        try (CSVPrinter printer = new CSVPrinter(resp.getWriter(), CSVFormat.DEFAULT)) {
            List<Directory> directoriesFromSystem = directoryManager.findAllDirectories();
            
            printer.printRecord("Groups", "Directory");

            for (Directory directory : directoriesFromSystem) {
                // A limit of -1 is Crowd's value for returning all results. The query asks for
                // InternalGroup objects from every directory.
                EntityQuery<InternalGroup> groupQuery = QueryBuilder.queryFor(InternalGroup.class, EntityDescriptor.group()).returningAtMost(-1);
                List<InternalGroup> groups = directoryManager.searchGroups(directory.getId(), groupQuery);

                for (InternalGroup group : groups) {
                    // Each name is wrapped in brackets, so "admins" is written as "[admins]", next
                    // to the directory's name.
                    String groupName = '[' + group.getName() + ']';
                    printer.printRecord(groupName, directory.getName());
                }
            }
            printer.flush();
            // The buffer is flushed before the try-with-resources closes the printer and the
            // writer it wraps.
            resp.flushBuffer();
            LOGGER.debug("The user export process has been successfully completed.");
        } catch (Exception e) {
            LOGGER.error("Error during exportGroupsCsv: ", e);
            // sendError is used here, not the JSON helpers, because this method writes through
            // resp.getWriter() rather than the output stream.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to generate CSV file");
        }
    }


    /**
     * Writes the group name, a space and the message as a plain body under a JSON content type,
     * then closes the stream.
     */
    private void sendErrorResponseForUsers(String group, String errorMessages, int errorCode, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(errorCode);
        resp.getOutputStream().write(group.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().write(" ".getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().write(errorMessages.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().close();
    }

    /**
     * The body is the raw message text, not a JSON document, even though the content type says
     * JSON. Closing the stream commits the response, which bulkDeletionGroup depends on.
     */
    private void sendErrorResponse(String errorMessages, int errorCode, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(errorCode);
        resp.getOutputStream().write(errorMessages.getBytes(StandardCharsets.UTF_8));
        resp.getOutputStream().close();
    }

    /**
     * result is expected to be a JSON string already. A null result sets the status but leaves the
     * stream open.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(200);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().close();
        }
    }

    /**
     * Wraps the message and per-user results as {"message":..., "resultList":[...]}. The stream is
     * closed even when either argument is null and nothing was written.
     */
    private void sendSuccessFullResponse(String result, List<String> resultList, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(200);
        if (result != null && resultList != null) {
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.put("message", result);
            jsonResponse.put("resultList", new org.json.JSONArray(resultList));
            resp.getOutputStream().write(jsonResponse.toString().getBytes(StandardCharsets.UTF_8));
        }
        resp.getOutputStream().close();
    }

    /**
     * True only when a profile exists for the name and that profile's user key is reported as
     * admin. Unknown users give false.
     */
    private Boolean isSystemAdmin(String username) {
        UserProfile userProfile = this.userManager.getUserProfile(username);
        if (userProfile != null && this.userManager.isAdmin(userProfile.getUserKey())) {
            return true;
        }
        return false;
    }
}
