/*
 * Serves a CSV download of users. When the request comes from the configuration page, judged by
 * its Referer header, it reads that page's filters and picks one of the CommonUserUtils lookups;
 * otherwise it gathers every user from every directory. The column flags then set the layout: with
 * none set, all seven columns are written, and otherwise only the chosen ones, in a fixed order.
 * Rows are built in a parallel stream but written in list order through one CSVPrinter guarded by
 * synchronized blocks, and fetchAllGroups supplies the group names each user's membership is
 * tested against.
 */
package com.lanvirio.usermanagement.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.DirectoryEntity;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.constants.GroupTermKeys;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class MoAjaxExportUser extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoAjaxExportUser.class);
    private UserManager userManager;
    private DirectoryManager directoryManager;
    private UserManagementPluginSettings settings;
    private CommonUserUtils commonUserUtils;
    private CrowdService crowdService;
    private Date date;
    private String searchUser;

    public MoAjaxExportUser(CrowdService crowdService, UserManager userManager,
                            DirectoryManager directoryManager, UserManagementPluginSettings settings,
                            CommonUserUtils commonUserUtils) {
        this.userManager = userManager;
        this.directoryManager = directoryManager;
        this.settings = settings;
        this.commonUserUtils = commonUserUtils;
        this.crowdService = crowdService;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        response.setContentType("text/csv");
        response.setHeader("Content-Disposition", "attachment; filename=\"CrowdUserList.csv\"");

        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
        // misspelled parameter leaves that column off.
        boolean Username = Boolean.parseBoolean(request.getParameter("name"));
        boolean Email = Boolean.parseBoolean(request.getParameter("email"));
        boolean FullName = Boolean.parseBoolean(request.getParameter("FullName"));
        boolean Groups = Boolean.parseBoolean(request.getParameter("Groups"));
        boolean Status = Boolean.parseBoolean(request.getParameter("Status"));
        boolean DirectoryColumn = Boolean.parseBoolean(request.getParameter("Directory"));
        boolean LastLoginDate = Boolean.parseBoolean(request.getParameter("LastLoginDate"));

        // The printer writes straight to the response writer, which is why the content type and
        // attachment header are set above, before anything is printed.
        CSVPrinter printer = new CSVPrinter(response.getWriter(), CSVFormat.DEFAULT);

        LOGGER.debug("User details: " + Username + " " + Email + " " + FullName + " " + Groups + " " + Status + " " + DirectoryColumn+" "+LastLoginDate);

        // The last-login date range comes from stored settings, not the request, and is passed
        // only to the filtered lookups below.
        String startDate=settings.getStart_date_lastLoginTime();
        String endDate=settings.getEnd_date_lastLoginTime();

        LOGGER.debug("StartDate & EndDate:"+startDate+":"+endDate);

        // One slot per possible column; slots left unfilled stay null and the DEFAULT format
        // prints them as empty fields, so the header row always has seven fields.
        Object ExportUserPrintRecord[] = new Object[7];
        int count = 0;

        List<String> groupSearchKeyList = null;
        List<UserTemplate> userTemplates = new ArrayList<>();
        String usernameSearchKeyword = null;
        String userSearchFilter = null;
        String selectedDirectory = "";
        long selectedDirectoryId = 0;
        String loginBasedFilter=null;

        // Only requests whose Referer contains the configure path get the filtered export; a
        // missing Referer falls to the full export because StringUtils.contains returns false for
        // null.
        if (StringUtils.contains(request.getHeader("Referer"), "/servlet/usermanagement/configure")) {
            LOGGER.debug("referer: " + request.getHeader("Referer"));

            /*list of groups */
            String[] groupSearchKey = request.getParameterValues("groupSearchKey");
            // An absent or empty groupSearchKey leaves the list null, which the lookup choice
            // below reads as no group filter.
            if (groupSearchKey == null || groupSearchKey.length == 0) {
                groupSearchKeyList = null;
            } else {
                groupSearchKeyList = new ArrayList<>(Arrays.asList(groupSearchKey));

                /* removing all null or empty values from list */
                groupSearchKeyList.removeAll(Arrays.asList(null, ""));
            }

            LOGGER.debug("group search list: " + groupSearchKeyList);

            /*usernameSearchKeyword */

            if (request.getParameter("usernameSearchKeyword") == null) {
                usernameSearchKeyword = "";
            } else {
                usernameSearchKeyword = request.getParameter("usernameSearchKeyword");
            }
            LOGGER.debug("usernameSearchKeyword: " + usernameSearchKeyword);


            /*login based filter */

            loginBasedFilter=request.getParameter("loginBasedFilter");
            if(loginBasedFilter==null){
                // "bothUser" is the login-based filter used when the page sends none.
                loginBasedFilter="bothUser";
            }

            /* selected directory and directoryID */
            if (request.getParameter("directory") == null) {
                selectedDirectory = "";
                // -1 marks no directory and selects the lookups that search all directories.
                selectedDirectoryId = -1;
            } else {
                selectedDirectory = request.getParameter("directory");
                try {
                    selectedDirectoryId = directoryManager.findDirectoryByName(selectedDirectory).getId();
                } catch (Exception e) {
                    LOGGER.debug("Error in finding Selected Directory:"+e.getMessage());
                    selectedDirectoryId = -1;
                }
            }
            LOGGER.debug("selected directory and directoryID is: " + selectedDirectory + " id is:" + selectedDirectoryId);

            /* UserSearchFilter value */

            userSearchFilter = request.getParameter("userSearchFilter");

             /* sort user By last login */

            boolean sortByLastLogin = BooleanUtils.toBoolean(request.getParameter("sortByLastLogin"));

            /* Last start index of particular page */

            int startIndex;

            String startIndexOfPage = request.getParameter("startIndex");
            // A blank start index means the first page; otherwise the parsed value is passed to
            // the lookups unchanged.
            if (StringUtils.isBlank(startIndexOfPage)) {
                startIndex = 0;
            } else {
                startIndex = Integer.parseInt(startIndexOfPage);
            }
            // A missing filter is treated as "all".
            if (userSearchFilter == null) {
                userSearchFilter = "all";
            }
            try {
                // The lookup is chosen by three things: whether groups were given; whether a
                // directory resolved (Boolean.TRUE with its ID, else Boolean.FALSE with 0L); and
                // the filter. "all" uses the ForAll or AllUserCase variant, "active" passes true,
                // and any other value, such as "inactive", passes false.
                if (groupSearchKeyList == null || groupSearchKeyList.size() == 0) {

                    if (selectedDirectoryId==-1) {
                        if (userSearchFilter.equals("all")) {
                            userTemplates = commonUserUtils.getAllUsersWithAllUserCase(usernameSearchKeyword, sortByLastLogin, Boolean.FALSE, 0L,startDate,endDate,startIndex,loginBasedFilter);
                        } else if (userSearchFilter.equals("active")) {
                            userTemplates = commonUserUtils.getAllUsers(usernameSearchKeyword, sortByLastLogin, Boolean.FALSE, 0L, startIndex, true, true,startDate,endDate,loginBasedFilter);
                        } else {
                            userTemplates = commonUserUtils.getAllUsers(usernameSearchKeyword, sortByLastLogin, Boolean.FALSE, 0L, startIndex, false, true,startDate,endDate,loginBasedFilter);
                        }
                    } else {
                        if (userSearchFilter.equals("all")) {
                            userTemplates = commonUserUtils.getAllUsersWithAllUserCase(usernameSearchKeyword, sortByLastLogin, Boolean.TRUE, selectedDirectoryId,startDate,endDate,startIndex,loginBasedFilter);
                        } else if (userSearchFilter.equals("active")) {
                            userTemplates = commonUserUtils.getAllUsers(usernameSearchKeyword, sortByLastLogin, Boolean.TRUE, selectedDirectoryId, startIndex, true, true,startDate,endDate,loginBasedFilter);
                        } else {
                            userTemplates = commonUserUtils.getAllUsers(usernameSearchKeyword, sortByLastLogin, Boolean.TRUE, selectedDirectoryId, startIndex, false, true,startDate,endDate,loginBasedFilter);
                        }
                    }
                } else {

                    if (selectedDirectoryId==-1) {
                        if (userSearchFilter.equals("all")) {
                            userTemplates = commonUserUtils.getAllUsersWithGroupsForAll(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.FALSE, 0L,startDate,endDate,startIndex,loginBasedFilter);
                        } else if (userSearchFilter.equals("active")) {
                            userTemplates = commonUserUtils.getAllUsersWithGroups(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.FALSE, 0L, startIndex, true, true,startDate,endDate,loginBasedFilter);
                        } else {
                            userTemplates = commonUserUtils.getAllUsersWithGroups(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.FALSE, 0L, startIndex, false, true,startDate,endDate,loginBasedFilter);
                        }
                    } else {
                        if (userSearchFilter.equals("all")) {
                            userTemplates = commonUserUtils.getAllUsersWithGroupsForAll(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.TRUE, selectedDirectoryId,startDate,endDate,startIndex,loginBasedFilter);
                        } else if (userSearchFilter.equals("active")) {
                            userTemplates = commonUserUtils.getAllUsersWithGroups(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.TRUE, selectedDirectoryId, startIndex, true, true,startDate,endDate,loginBasedFilter);
                        } else {
                            userTemplates = commonUserUtils.getAllUsersWithGroups(usernameSearchKeyword, sortByLastLogin, groupSearchKeyList, Boolean.TRUE, selectedDirectoryId, startIndex, false, true,startDate,endDate,loginBasedFilter);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("An error occurred while fetching the users to export", e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to fetch the users to export");
                return;
            }
        } else {
            // A username or email containing the empty string matches every user, and the
            // Integer.MAX_VALUE limit removes paging.
            EntityQuery<User> query = QueryBuilder
                    .queryFor(User.class, EntityDescriptor.user())
                    .with(Combine.allOf(
                            Combine.anyOf(
                                    Restriction.on(UserTermKeys.USERNAME).containing(""),
                                    Restriction.on(UserTermKeys.EMAIL).containing(""))

                    ))
                    .startingAt(0)
                    .returningAtMost(Integer.MAX_VALUE);

            List<User> userList = new ArrayList<>();
            try {

                List<Directory> directories = directoryManager.findAllDirectories();

                // Each directory is searched separately with the same query; an exception stops
                // the loop but keeps the users gathered so far.
                for (Directory directory : directories) {
                    userList.addAll(directoryManager.searchUsers(directory.getId(), query));
                }
            } catch (Exception e) {
                LOGGER.error("An error occurred while fetching all users ", e);
            }

            /*creating user Template */
            try{
                // Each User is copied into a UserTemplate so that both branches hand the same type
                // to the writing code; if this fails, userTemplates stays the empty list it was
                // declared with.
                userTemplates = userList.parallelStream()
                        .map(UserTemplate::new)
                        .collect(Collectors.toList());
            }catch (Exception e){
                LOGGER.debug("Exception:  "+e);
            }

            LOGGER.debug("total users are: "+userTemplates.size());
        }

        try {
            // With no column flag set, the full seven-column layout is used, with status written
            // as "Active" or "Inactive".
            boolean noColumnChosen = !Username && !Email && !FullName && !Groups && !Status && !DirectoryColumn && !LastLoginDate;
            if (noColumnChosen) {
                // Group names are collected once for the whole export, and every user is then
                // checked against each name, so the cost grows with users times groups.
                List<String> finalGroups = fetchAllGroups();

                synchronized (printer) {
                    printer.printRecord("Username", "Email", "FullName", "Groups", "Status", "Directory", "LastLoginDate");
                }
                // forEachOrdered keeps rows in list order even though the stream is parallel, and
                // the synchronized block guards the shared printer.
                userTemplates.parallelStream().forEachOrdered(user -> {
                    String username = "";
                    String email = "";
                    String fullname = "";
                    String groups = "";
                    String status = "";
                    String directoryName = "";
                    Date lastLoginDate = CommonUserUtils.getLastLoginDate(user.getName(), user.getDirectoryId());
                    try {
                        username = user.getName();
                        email = user.getEmailAddress();
                        fullname = user.getDisplayName();

                        // Builds a bracketed list, e.g. membership in dev and qa gives "[dev,qa]";
                        // the length check drops the trailing comma only when a name was added, so
                        // a user in no group gets "[]".
                        groups = "[";
                        for (String groupName : finalGroups) {
                            // Membership is tested by group name within the user's own directory.
                            if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), groupName))
                                groups += groupName + ",";
                        }

                        if (groups.length() > 1)
                            groups = groups.substring(0, groups.length() - 1);
                        groups += "]";

                        status = user.isActive() ? "Active" : "Inactive";
                        directoryName = directoryManager.findDirectoryById(user.getDirectoryId()).getName();

                        synchronized (printer) {
                            // A null last-login date is written as "Never Logged In".
                            if (lastLoginDate != null) {
                                printer.printRecord(username, email, fullname, groups, status, directoryName, lastLoginDate);
                            } else {
                                printer.printRecord(username, email, fullname, groups, status, directoryName, "Never Logged In");
                            }
                        }
                    } catch (Exception e1) {
                        // A failure for one user drops only that user's row, because the record is
                        // printed last inside the try; the export continues with the next user.
                        LOGGER.error("error occurred while exporting user " + user.getName() + " " + e1);
                    }
                });
            } else {

                // Header names are placed in the same fixed order as the row values below, with
                // count as the next free slot; choosing only Email and Status gives ["Email",
                // "Status", null, null, null, null, null].
                if (Username) {
                    ExportUserPrintRecord[count] = "Username";
                    count++;
                }
                if (Email) {
                    ExportUserPrintRecord[count] = "Email";
                    count++;
                }
                if (FullName) {
                    ExportUserPrintRecord[count] = "FullName";
                    count++;
                }
                if (Groups) {
                    ExportUserPrintRecord[count] = "Groups";
                    count++;
                }
                if (Status) {
                    ExportUserPrintRecord[count] = "Status";
                    count++;
                }
                if (DirectoryColumn) {
                    ExportUserPrintRecord[count] = "Directory";
                    count++;
                }
                if (LastLoginDate) {
                    // No increment is needed because this is the last possible column.
                    ExportUserPrintRecord[count] = "LastLoginDate";
                }

                synchronized (printer) {
                    printer.printRecord(ExportUserPrintRecord);
                }

                List<String> finalGroups = fetchAllGroups();


                LOGGER.debug("Processing users...");

                // An empty list only logs a warning; the file still contains the header row.
                if (userTemplates == null || userTemplates.isEmpty()) {
                    LOGGER.warn("No users found in userTemplates. Check the userTemplates list.");
                }
                userTemplates.parallelStream().forEachOrdered(user -> {
                    if (user == null) {
                        LOGGER.warn("Encountered a null user object. Skipping.");
                        return;
                    }

                    try {
                        // one row per user, since users are processed in parallel
                        Object[] InformationOfUser = new Object[7];
                        // column advances in the same order that count did for the header, so each
                        // value lands under its heading.
                        int column = 0;
                        if (Username) {
                            InformationOfUser[column] = user.getName();
                            column++;
                        }

                        if (Email) {
                            InformationOfUser[column] = user.getEmailAddress();
                            column++;
                        }

                        if (FullName) {
                            InformationOfUser[column] = user.getDisplayName();
                            column++;
                        }

                        if (Groups) {
                            String groups = "[";
                            for (String groupName : finalGroups) {
                                if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), groupName)) {
                                    groups += groupName + ",";
                                }
                            }
                            if (groups.length() > 1)
                                groups = groups.substring(0, groups.length() - 1);
                            groups += "]";
                            InformationOfUser[column] = groups;
                            column++;
                        }

                        if (Status) {
                            // In this layout, status is written as the boolean true or false,
                            // unlike the "Active"/"Inactive" text of the full layout.
                            InformationOfUser[column] = user.isActive();
                            column++;
                        }

                        if (DirectoryColumn) {
                            InformationOfUser[column] = directoryManager.findDirectoryById(user.getDirectoryId()).getName();
                            column++;
                        }

                        if (LastLoginDate) {
                            // The last-login lookup runs only when this column is chosen, whereas
                            // the full layout fetches it for every user.
                            Date lastLoginDate = CommonUserUtils.getLastLoginDate(user.getName(), user.getDirectoryId());
                            if (lastLoginDate != null) {
                                InformationOfUser[column] = lastLoginDate;
                            } else {
                                InformationOfUser[column] = "Never Logged In";
                            }
                        }

                        synchronized (printer) {
                            printer.printRecord(InformationOfUser);
                        }
                    } catch (Exception e1) {
                        LOGGER.error("Error occurred while exporting user: " + e1.getMessage());
                    }
                });
            }

            // Closing the printer also closes the response writer, which ends the download.
            printer.flush();
            printer.close();

            LOGGER.debug("The user export process has been successfully completed.");
        } catch (Exception e) {
            LOGGER.error("exception while exporting user", e);
            // Once rows have been sent the response is committed and no status can be set, so the
            // error is only logged.
            if (!response.isCommitted())
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to generate CSV file");
        }
    }

    /**
     * Returns the names of all groups across all directories. The empty-prefix restriction matches
     * every group, and a directory whose search throws is skipped. distinct keeps the first
     * occurrence, so a name found in two directories appears once.
     */
    public List<String> fetchAllGroups() {
        List<Directory> allDirectories = directoryManager.findAllDirectories();
        EntityQuery<Group> query = QueryBuilder
                .queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).startingWith(""))
                .returningAtMost(Integer.MAX_VALUE);
        List<Group> groupsList = new ArrayList<>();

        for (Directory directory : allDirectories) {
            try {
                List<Group> groups = directoryManager.searchGroups(directory.getId(), query);
                groupsList.addAll(groups);
            } catch (Exception e) {
                LOGGER.debug("exception: " + e);
            }
        }
        return groupsList.stream()
                .map(DirectoryEntity::getName)
                .distinct()
                .collect(Collectors.toList());
    }
}
