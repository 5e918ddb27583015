/*
 * Imports users or groups from an uploaded CSV file into the directories, then redirects the
 * browser back to the page the upload came from. doPost reads the header row to find where each
 * known column sits, loads the remaining rows and splits them into batches of 1000 that run on a
 * pool of 10 worker threads. Each row creates or updates a user, then syncs that user's group
 * memberships through the helper methods below. In group mode only the listed groups are created.
 * Workers share the row list, atomic counters and the volatile stop flag, and the request thread
 * waits for all of them before it records a success or error status in the plugin settings.
 */
package com.lanvirio.usermanagement.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.sal.api.user.UserManager;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;
import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.dispatcher.multipart.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet that handles the CSV upload form. The running totals and the upload mode are instance
 * fields, so they are shared by every worker thread of one upload and are overwritten by the next
 * one.
 */
public class UploadCSVServlet extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(UploadCSVServlet.class);
    /**
     * Number of updates counted so far. It is copied from the atomic counter after each row, so it
     * reflects progress while the upload runs.
     */
    private Integer totalUpdations = 0;
    private Integer totalCreations = 0;
    /**
     * True when the upload is a groups-only import. It is set once per request before any worker
     * starts and is then only read by the workers.
     */
    private Boolean groupsCsvUpload;
    private DirectoryManager directoryManager;
    private UserManager userManager;
    private CrowdService crowdService;
    private UserManagementPluginSettings settings;
    private static final int BATCH_SIZE = 1000;
    private static final int NUM_THREADS = 10;
    /**
     * Shared between the request thread and all workers. Once it is set, no new batch is
     * submitted, and rows not yet started in any batch are skipped.
     */
    volatile boolean stopProcessing = false;
    /**
     * All collaborators are supplied by the caller and kept for the servlet's lifetime. Nothing is
     * looked up lazily.
     */
    UploadCSVServlet(DirectoryManager directoryManager, UserManager userManager, CrowdService crowdService, UserManagementPluginSettings settings) {
        this.directoryManager = directoryManager;
        this.userManager = userManager;
        this.crowdService = crowdService;
        this.settings = settings;
    }

    /**
     * Synchronized so that only one upload per servlet instance runs at a time, since the mode
     * flag, the stop flag and the totals are instance state. The upload is read from the Struts
     * request context rather than from the request parameter.
     */
    protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpServletRequest req = ServletActionContext.getRequest();
        ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);
        // Resets the flag, because a trial stop from an earlier upload would otherwise block this
        // one.
        stopProcessing = false;
        // parseBoolean gives false for a missing or unrecognised value, so any value other than
        // "true" in any case means a user import.
        groupsCsvUpload = Boolean.parseBoolean(req.getParameter("groupsCsvUpload"));
        if (groupsCsvUpload==null){
            groupsCsvUpload=false;
        }
        LOGGER.debug("Groups upload by csv: " + groupsCsvUpload);
        try {
            MultiPartRequestWrapper wrapper = (MultiPartRequestWrapper) ServletActionContext.getRequest();

            // Takes the first file sent under the field csvFile. If no file was sent, this throws
            // and the outer catch records an error status.
            UploadedFile uploadedFile = wrapper.getFiles("csvFile")[0];

            File file = (File) uploadedFile.getContent();
            if(file == null) {
                LOGGER.error("Uploaded CSV file is null");
            } else {
                CSVReader csvReader = new CSVReader(new FileReader(file));
                String[] nextLine;
                // -1 marks a column that is not present in the header
                int UserNameIndex = -1, UserEmailIndex = -1, FullNameIndex = -1, GroupsIndex = -1, StatusIndex = -1, DirectoryIndex = -1;
                // Header row. Only the exact spellings below are recognised, in either capitalised
                // or all-lowercase form. Other columns are ignored, and if a name appears twice,
                // the later column wins. An empty file leaves every index at -1.
                if ((nextLine = csvReader.readNext()) != null) {
                    int colCount = nextLine.length;
                    for (int i=0;i<colCount;i++){
                        switch (nextLine[i].toString()){
                            case("Username"):
                            case("username"):
                                UserNameIndex = i;
                                break;
                            case("Email"):
                            case("email"):
                                UserEmailIndex = i;
                                break;
                            case("FullName"):
                            case("fullname"):
                                FullNameIndex = i;
                                break;
                            case("Groups"):
                            case("groups"):
                                GroupsIndex = i;
                                break;
                            case("Status"):
                            case("status"):
                                StatusIndex = i;
                                break;
                            case("Directory"):
                            case("directory"):
                                DirectoryIndex = i;
                                break;
                            default:
                                break;
                        }
                    }
                }

                // readAll returns only the rows after the header, so row j of this list is line
                // j+2 of the file.
                List<String[]> rowsData = csvReader.readAll();
                csvReader.close();

                // Ceiling division. For example, 2500 rows give 2499/1000+1 = 3 batches: 0–999,
                // 1000–1999 and 2000–2499. With 0 rows, Java truncates -1/1000 to 0, so one empty
                // batch is submitted.
                int numBatches = (rowsData.size() - 1) / BATCH_SIZE + 1;

                    AtomicInteger updations = new AtomicInteger(0);
                    AtomicInteger creations = new AtomicInteger(0);
                    AtomicInteger failedRows = new AtomicInteger(0);
                    // Evaluated once on the request thread before the workers start. Only an admin
                    // caller can modify users that already exist.
                    final boolean remoteUserIsAdmin = userManager.getRemoteUserKey() != null && userManager.isAdmin(userManager.getRemoteUserKey());

                    // The indices are copied into final locals because the lambda can only capture
                    // effectively final variables.
                    for (int k = 0; k < numBatches && !stopProcessing; k++) {
                        final int batchNum = k;
                        final int finalUserEmailIndex = UserEmailIndex;
                        final int finalUserNameIndex = UserNameIndex;
                        final int finalFullNameIndex = FullNameIndex;
                        final int finalGroupsIndex = GroupsIndex;
                        final int finalStatusIndex = StatusIndex;
                        final int finalDirectoryIndex = DirectoryIndex;
                        executor.submit(() -> {
                            int start = batchNum * BATCH_SIZE;
                            // The last batch ends at the list size, so it may hold fewer than
                            // BATCH_SIZE rows.
                            int end = Math.min(start + BATCH_SIZE, rowsData.size());
                                for (int j = start; j < end; j++) {
                            // Each row has its own try, so an exception marks only that row as
                            // failed and the batch moves on to the next row.
                            try {
                                    String[] rows = rowsData.get(j);
                                    LOGGER.debug("Uploaded CSV file size = " + rows.length);
                                    if(rows != null){
                                        LOGGER.debug("CSV file is not null starting thread");
                                        String UserName = "", UserEmail = "", FullName = "", Groups="", Status="", DirectoryName = "";
                                        if(!stopProcessing){
                                            // In group mode no username or email is needed,
                                            // because no user is looked up or created.
                                            if(!groupsCsvUpload) {
                                                // A row whose username or email column is missing or
                                                // empty is logged and skipped. It is not counted as
                                                // failed.
                                                if (finalUserNameIndex != -1) {
                                                    // The username is trimmed, but the email and full
                                                    // name are used exactly as written.
                                                    UserName = rows[finalUserNameIndex].toString().trim();
                                                    if (UserName.isEmpty()) {
                                                        LOGGER.error(" Username is empty cant create user  ");
                                                        continue;
                                                    }
                                                } else {
                                                    LOGGER.error(" Username is empty cant create user  ");
                                                    continue;
                                                }
                                                if (finalUserEmailIndex != -1) {
                                                    UserEmail = rows[finalUserEmailIndex].toString();
                                                    if (UserEmail.isEmpty()) {
                                                        LOGGER.error(" Email is empty cant create user  ");
                                                        continue;
                                                    }
                                                } else {
                                                    LOGGER.error(" Email is empty cant create user  ");
                                                    continue;
                                                }
                                                // Without a FullName column, the display name falls
                                                // back to the username.
                                                if (finalFullNameIndex != -1) {
                                                    FullName = rows[finalFullNameIndex].toString();
                                                } else {
                                                    FullName = UserName;
                                                }
                                            }
                                            // the groups column may hold several comma-separated groups
                                            List<String> defaultGroupList = new ArrayList<>();
                                            if(finalGroupsIndex != -1){
                                                // Collapses a comma followed by whitespace into a
                                                // single comma, so "a, b" becomes "a,b".
                                                // StringUtils.split then drops empty tokens between
                                                // repeated commas.
                                                Groups = rows[finalGroupsIndex].toString().replaceAll(",+\\s+", ",");
                                                if(!Groups.isEmpty()){
                                                    defaultGroupList = Arrays.asList(StringUtils.split(Groups, ","));
                                                }
                                                else{
                                                    Groups = "";
                                                    // An empty or missing groups cell becomes a list
                                                    // holding one empty string, which the group helpers
                                                    // skip because of its zero length.
                                                    defaultGroupList=Collections.singletonList("");}
                                            }
                                            else{Groups = "";
                                                defaultGroupList=Collections.singletonList("");
                                            }


                                            // Drops the first character of the first entry and the
                                            // last character of the last entry. For example, a
                                            // cell [dev, qa] becomes "[dev,qa]", then the entries
                                            // "[dev" and "qa]", then dev and qa. With a single
                                            // entry, both characters come off the same string.
                                            if (defaultGroupList.size()>0){
                                                String str = defaultGroupList.get(0);
                                                if (str.length()>0){
                                                    str = str.substring(1);
                                                    defaultGroupList.set(0,str);
                                                    str = defaultGroupList.get(defaultGroupList.size()-1);
                                                    str = str.substring(0,str.length()-1);
                                                    defaultGroupList.set(defaultGroupList.size()-1,str);
                                                }}
                                            if(finalStatusIndex != -1){
                                                Status = rows[finalStatusIndex].toString();
                                            }
                                            else{
                                                Status = "";
                                            }
                                            Long Directory_ID = null;
                                            Directory UserDirectory = null;
                                            // A directory named in the row is resolved to its ID.
                                            // If it is not found, DirectoryName is cleared, so the
                                            // first directory is used further down.
                                            if(finalDirectoryIndex != -1){
                                                DirectoryName = rows[finalDirectoryIndex].toString();
                                                if(!DirectoryName.isEmpty()) {
                                                    try {
                                                        UserDirectory = directoryManager.findDirectoryByName(DirectoryName.trim());
                                                        Directory_ID = UserDirectory.getId();
                                                    } catch (DirectoryNotFoundException e) {
                                                        LOGGER.error("Directory of user  Doesn't exist", e);
                                                        DirectoryName = "";
                                                    }
                                                }
                                                else{
                                                    DirectoryName = "";
                                                }
                                            }
                                            else{
                                                DirectoryName = "";
                                            }
                                            InetAddress ip = null;
                                            try {
                                                // The local host address is passed to
                                                // removeUserFromGroups. If the host cannot be
                                                // resolved, the RuntimeException fails this row
                                                // through the row catch.
                                                ip = InetAddress.getLocalHost();
                                            } catch (UnknownHostException e) {
                                                throw new RuntimeException(e);
                                            }

                                            List<String> groupsKeepAsItIs = defaultGroupList;

                                            Boolean isUserPresent = Boolean.FALSE;
                                            User user = null;
                                            // With no usable directory name, lookups and creation
                                            // use the first directory returned by
                                            // findAllDirectories.
                                            if (Directory_ID == null) Directory_ID = directoryManager.findAllDirectories().get(0).getId();
                                            if(!groupsCsvUpload && Directory_ID!=null) {
                                                try {
                                                    // Any lookup failure, including a missing user,
                                                    // leaves isUserPresent false, so the row goes down
                                                    // the creation path.
                                                    user = directoryManager.findUserByName(Directory_ID, UserName);
                                                    isUserPresent = Boolean.TRUE;
                                                } catch (UserNotFoundException | DirectoryNotFoundException | OperationFailedException ignored) {
                                                }
                                            }

                                            //update user info
                                            if (isUserPresent ) {
                                                LOGGER.debug("User "+ UserName + " Already Exists. Updating user info.");
                                                LOGGER.debug("user email = " + UserEmail + " full name = " + FullName);

                                                // For a non-admin caller, an existing user is left
                                                // unchanged and nothing is counted.
                                                if (remoteUserIsAdmin) {
                                                    UserTemplate userTemplate = new UserTemplate(user);

                                                    {
                                                        // Status only changes activation when it names the
                                                        // opposite state. Matching is case-insensitive on
                                                        // Inactive/false and Active/true, and any other
                                                        // value leaves the flag as it is.
                                                        if ((user.isActive()) && (Status.equalsIgnoreCase("Inactive") || Status.equalsIgnoreCase("false"))) {
                                                            LOGGER.debug("deactivating user from import action :" + user);
                                                            userTemplate.setActive(false);                 //If required to deactivate

                                                        }
                                                        if ((!user.isActive()) && (Status.equalsIgnoreCase("Active") || Status.equalsIgnoreCase("true"))) {
                                                            LOGGER.debug("activating user from import action :" + user);
                                                            userTemplate.setActive(true);                 //If required to reactivate
                                                        }
                                                    }

                                                    // Group memberships are only synced when the user's
                                                    // directory allows UPDATE_GROUP and the file has a
                                                    // Groups column. Otherwise memberships are left
                                                    // alone.
                                                    if (canGroupsBeUpdated(user)) {
                                                        if(finalGroupsIndex != -1){
                                                            MembershipQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                                                                    .parentsOf(EntityDescriptor.user())
                                                                    .withName(UserName)
                                                                    .returningAtMost(Integer.MAX_VALUE);
                                                            // Current memberships are read through CrowdService
                                                            // as the direct parent groups of the user with this
                                                            // name.
                                                            Iterable<Group> groups = crowdService.search(query);

                                                            List<String> currentGroups = new ArrayList<>();
                                                            for (Group gp : groups) {
                                                                currentGroups.add(gp.getName());
                                                            }

                                                            LOGGER.debug("Current Groups of the user " + currentGroups);
                                                            List<String> groupsToRemove = new ArrayList<>();
                                                            for (String groupName : currentGroups) {
                                                                // Any current group missing from the CSV list is
                                                                // removed, except groups whose name contains
                                                                // crowd-administrators, which are always kept.
                                                                if (!groupsKeepAsItIs.contains(groupName) && !groupName.contains("crowd-administrators")) {
                                                                    groupsToRemove.add(groupName);
                                                                }
                                                            }
                                                            LOGGER.debug("Groups to Remove from " + UserName + " are :- " + groupsToRemove);
                                                            try {
                                                                removeUserFromGroups(user, groupsToRemove, ip.getHostAddress());
                                                            } catch (OperationNotPermittedException e) {
                                                                throw new RuntimeException(e);
                                                            }
                                                            //create the missing groups and assign the user to all listed groups
                                                            List<String> groupsToAssign = createAndAssignNewGroupsUser(groupsKeepAsItIs, userTemplate.getDirectoryId());
                                                            LOGGER.debug("groupsToAssign := " + groupsToAssign);
                                                            try {
                                                                addUserToGroups(user, groupsToAssign);
                                                            } catch (OperationNotPermittedException e) {
                                                                throw new RuntimeException(e);
                                                            }
                                                            // This counts once for the group sync, and the
                                                            // name/email change below can count again, so one
                                                            // user may add 2 to the updates.
                                                            updations.incrementAndGet();
                                                        }
                                                    }
                                                    //change full name and email
                                                    if (!user.getDisplayName().equals(FullName) || !user.getEmailAddress().equals(UserEmail)) {

                                                        userTemplate.setEmailAddress(UserEmail);
                                                        userTemplate.setDisplayName(FullName);
                                                        updations.incrementAndGet();
                                                    }
                                                    directoryManager.updateUser(userTemplate.getDirectoryId(), userTemplate);

                                                }
                                            }
                                            else {
                                                // Group mode reaches this branch for every row, and
                                                // with no resolved directory the groups go to the
                                                // first directory.
                                                if (DirectoryName.isEmpty()) {
                                                    Directory internalDir = directoryManager.findAllDirectories().get(0);
                                                    Directory_ID = internalDir.getId();
                                                }
                                                if(!groupsCsvUpload) {
                                                    LOGGER.debug("User " + UserName + " does Not Exist. Creating User ");
                                                    try {
                                                        // The new user gets no password. A Status of
                                                        // Inactive or false (case-insensitive) creates it
                                                        // inactive, and any other value, including an empty
                                                        // one, creates it active.
                                                        UserTemplate newuserTemplate = new UserTemplate(UserName, Directory_ID.longValue());
                                                        newuserTemplate.setDisplayName(FullName);
                                                        newuserTemplate.setEmailAddress(UserEmail);
                                                        newuserTemplate.setDirectoryId(Directory_ID);

                                                        if (Status.equalsIgnoreCase("Inactive") || Status.equalsIgnoreCase("false"))
                                                            newuserTemplate.setActive(Boolean.FALSE);
                                                        else
                                                            newuserTemplate.setActive(Boolean.TRUE);

                                                        directoryManager.addUser(Directory_ID, newuserTemplate, PasswordCredential.NONE);
                                                        creations.incrementAndGet();
                                                    } catch (Exception e) {
                                                        LOGGER.error("User " + UserName + " could not be created", e);
                                                        // A failed creation is logged and the row is skipped
                                                        // without syncing groups. It is not counted in
                                                        // failedRows.
                                                        continue;
                                                    }
                                                    try {
                                                        // Re-reads the stored user so the membership calls
                                                        // use its name and directory as the directory
                                                        // returned them. On failure, user stays as it was.
                                                        user = directoryManager.findUserByName(Directory_ID, UserName);
                                                    } catch (Exception ignored) {}
                                                }
                                                //**********************Creating groups*************************
                                                LOGGER.debug("Creating groups");
                                                LOGGER.debug("Group/s " + defaultGroupList + "    Directory_ID : " + Directory_ID);
                                                // In group mode this is the only work a row does: it
                                                // creates the listed groups that are missing in the
                                                // directory.
                                                List<String> groupsToAssignToNewUser = createAndAssignNewGroupsUser(defaultGroupList, Directory_ID);
                                                LOGGER.debug("Should add groups = " + !groupsCsvUpload);
                                                if(!groupsCsvUpload) {
                                                    try {
                                                        addUserToGroups(user, groupsToAssignToNewUser);
                                                    } catch (Exception e) {
                                                        LOGGER.error(e.getMessage());
                                                    }
                                                }
                                            }
                                            // The totals are copied after every row, so other
                                            // threads and the getters see progress. With a TRIAL
                                            // licence, 10 creations plus updates across all
                                            // batches stop the import.
                                            totalCreations = creations.get();
                                            totalUpdations = updations.get();
                                            if (StringUtils.equalsIgnoreCase(settings.getLicenseType(), "TRIAL") && totalCreations + totalUpdations >= 10) {
                                                LOGGER.debug("license type is: " + settings.getLicenseType() + " total user creation: " + totalCreations + " total updation:" + totalUpdations);
                                                stopProcessing = true;
                                                // Ends this batch's loop. Other batches stop at
                                                // their next row when they see the flag.
                                                break;
                                            }
                                        }
                                    }
                            } catch (Exception e) {
                                LOGGER.error("Error occurred while importing CSV row " + (j + 2), e);
                                failedRows.incrementAndGet();
                            }
                                }
                            // Logged once per batch after its loop ends, showing the shared totals
                            // at that moment.
                            LOGGER.debug("license type is: " + settings.getLicenseType() + " total user creation: " + totalCreations + " total updation:" + totalUpdations);
                        });
                    }
                executor.shutdown();
                // Waits with no practical timeout until every submitted batch has finished, so the
                // failure count and totals below are final.
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                // Any failed row turns the whole upload into an error status through the outer
                // catch, even though the other rows were already applied.
                if (failedRows.get() > 0)
                    throw new IOException(failedRows.get() + " rows could not be imported");
                if(groupsCsvUpload)
                    LOGGER.debug("Groups Imported Successfully");
                else
                    LOGGER.debug("Users Imported Successfully");
                LOGGER.debug("Updations = " + totalUpdations + " Creations = " + totalCreations);
            }
            // Also reached when the uploaded file is null. In that case nothing is imported and
            // the status is still success.
            settings.setCsvUploadStatus("success");

        } catch (Exception e) {
            LOGGER.error("Error occurred while Uploading CSV" + e);
            settings.setCsvUploadStatus("error");

        }
        // Covers the paths where an exception skipped the shutdown above. A second shutdown has no
        // effect on an executor that is already shut down.
        executor.shutdown();
        // The redirect target follows the upload mode, so the user returns to the group or
        // import/export page.
        if(groupsCsvUpload)
            response.sendRedirect(settings.getBaseUrl() + "/plugins/servlet/usermanagement/groupmanagement");
        else
            response.sendRedirect(settings.getBaseUrl() + "/plugins/servlet/usermanagement/importexport");

    }


    /**
     * Returns false if the user's directory cannot be looked up. Otherwise the result depends only
     * on whether that directory's allowed operations include UPDATE_GROUP.
     */
    private boolean canGroupsBeUpdated(User user) {
        LOGGER.debug("checking if groups of the user can be updated");
        Directory directory = null;

        try {
            directory = directoryManager.findDirectoryById(user.getDirectoryId());
        } catch (Exception e) {
            LOGGER.error("Issue in updating groups for user " + user.getName());
            return false;
        }

        return directory != null && directory.getAllowedOperations().contains(OperationType.UPDATE_GROUP);
    }
    /**
     * Removes memberships one by one in the user's own directory. The first failure is logged and
     * stops the remaining removals, and nothing is rethrown.
     */
    private void removeUserFromGroups(User user, List<String> groupsToRemove, String ip) throws OperationNotPermittedException {
        try {
            LOGGER.debug("Removing user from groups");
            for (String group : groupsToRemove) {
                LOGGER.debug("Removing user " + user + " from " + group);
                LOGGER.debug("Removing user [" + user + "] from group [" + group + "]");
                directoryManager.removeUserFromGroup(user.getDirectoryId(), user.getName(), group);
            }
        } catch (Exception e) {
            LOGGER.error("Error occured while removing groups for user " + user + " error= " + e.getMessage());
        }
    }

    /**
     * Returns the trimmed, non-empty names from groupNames, creating any group that the lookup in
     * directoryID does not find. A name is returned even when its creation failed, so the later
     * add can still fail for it.
     */
    private List<String> createAndAssignNewGroupsUser(List<String> groupNames, Long directoryID) {
        List<String> groupsToAssign = new ArrayList<String>();
        try {
            for (String groupName : groupNames) {
                if (groupName.length()>0) {
                    Boolean groupExist = Boolean.FALSE;

                    //case1: the group is already present
                    try {
                        // Any exception here, not only a missing group, is treated as "does not
                        // exist", and a create is attempted in the finally block.
                        directoryManager.findGroupByName(directoryID, groupName.trim());
                        groupExist = Boolean.TRUE;
                        LOGGER.debug(groupName+ " : this group is already present");
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                    } finally {
                        //case2: the group need to be created first
                        if(!groupExist){
                            try {
                                LOGGER.debug("Creating new Group with name : "+ groupName);
                                GroupTemplate groupTemplate = new GroupTemplate(groupName.trim(),directoryID);
                                directoryManager.addGroup(directoryID,groupTemplate);
                            }catch (Exception e){
                                LOGGER.error(e.getMessage());
                            }

                        }
                    }
                    groupsToAssign.add(groupName.trim());
                }
            }
        } catch (Exception e){
            LOGGER.error(e.getMessage());
        }
        return groupsToAssign;
    }
    /**
     * Adds the user to each non-empty group in the user's own directory. The first failure stops
     * the rest and is only logged, so callers never see it.
     */
    public void addUserToGroups(User user, List<String> groupsToAssign) throws OperationNotPermittedException {
        LOGGER.debug("Adding user to groups");
        try {
            for (String group : groupsToAssign) {
                if (!(group.length() > 0))
                    continue;
                LOGGER.debug("Adding user " + user.getName() + " to " + group + ";");
                directoryManager.addUserToGroup(user.getDirectoryId(), user.getName(), group);
            }
        }catch (Exception e){
            LOGGER.debug("Error adding user to groups");
            e.printStackTrace();
        }
    }

    /**
     * Reflects the last value copied from the workers' counter, including during an upload that is
     * still running.
     */
    public Integer getTotalUpdations() {
        return totalUpdations;
    }

    public void setTotalUpdations(Integer totalUpdations) {
        this.totalUpdations = totalUpdations;
    }

    /**
     * Same as the updates total: the last value copied from the workers' creation counter.
     */
    public Integer getTotalCreations() {
        return totalCreations;
    }

    public void setTotalCreations(Integer totalCreations) {
        this.totalCreations = totalCreations;
    }
    /**
     * Sends HTTP 200 with a JSON content type. The body is the result string as UTF-8, written and
     * closed only when it is not null.
     */
    private void sendSuccessFullResponse(String result, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(200);
        if (result != null) {
            resp.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            resp.getOutputStream().close();
        }
    }

}
