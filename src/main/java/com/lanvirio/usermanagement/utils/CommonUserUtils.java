/*
 * Searches users across directories with DirectoryManager and, through fetchAllUsers, splits them
 * into users with a "lastAuthenticated" attribute (sorted newest login first) and users without
 * one. Listing methods then filter that split by login filter, date range, active flag or group
 * membership. Scheduled work is started by doActionOnUser, which deactivates users idle past a
 * configured number of days, emails warnings ahead of that, and strips configured groups from
 * users whose last login is before the cutoff. The constructor stores DirectoryManager and the
 * settings in static fields, so the static helpers only work once an instance has been built. The
 * binary search in getIndex expects the newest-first order that sortUsersByLastLogin produces.
 */
package com.lanvirio.usermanagement.utils;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.ReadOnlyGroupException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.directory.DirectoryPermissionException;
import com.atlassian.crowd.manager.mail.MailManager;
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
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;

import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring-managed bean whose collaborators all arrive through the constructor; the scheduled entry
 * point is doActionOnUser and the rest serve listing and search.
 */
@Component
public class CommonUserUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUserUtils.class);
    private TransactionTemplate transactionTemplate;

    /**
     * Static so the static helpers (getLastLoginDate, getLastActivationDate, getIndex,
     * isUserInExcludeGroups and the cutoff methods) can reach it; each constructed instance
     * overwrites it.
     */
    private static DirectoryManager directoryManager ;

    /**
     * Static for the same reason as directoryManager; it supplies day thresholds, the mail period,
     * exclude lists, groups to remove and mail text, read at the time each method runs.
     */
    private static UserManagementPluginSettings settings;

    /**
     * fetchGroups and getAllGroups overwrite this with a ComponentLocator lookup, replacing the
     * injected instance.
     */
    private CrowdService crowdService;

    private UserManager userManager;

    private MailManager mailManager;

    @Autowired
    public CommonUserUtils(TransactionTemplate transactionTemplate, DirectoryManager directoryManager, UserManagementPluginSettings settings, CrowdService crowdService, MailManager mailManager, UserManager userManager) {
        this.transactionTemplate = transactionTemplate;
        // Assigning the static field through the class name makes the injected manager visible to
        // every static method in this class.
        CommonUserUtils.directoryManager = directoryManager;
        CommonUserUtils.settings=settings;
        this.crowdService = crowdService;
        this.mailManager = mailManager;
        this.userManager = userManager;
    }


    /**
     * Matches users whose username or email contains searchQuery, in one directory or in all of
     * them, and returns copies as UserTemplate in directory order without sorting.
     */
    public List<UserTemplate> getAllUsers(String searchQuery, Boolean sortByLastLogin, Boolean foundDirectory, long directoryId, int startIndex) {

        List<UserTemplate> userListToReturn = new ArrayList<>();
        List<User> users = new ArrayList<>();
        // With no start offset and Integer.MAX_VALUE as the limit, each directory returns its full
        // match set in a single call.
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery), Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)))
                .startingAt(0)
                .returningAtMost(Integer.MAX_VALUE);

        try {
            // 1. Get all the users of a search group (Directory)
            if (foundDirectory) {
                // foundDirectory picks between one directory and a loop over all directories; a
                // null Boolean fails on unboxing, lands in the catch and yields an empty list.
                users.addAll(directoryManager.searchUsers(directoryId, query));

            } else {
                List<Directory> directories = directoryManager.findAllDirectories();
                for (Directory directory : directories) {
                    // 2. Get all the users of a group
                    users.addAll(directoryManager.searchUsers(directory.getId(), query));
                }
            }
            // The conversion runs only after every directory search has succeeded, so a failure in
            // any directory leaves the result empty, not partial.
            userListToReturn = users.stream().map(UserTemplate::new)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            // Errors are logged and swallowed; callers get an empty list instead of an exception.
            LOGGER.error("An error occurred while fetching all users ", e);
        }
        return userListToReturn;
    }

    /**
     * Copies one page of at most groupsPerPage entries starting at startIndex, stopping at
     * endIndex (inclusive) or the list end, whichever comes first. Example: size 10, startIndex 4,
     * groupsPerPage 5, endIndex 6 copies indices 4, 5 and 6.
     */
    public List<String> getSelectedDetailsForPagination(List<String> detailsList, Integer groupsPerPage, Integer startIndex, Integer endIndex) {

        List<String> selectedDetailsPagination = new ArrayList<>();
        for(int i=startIndex; i<startIndex+groupsPerPage && i<=endIndex && i<detailsList.size(); i++){
            selectedDetailsPagination.add(detailsList.get(i));
        }
        // Sorting happens after slicing, so each page comes out alphabetical, but which entries
        // land on a page depends on the input order.
        Collections.sort(selectedDetailsPagination);
        return selectedDetailsPagination;
    }

    /**
     * Adds up, directory by directory, the users whose username, first, display or last name or
     * email contains searchQuery; a user present in two directories counts twice.
     */
    public  int  getTotalSearchResults(String searchQuery) {

        int totalUserCount=0;
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)))
                .startingAt(0)
                .returningAtMost(Integer.MAX_VALUE);

        try {
            List<Directory> directories=directoryManager.findAllDirectories();
            for(Directory directory: directories) {
                // Each directory is fully fetched and only its size kept; if a later directory
                // fails, the count gathered so far is returned.
                totalUserCount +=directoryManager.searchUsers(directory.getId(), query).size();
            }
        }catch (Exception e){
            LOGGER.error("An error occurred while getting total user count=",e);
        }
        return totalUserCount;
    }

    /**
     * Same count as the one-argument overload, limited to users whose ACTIVE flag equals isActive.
     */
    public  int  getTotalSearchResults(String searchQuery, Boolean isActive){

        int totalUserCount=0;
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.allOf(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)),
                        Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive)))
                .startingAt(0)
                .returningAtMost(Integer.MAX_VALUE);

        try {
            List<Directory> directories=directoryManager.findAllDirectories();
            for(Directory directory: directories) {
                totalUserCount +=directoryManager.searchUsers(directory.getId(), query).size();
            }
        }catch (Exception e){
            LOGGER.error("An error occurred while getting total user count=",e);
        }
        return totalUserCount;
    }

    /**
     * Fast path: with the default range (1970-01-01 to today's ISO date) and bothUser, and either
     * no last-login sort or a non-empty search, users are returned unsorted. Otherwise they go
     * through fetchAllUsers. When a date range is set, neverLoggedInUser yields an empty list, and
     * other filters yield the logged-in users within the range, or an empty list if nobody has a login.
     */
    public List<UserTemplate> getAllUsersWithAllUserCase(String searchQuery, Boolean sortByLastLogin, Boolean foundDirectory, long directoryId, String startDate, String endDate, int startIndex, String loginBasedFilter) {
        LOGGER.debug("Retrieve all users with their corresponding user case, applying 'all' user filter.");

        List<SearchRestriction> restrictionList = new ArrayList<>();
        List<List<UserTemplate>> resultList = new ArrayList<>();
        List<UserTemplate> tempUsersList = new ArrayList<>();
        List<UserTemplate> userListToReturn = new ArrayList<>();
        List<User> users = new ArrayList<>();

        // Only the username is matched here, unlike the other listing methods, which also match
        // names or email.
        restrictionList.add(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery));

        // No startingAt is set, so the search begins at the query's default offset and returns up
        // to Integer.MAX_VALUE users per directory.
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.allOf(restrictionList))
                .returningAtMost(Integer.MAX_VALUE);

        // LocalDate.toString gives the ISO yyyy-MM-dd form, so endDate only counts as "default"
        // when the caller sends today's date in exactly that form.
        LocalDate currentDate = LocalDate.now();
        LOGGER.info("current date :" + currentDate);

        try {
            // 1. Get all users of a search group (directory)
            if (foundDirectory) {
                users.addAll(directoryManager.searchUsers(directoryId, query));
            } else {
                List<Directory> directories = directoryManager.findAllDirectories();
                for (Directory directory : directories) {
                    users.addAll(directoryManager.searchUsers(directory.getId(), query));
                }
            }

            // Checked before fetchAllUsers on purpose: that call does one attribute lookup per
            // user, which this branch skips.
            if ((!BooleanUtils.toBoolean(sortByLastLogin) || !searchQuery.isEmpty()) && startDate.equals("1970-01-01")
                    && endDate.equals(currentDate.toString()) && loginBasedFilter.equals("bothUser")) {
                for (User user : users) {
                    userListToReturn.add(new UserTemplate(user));
                }
                return userListToReturn;
            }

            // fetchAllUsers returns two lists: index 0 holds users with a last login, newest
            // first, and index 1 holds users without one.
            resultList=fetchAllUsers(users);
            // Logged-in users first, then the rest; this combined list is the result for
            // "bothUser", and for any filter value not tested below.
            userListToReturn.addAll(resultList.get(0));
            userListToReturn.addAll(resultList.get(1));

            tempUsersList.addAll(resultList.get(0));

            // If start and last date are set, fetch users within the date range
            if(!startDate.equals("1970-01-01") || !endDate.equals(currentDate.toString())) {
                LOGGER.debug("Retrieving users within the specified date range.");
                if(loginBasedFilter.equals("neverLoggedInUser")){
                    return new ArrayList<>();
                }

                // Only logged-in users can fall inside a login date range, so the filter runs on
                // list 0 alone, and an empty list 0 short-circuits to an empty result.
                return tempUsersList.size()!=0?fetchUsersWithinStartAndLastDate(tempUsersList, startDate, endDate):new ArrayList<>();
            }
            // With the default date range, the login filter just selects one of the two lists
            // built by fetchAllUsers.
            if(loginBasedFilter.equals("neverLoggedInUser")){
                return resultList.get(1);
            }
            else if(loginBasedFilter.equals("loggedInUser")){
                return resultList.get(0);
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching all users ", e);
        }

        // Reached for "bothUser" (logged-in users newest first, then those without a login) or
        // after an error, in which case it holds whatever was added before the failure.
        return userListToReturn;
    }

    /**
     * Collects active users from every directory; deactivateUsers uses this as the candidate set.
     */
    public List<User> getActiveUsers() {

        List<User> users = new ArrayList<>();
        // The username and email terms use an empty search string, which leaves the ACTIVE
        // restriction to do the narrowing.
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.allOf(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(""),Restriction.on(UserTermKeys.EMAIL).containing("")),
                        Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true)))
                .startingAt(0)
                .returningAtMost(Integer.MAX_VALUE);

        try {
            // 1. Get all the users of a search group (Directory)
            List<Directory> directories=directoryManager.findAllDirectories();
            for(Directory directory: directories){
                // 2. get all the users of a group
                users.addAll(directoryManager.searchUsers(directory.getId(), query));
            }
        } catch (Exception e) {
            // A failing directory stops the loop; users from directories already searched are
            // still returned.
            LOGGER.error("An error occurred while fetching all users ", e);
        }
        return users;
    }

    /**
     * Variant of getAllUsers that matches username, display name or last name, requires ACTIVE to
     * equal isActive, and with limit true applies sorting, date range and login filter like
     * getAllUsersWithAllUserCase.
     */
    public List<UserTemplate> getAllUsers( String searchQuery, Boolean sortByLastLogin, Boolean foundDirectory, long directoryId, int startIndex, Boolean isActive, Boolean limit, String startDate, String endDate, String loginBasedFilter) {
        LOGGER.debug("getAllUser with case: active/inactive");
        // The key combines the directory choice, active flag, search text and login filter; in
        // this method it is only written to the debug log.
        String cacheKey  = "foundDirectory" + foundDirectory + "directoryId" + directoryId + "status_is:" + isActive + searchQuery + "loginBasedFilter" + loginBasedFilter;
        LOGGER.debug("cache Key is: " + cacheKey);

        List<UserTemplate> userListToReturn = new ArrayList<>();
        List<List<UserTemplate>> resultList = new ArrayList<>();
        List<UserTemplate> tempUsersList = new ArrayList<>();
        List<User> users = new ArrayList<>();

        // All three name terms are OR-ed, then AND-ed with the active flag, so a user must match
        // the text and have the requested status.
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.allOf(Combine.anyOf(Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.LAST_NAME).containing(searchQuery)),
                        Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive)))
                .startingAt(0)
                .returningAtMost(Integer.MAX_VALUE);

        LocalDate currentDate = LocalDate.now();

        try {
            if (foundDirectory) {
                users.addAll(directoryManager.searchUsers(directoryId, query));
            } else {
                List<Directory> directories = directoryManager.findAllDirectories();
                for (Directory directory : directories) {
                    users.addAll(directoryManager.searchUsers(directory.getId(), query));
                }
            }
            // With limit false, the result is the raw slice from startIndex onward with no login
            // lookups; a startIndex beyond the list size throws inside the try and an empty list
            // is returned.
            if(!limit){
                for (User user : users.subList(startIndex, users.size())) {
                    userListToReturn.add(new UserTemplate(user));
                }
            }
            else {
                // Unlike getAllUsersWithAllUserCase, a non-empty search does not enable this
                // shortcut; sortByLastLogin must be false.
                if (!BooleanUtils.toBoolean(sortByLastLogin) && startDate.equals("1970-01-01") && endDate.equals(currentDate.toString()) && loginBasedFilter.equals("bothUser")) {
                    for(User user:users){
                        userListToReturn.add(new UserTemplate(user));
                    }
                    return userListToReturn;
                }

                LOGGER.debug("loginBasedFilter is Not both users");
                // From here on each user costs one attribute lookup, done in parallel batches
                // inside fetchAllUsers.
                resultList = fetchAllUsers(users);
                tempUsersList.addAll(resultList.get(0));
                userListToReturn.addAll(resultList.get(0));
                userListToReturn.addAll(resultList.get(1));
                // If start and last date are set, fetch users within the date range
                if (!startDate.equals("1970-01-01") || !endDate.equals(currentDate.toString())) {
                    LOGGER.debug("Retrieving users within the specified date range.");
                    if (loginBasedFilter.equals("neverLoggedInUser")) {
                        return new ArrayList<>();
                    }

                    // Only list 0 is filtered because users with no login can't fall in a login
                    // range; an empty list 0 returns an empty list without parsing the dates.
                    return tempUsersList.size() != 0 ? fetchUsersWithinStartAndLastDate(tempUsersList, startDate, endDate) : new ArrayList<>();
                }

                if (loginBasedFilter.equals("neverLoggedInUser")) {
                    return resultList.get(1);
                } else if (loginBasedFilter.equals("loggedInUser")) {
                    return resultList.get(0);
                }
            }
        }catch (Exception e){
            LOGGER.error("An error occurred while fetching all users ", e);
        }
        LOGGER.debug("user list to return is: " + userListToReturn);
        return userListToReturn;
    }

    /**
     * Reads the "lastAuthenticated" user attribute as epoch milliseconds and returns null when it
     * is missing, not numeric, or the lookup fails, so callers treat null as "no login".
     */
    public static Date getLastLoginDate(String userName, long directoryId) {
        try {
            UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directoryId, userName);
            String lastLoginTime = userWithAttributes.getValue("lastAuthenticated");
            if (lastLoginTime == null) {
                return null;
            }
            // Example: an attribute value of "0" becomes the epoch start, while "abc" throws here,
            // is caught below and returns null.
            long loginTime = Long.parseLong(lastLoginTime);
            return new Date(loginTime);
        }
        catch (Exception e){
            LOGGER.error("An error occurred while fetching last login time",e);
            return null;
        }
    }

    /**
     * Writes the template back to its directory; failures are logged by user name only and never
     * reach the caller, so the deactivation loop carries on with other users.
     */
    private void updateAndLogUserUpdate(UserTemplate user) {
        try{
            directoryManager.updateUser(user.getDirectoryId(), user);
            LOGGER.info("Status updated of user: "+ user.getName());
        }
        catch (Exception e) {
            LOGGER.error("Exception while updating user " + user.getName());
        }
    }

    /**
     * Rebuilds the full request address: the request URL, plus "?" and the raw query string when
     * one is present.
     */
    public URI  getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?").append(request.getQueryString());
        }
        // URI.create throws IllegalArgumentException if the rebuilt text is not valid URI syntax.
        return URI.create(builder.toString());
    }

    /**
     * Splits users into those with a last login and those without, doing the per-user attribute
     * lookups on a thread pool the size of the CPU count; the pool is created and shut down on
     * every call.
     */
    public List<List<UserTemplate>> fetchAllUsers(List<User> users) {
        LOGGER.debug("Fetching all users ...");
        List<List<UserTemplate>> resultList = new ArrayList<>();
        // Several batch tasks append to this list at once, so it must be synchronized; its order
        // follows task completion, not input order.
        List<UserTemplate> userListToReturnNull = Collections.synchronizedList(new ArrayList<>());
        // Keyed by login time in milliseconds; each batch fills a private HashMap first and merges
        // it once, so tasks don't contend on every put.
        Map<Long, User> userMapWithLastLogin = new ConcurrentHashMap<>();

            int batchSize = 2000;
            // Example: 4,500 users give ceil(2.25) = 3 batches covering indices 0-2000, 2000-4000
            // and 4000-4500.
            int numBatches = (int) Math.ceil((double) users.size() / batchSize);

        LOGGER.debug("numbatches: " + numBatches);
        ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        List<CompletableFuture<Void>> allDirectoryUsers = new ArrayList<>();


            for (int j = 0; j < numBatches; j++) {
                int start = j * batchSize;
                int end = Math.min((j + 1) * batchSize, users.size());
                // subList is a view over the caller's list, so that list must not change until the
                // join below returns.
                List<User> batch = users.subList(start, end);
                CompletableFuture<Void> directoryUsers = CompletableFuture.runAsync(() -> {
                    Map<Long, User> tempUserMap = new HashMap<>();
                    for (User user : batch) {
                        // getLastLoginDate swallows its own errors and returns null, so a failed
                        // lookup files the user under "no login" and does not fail the batch.
                        Date lastLoginDate = getLastLoginDate((user.getName()), (user.getDirectoryId()));
                        if (lastLoginDate == null) {
                            userListToReturnNull.add(new UserTemplate(user));
                        } else {
                            long loginTime = lastLoginDate.getTime();
                            tempUserMap.put(loginTime, user);
                        }
                    }

                    userMapWithLastLogin.putAll(tempUserMap);
                }, executorService);

                allDirectoryUsers.add(directoryUsers);
            }
        // Blocks until every batch has finished, so both result lists are complete before they are
        // returned.
        CompletableFuture.allOf(allDirectoryUsers.toArray(new CompletableFuture[0])).join();
        executorService.shutdown();

        LOGGER.debug("number of users having last login is:"+userMapWithLastLogin.size());
        // The order of the two entries is a contract: callers read index 0 as logged-in users
        // sorted newest first and index 1 as users without a login.
        resultList.add(userMapWithLastLogin != null ? sortUsersByLastLogin(userMapWithLastLogin) : null);
        resultList.add(userListToReturnNull);
        return resultList;
    }

    /**
     * Copies the map into a TreeMap with reverse key order, so iteration yields the latest login
     * first. Example: keys 100, 300, 200 come out as 300, 200, 100.
     */
    public List<UserTemplate> sortUsersByLastLogin(Map<Long, User> userListWithLastLogin) {
        TreeMap<Long, User> sortedMap = new TreeMap<>(Collections.reverseOrder());
        sortedMap.putAll(userListWithLastLogin);
        List<UserTemplate> userListToReturn = new ArrayList<>(sortedMap.size());
        for (User user : sortedMap.values()) {
            userListToReturn.add(new UserTemplate(user));
        }
        return userListToReturn;
    }



    /**
     * Runs processUserDeactivation for each user on a CPU-sized pool and waits up to 10 minutes
     * for them; after that the method returns even if tasks are still running.
     */
    public void deactivationProcessForUsers(List<UserTemplate> users, List<String> excludeUsers) {
        LOGGER.debug("Executing the user's deactivation process");
        // Captured once so every user in this run is measured against the same instant.
        Date currentDate = new Date();

        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        for (UserTemplate user : users) {
            // Each user's check is a separate task, so one user's failure is logged and does not
            // stop the others.
            executor.submit(() -> {
                try {
                    // Process the user deactivation
                    processUserDeactivation(user, currentDate, excludeUsers);
                } catch (Exception e1) {
                    LOGGER.error("Exception while processing user deactivation for user " + user.getName(), e1);
                }
            });
        }
        // Wait for all tasks to complete
        executor.shutdown();
        try {
            // awaitTermination returns false on timeout; this is only logged, and no running task
            // is cancelled.
            if (!executor.awaitTermination(10, TimeUnit.MINUTES)) {
                LOGGER.error("Executor did not terminate in time.");
            }
        } catch (InterruptedException e) {
            LOGGER.error("Executor was interrupted while awaiting termination.", e);
        }
    }

    // Helper method to process each user
    private void processUserDeactivation(UserTemplate user, Date currentDate, List<String> excludeUsers) {
        try {
            // The user is reread from its directory, so the update sends the directory's current
            // fields with only the active flag changed.
            User remoteUser = directoryManager.findRemoteUserByName(user.getDirectoryId(), user.getName());
            UserTemplate userTemplate = new UserTemplate(remoteUser);
            String userCreatedTime = null;

            // Fetch the last active date
            Date lastActive = getLastActivationDate(user.getName(), user.getDirectoryId());

            // A user is skipped when they are a direct member of "crowd-administrators", named in
            // excludeUsers, or a direct member of one of the configured exclude groups.
            if (!(directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(),
                    "crowd-administrators"))
                    && !excludeUsers.contains(user.getName()) && !isUserInExcludeGroups(user)) {

                // Handle never-logged-in users
                if (lastActive == null) {
                    try {
                        UserWithAttributes userWithAttributes = directoryManager
                                .findUserWithAttributesByName(user.getDirectoryId(), user.getName());
                        // For users without a login, the "passwordLastChanged" attribute (epoch
                        // milliseconds) is the time from which inactivity is measured.
                        userCreatedTime = userWithAttributes.getValue("passwordLastChanged");
                    } catch (Exception e) {
                        LOGGER.error("An error occurred while fetching last login time", e);
                    }

                    if (userCreatedTime != null) {
                        Date createdTime = new Date(Long.parseLong(userCreatedTime));
                        // Days become milliseconds through long factors (60 x 60 x 1000 x 24 =
                        // 86,400,000 per day), which keeps large day counts from overflowing int.
                        // Example: 30 days give 2,592,000,000 ms.
                        if ((currentDate.getTime() - createdTime.getTime()) > (settings
                                .getNumberOfDaysForNeverLoggedUsers() * 60L * 60L * 1000L * 24L)) {
                            userTemplate.setActive(false);
                            updateAndLogUserUpdate(userTemplate);
                        }
                    } else {
                        // If no created date found, deactivate
                        userTemplate.setActive(false);
                        updateAndLogUserUpdate(userTemplate);
                    }
                } else if ((currentDate.getTime() - lastActive.getTime()) > (settings.getNumberOfDays()
                        * 60L * 60L * 1000L * 24L)) {
                    userTemplate.setActive(false);
                    updateAndLogUserUpdate(userTemplate);
                }
            } else {
                LOGGER.debug("Skipping deactivation for user " + user.getName()
                        + ". Reason: Admin user or in exclude user list");
            }
        } catch (Exception e) {
            // Any failure for this user, such as the remote lookup or a non-numeric time
            // attribute, is printed and ends processing for this user only.
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as the user is a direct member of any configured exclude group; if a
     * membership check throws, the method returns false, so the user is not excluded.
     */
    private static boolean isUserInExcludeGroups(UserTemplate user) {
        List<String> excludeGroupList=settings.getExcludeGroupsList();

        try{
            for (String group : excludeGroupList) {
                if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
                    LOGGER.debug("User " + user.getName() + " is a member of the Excluded Group " + group);
                    return true;
                }
            }
        }
        catch (Exception e){
            LOGGER.error("An error occurred in fetching user groups");
        }

        return false;

    }



    /**
     * Same attribute as getLastLoginDate, but parsing happens outside the try, so a non-numeric
     * value throws NumberFormatException to the caller, while a missing attribute or failed lookup
     * gives null.
     */
    public static Date getLastActivationDate(String userName, long directoryId) {
        String lastActivatedTime = null;
        try {
            UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(directoryId, userName);
            lastActivatedTime = userWithAttributes.getValue("lastAuthenticated");
        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching last login time", e);
        }
        if (lastActivatedTime == null) {
            return null;
        }
        return new Date(Long.parseLong(lastActivatedTime));
    }

    /**
     * Runs the whole deactivation pass in one SAL transaction: active users are split by login,
     * users without a login are handled if enabled, and then users idle past the cutoff are
     * deactivated and the warning window is mailed.
     */
    public void deactivateUsers() {
        transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {
                // finds the current date
                Calendar targeted = Calendar.getInstance();
                // Deduct the specified number of days from the current date
                int days = (int) settings.getNumberOfDays();
                // Calendar rolls the month and year as needed, so subtracting 90 days from the
                // current date gives the right calendar date.
                targeted.add(Calendar.DAY_OF_MONTH, -days);
                // getting the targeted activation date
                Date targetDate = targeted.getTime();
                LOGGER.debug("targeted date is: " + targetDate);
                // Retrieving active users from the crowd app
                List<List<UserTemplate>> users=fetchAllUsers(getActiveUsers());
                List<UserTemplate> userWithoutLastLogin=users.get(1);
                List<UserTemplate> userWithLastLogin=users.get(0);

                List<String> excludeUsers = settings.getExcludeUsersList();
                LOGGER.debug("List of users to be excluded: " + excludeUsers);
                // Users without a login are only deactivated or mailed when this setting is on;
                // their thresholds use getNumberOfDaysForNeverLoggedUsers inside the per-user
                // checks.
                if(settings.getAutoDeactivateNeverLoggedInUser()) {
                    deactivationProcessForUsers(userWithoutLastLogin, excludeUsers);
                    // Mail goes out after the deactivation pool has finished or timed out, because
                    // deactivationProcessForUsers waits before returning.
                    sendMailBeforeDeactivation(userWithoutLastLogin,excludeUsers);

                }
                // Works on the newest-first list from fetchAllUsers; the tail returned is the
                // users whose last login is at or before now minus getNumberOfDays.
                List<UserTemplate> usersBeforeTarget = usersLoggedInBeforeTargetedDate(userWithLastLogin);
                // Uses the earlier cutoff now minus (days minus mail period). Example: 90 days and
                // a 7-day period select users idle for more than 83 days, so this set includes the
                // ones deactivated above.
                List<UserTemplate> mailUsersBeforeTarget = mailBeforeTargetedDate(userWithLastLogin);
                deactivationProcessForUsers(usersBeforeTarget, excludeUsers);
                sendMailBeforeDeactivation(mailUsersBeforeTarget,excludeUsers);


                return null;
            }
        });
    }

    /**
     * Returns a subList view of the newest-first input holding users whose last login is at or
     * before now minus (getNumberOfDays - getMailPeriod).
     */
    public static List<UserTemplate> mailBeforeTargetedDate(List<UserTemplate> users) {
        LOGGER.debug("Retrieving users who have logged in prior to the targeted date.");
        // finds the current date
        Calendar targeted = Calendar.getInstance();
        // Deduct the specified number of days from the current date
        int days = (int) (settings.getNumberOfDays() - settings.getMailPeriod());
        // The difference is cast to int before being subtracted as days; a mail period larger than
        // the day count gives a negative value and moves the cutoff into the future.
        targeted.add(Calendar.DAY_OF_MONTH, -days);
        // getting the targeted activation date
        Date targetDate = targeted.getTime();
        LOGGER.debug("targeted date is: " + targetDate);
        // getting a sub list of users from the targeted activation date
        int index = getIndex(users, targetDate);
        // A view, not a copy, so it reflects later changes to the backing list.
        return users.subList(index, users.size());
    }

    /**
     * Queues one mail task per user on a CPU-sized pool and shuts the pool down without waiting,
     * so the method can return before any email has gone out.
     */
    public void sendMailBeforeDeactivation(List<UserTemplate> users, List<String> excludeUsers) {
        LOGGER.debug("Executing the user's mail notification process");
        // Shared by all tasks, so every user's idle time is measured from the moment this method
        // was called.
        Date currentDate = new Date();

        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        for (UserTemplate user : users) {
            executor.submit(() -> {
                try {
                    // Retrieve the last active date of the user
                    Date lastActive = getLastActivationDate(user.getName(), user.getDirectoryId());
                    String userCreatedTime = null;

                    // Check if the user is not an administrator and not in the excluded users list
                    if (!(directoryManager.isUserDirectGroupMember(user.getDirectoryId(),
                            user.getName(), "crowd-administrators"))
                            && !excludeUsers.contains(user.getName()) && !isUserInExcludeGroups(user)) {

                        // Check if email notification feature is enabled
                        if (settings.getMailNotification()) {
                            // Calculate the time difference for sending notifications
                            long sendMailBeforeOneDay = (settings.getNumberOfDays() - settings.getMailPeriod()) * 60L * 60L * 1000L * 24L;
                            // The threshold for users without a login uses its own day setting
                            // minus the same mail period.
                            long sendMailBeforeOneDayForNeverLoggedUser = (settings.getNumberOfDaysForNeverLoggedUsers() - settings.getMailPeriod()) * 60L * 60L * 1000L * 24L;

                            // Handle never-logged-in users
                            if (lastActive == null) {
                                try {
                                    UserWithAttributes userWithAttributes = directoryManager.findUserWithAttributesByName(user.getDirectoryId(), user.getName());
                                    userCreatedTime = userWithAttributes.getValue("passwordLastChanged");
                                } catch (Exception e) {
                                    LOGGER.error("An error occurred while fetching last login time", e);
                                }

                                if (userCreatedTime != null) {
                                    Date createdTime = new Date(Long.parseLong(userCreatedTime));
                                    // Measured from passwordLastChanged, the same reference time
                                    // processUserDeactivation uses for these users.
                                    if ((currentDate.getTime() - createdTime.getTime()) > sendMailBeforeOneDayForNeverLoggedUser) {
                                        sendEmailToNeverLoggedUser(user);
                                    }
                                } else {
                                    // Without a reference time the user is mailed unconditionally,
                                    // matching the immediate deactivation of such users.
                                    sendEmailToNeverLoggedUser(user);
                                }
                            } else if ((currentDate.getTime() - lastActive.getTime()) > (sendMailBeforeOneDay)) {
                                sendEmailToUser(user, lastActive.getTime());
                            }
                        }
                    } else {
                        LOGGER.debug("Skipping deactivation for user " + user.getName() + ". Reason: Admin user or in exclude user list");
                    }
                } catch (Exception e) {
                    // Any failure, including a bad address or non-numeric attribute, is logged at
                    // debug level and affects this user only.
                    LOGGER.debug("getting exception while sending mail to users : " + e);
                }
            });
        }

        executor.shutdown();
    }

    /**
     * Fills the configured template and sends it as plain text to the user's address. $$username$$
     * becomes the display name, $$last-login-date$$ the login time formatted as "MMM dd, yyyy",
     * and $$days$$ the deactivation day count.
     */
    public void sendEmailToUser(User user, long lastActive) throws Exception {
        LOGGER.debug("Calling sendOtpOnEmail.");
        String subject=settings.getSubText();
        // SimpleDateFormat is not thread-safe, so one is created per call; this method runs on
        // several pool threads at once.
        DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        String body=settings.getMailText();
        String days=String.valueOf(settings.getNumberOfDays());
        // StringUtils.replace swaps every occurrence and returns null if the template itself is
        // null.
        body = StringUtils.replace(body, "$$username$$", user.getDisplayName());
        body = StringUtils.replace(body, "$$last-login-date$$", dateFormat.format(lastActive));
        body = StringUtils.replace(body, "$$days$$", days);
        // The InternetAddress constructor throws AddressException for a malformed address, and
        // that leaves the method through its throws clause before any send is tried.
        InternetAddress address=new InternetAddress(user.getEmailAddress());
        try {
            // Send failures are logged at debug level and not rethrown, so the success message
            // below is logged in both cases.
            mailManager.sendPlainTextEmail(address, subject, body);
        } catch (Exception e) {
            LOGGER.debug("Exception :- " + e);
            LOGGER.debug("Exception :- " + e.getMessage());
        }

        LOGGER.debug("Send email successfully");
    }

    /**
     * Same sending path as sendEmailToUser, but the body is a fixed text with no last-login
     * placeholder, and $$days$$ takes the day count for never-logged-in users.
     */
    public void sendEmailToNeverLoggedUser(User user) throws Exception {
        LOGGER.debug("Calling sendOtpOnEmail.");
        String subject=settings.getSubText();
        String body="Hello $$username$$,\n" +
                "\n" +
                "We would like to inform you that your account is scheduled for deactivation due to inactivity in the last $$days$$ days. If you have any questions or require further information, please don't hesitate to contact your Administrator.\n" +
                "\n" +
                "Thank you.";
        String days=String.valueOf(settings.getNumberOfDaysForNeverLoggedUsers());
        body = StringUtils.replace(body, "$$username$$", user.getDisplayName());
        body = StringUtils.replace(body, "$$days$$", days);
        InternetAddress address=new InternetAddress(user.getEmailAddress());
        try {
            mailManager.sendPlainTextEmail(address, subject, body);
        } catch (Exception e) {
            LOGGER.debug("Exception :- " + e);
            LOGGER.debug("Exception :- " + e.getMessage());
        }

        LOGGER.debug("Send email successfully");
    }
    /**
     * Expects the newest-first list from fetchAllUsers and returns a subList view of users whose
     * last login is not after now minus getNumberOfDays. Example: logins 10, 40 and 95 days ago
     * with a 90-day setting return just the 95-day user.
     */
    public static List<UserTemplate> usersLoggedInBeforeTargetedDate(List<UserTemplate> users) {
        LOGGER.debug("Retrieving users who have logged in prior to the targeted date.");
        // finds the current date
        Calendar targeted = Calendar.getInstance();
        // Deduct the specified number of days from the current date
        int days = (int) settings.getNumberOfDays();
        targeted.add(Calendar.DAY_OF_MONTH, -days);
        // getting the targeted activation date
        Date targetDate = targeted.getTime();
        LOGGER.debug("targeted date is: " + targetDate);
        // getting a sub list of users from the targeted activation date
        int index = getIndex(users, targetDate);
        return users.subList(index, users.size());
    }

    /**
     * Binary search for the first position whose login date is not after targetDate, which
     * requires the list in descending login order; each probe re-reads the attribute from the
     * directory, so it makes about log2(n) lookups.
     */
    private static int getIndex(List<UserTemplate> users, Date targetDate) {
        int left = 0;
        int right = users.size() - 1;
        try {
            // Example: three users whose logins are after, after and before the target: mid=1 is
            // after, so left=2; mid=2 is before, so right=1; the loop ends and 2 is returned.
            while (left <= right) {
                int mid = left + (right - left) / 2;
                User user = users.get(mid);
                Date loginDate = getLastLoginDate(user.getName(), user.getDirectoryId());
                // A null login date throws here; the catch below ends the search and returns the
                // left bound reached so far.
                if (loginDate.after(targetDate)) {
                    left = mid + 1;
                } else {
                    right = mid - 1;
                }
            }
        }
        catch (NullPointerException e){
            LOGGER.debug("login date of user is null");
        }
        return left;
    }


    //----------------------remove groups from user ------------------------------------
    public void removeGroupsFromUser()
            throws MembershipNotFoundException, DirectoryPermissionException, DirectoryNotFoundException,
            OperationFailedException, ReadOnlyGroupException {

        // Runs group removal in a SAL transaction: the configured groups, plus any group name
        // matching the regex when that is enabled, are stripped from non-excluded users whose last
        // login is before the deactivation cutoff.
        transactionTemplate.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction() {
                List<User> tempUser = new ArrayList<>();
                List<String> groupsThatFollowRegex = new ArrayList<>();
                List<String> groupsToRemove = settings.getGroupsToRemoveList();
                // The regex step runs only when this flag is true and the pattern is not blank;
                // BooleanUtils.toBoolean treats null as false.
                boolean enableRegexForGroupsToRemove = settings.getEnableRegexForGroups();
                String regexPatternForExcludeGroups = settings.getRegexPattenForGroups();
                ExecutorService executor = Executors
                        .newFixedThreadPool(Runtime.getRuntime().availableProcessors());

                if (BooleanUtils.toBoolean(enableRegexForGroupsToRemove)
                        && StringUtils.isNotBlank(regexPatternForExcludeGroups)) {
                    try {
                        // Group names are gathered from every directory and de-duplicated, then
                        // each one is tested against the pattern.
                        List<String> existingGroups = fetchGroups();
                        existingGroups.stream()
                                .filter(group -> checkExcludeGroupRegex(group, regexPatternForExcludeGroups))
                                .forEach(group -> {
                                    groupsThatFollowRegex.add(group);
                                    // Matching names are appended to the list obtained from
                                    // settings, so the membership search and the removal both
                                    // cover them.
                                    groupsToRemove.add(group);
                                });
                    } catch (Exception e) {
                        LOGGER.error("Error while fetching all the groups");
                    }
                }

                LOGGER.debug("groups to remove are: " + groupsToRemove);
                List<String> excludeUsers = settings.getExcludeUsersList();
                LOGGER.debug("exclude users are: " + excludeUsers);
                // An empty search and empty dates make getAllUsersWithGroupsForAll fall back to
                // the settings date range; its result is users who are direct members of at least
                // one group in groupsToRemove.
                tempUser.addAll(getAllUsersWithGroupsForAll("", false, groupsToRemove, false, 0, "", "", 0, "bothUser"));

                // Only list 0, users with a login, is used here; users with no recorded login keep
                // their groups.
                List<List<UserTemplate>> result=fetchAllUsers(tempUser);
                List<UserTemplate> userWithLastLogin=result.get(0);

                // Uses the same getNumberOfDays cutoff as deactivation, via the binary search on
                // the newest-first list.
                List<UserTemplate> usersBeforeTarget = usersLoggedInBeforeTargetedDate(userWithLastLogin);
                for (UserTemplate user : usersBeforeTarget) {
                    executor.execute(() -> {
                        String userName = user.getName();
                        LOGGER.debug("Removing group for user = " + userName);
                        long directoryId = user.getDirectoryId();
                        try {

                            boolean isAdmin = directoryManager.isUserDirectGroupMember(directoryId, userName,
                                    "crowd-administrators");
                            // Skip rules match the deactivation path: administrators, excluded
                            // user names and members of excluded groups keep their groups.
                            if (!isAdmin && !excludeUsers.contains(userName) && !isUserInExcludeGroups(user)) {

                                removeUserFromGroup(directoryId, user, groupsToRemove);

                            } else {
                                LOGGER.debug("Skipping groups to remove for user " + user.getName()
                                        + ". Reason: Admin user/ Excluded User /Excluded Group ");
                            }
                        } catch (Exception e1) {
                            // Any failure while removing groups for this user, including a missing
                            // group, is logged at debug level and the other users go on.
                            LOGGER.debug("group does not exist in the directory");
                        }
                    });
                }
                executor.shutdown();
                try {
                    // A Long.MAX_VALUE nanosecond timeout means the transaction waits for all
                    // removal tasks to finish before it returns.
                    executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }
        });
    }

    /**
     * Compiles the pattern case-insensitively and uses find, so a match anywhere in the name
     * counts. Example: "temp" matches "Team-TEMP-01". An invalid pattern is logged and treated as
     * no match.
     */
    private boolean checkExcludeGroupRegex(String groupName, String regexPattern) {
        try {
            Pattern pattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(groupName);
            return matcher.find();
        } catch (Exception e) {
            LOGGER.error("Exception while applying regex on exclude group name...", e);
        }
        return false;
    }

    /**
     * Removes only the direct memberships the user actually has among the listed groups; after
     * that, every user attribute whose key starts with "autoGroupsAdded" is deleted.
     */
    private void removeUserFromGroup(long directoryId, UserTemplate user, List<String> groupsToRemove)
            throws UserNotFoundException, DirectoryNotFoundException, OperationFailedException,
            MembershipNotFoundException, DirectoryPermissionException, ReadOnlyGroupException, GroupNotFoundException {
        String userName = user.getName();
        LOGGER.debug("Username ="+userName);

        // With an empty list nothing is removed, and the "autoGroupsAdded" attributes are kept as
        // well.
        if(!groupsToRemove.isEmpty()){
            for (String group : groupsToRemove) {
                LOGGER.debug("Group to remove ="+group);
                // Checking membership first means a listed group the user is not in causes no
                // removeUserFromGroup call.
                boolean isGroupPresent=directoryManager.isUserDirectGroupMember(directoryId,userName,group);
                if(isGroupPresent){
                    directoryManager.removeUserFromGroup(directoryId, userName, group);
                    LOGGER.debug("removed user" + userName + "from group: " + group);
                }
            }
            // A failure in this cleanup propagates to the caller after the group removals above
            // have already been applied.
            UserWithAttributes userWithAttributes=directoryManager.findUserWithAttributesByName(directoryId,userName);
            for (String attribute : userWithAttributes.getKeys()) {
                if (attribute.startsWith("autoGroupsAdded")) {
                    LOGGER.debug("attribute is: " + attribute + " userName is: " + userName + " directory id: " + directoryId);
                    directoryManager.removeUserAttributes(directoryId, userName, attribute);
                }
            }
        }
    }


    /**
     * Lists users matching the search (username, first name, display name or email) who are direct
     * members of at least one group in groupSearchList; sorting, date range and login filter then
     * follow the same rules as the other listing methods.
     */
    public List<UserTemplate> getAllUsersWithGroupsForAll(String searchQuery, Boolean sortByLastLogin, List<String> groupSearchList, Boolean foundDirectory, long directoryId, String startDate, String endDate, int startIndex, String loginBasedFilter) {
        LOGGER.debug("Fetching all users having groups: getAllUsersWithGroupsForAll");

        // filled from a parallel stream, so it must be thread-safe
        List<UserTemplate> userListHavingGroups = Collections.synchronizedList(new ArrayList<>());
        List<UserTemplate> userListHavingGroupsToReturn = new ArrayList<>();
        List<UserTemplate> userListToReturn = new ArrayList<>();
        List<List<UserTemplate>> resultList = new ArrayList<>();

        // The count covers all directories and a wider set of fields, so the cap it sets is at
        // least the match count of any one directory searched below.
        int totalUser = getTotalSearchResults(searchQuery);

        List<User> users = new ArrayList<>();

        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.anyOf(
                        Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery),
                        Restriction.on(UserTermKeys.EMAIL).containing(searchQuery)
                ))
                .startingAt(0)
                .returningAtMost(totalUser);

        try {
            if (foundDirectory) {
                // Get users from a specific directory
                users.addAll(directoryManager.searchUsers(directoryId, query));
            } else {
                // Get users from all directories
                List<Directory> directories = directoryManager.findAllDirectories();
                for (Directory directory : directories) {
                    users.addAll(directoryManager.searchUsers(directory.getId(), query));
                }
            }

            // Get and use default date range if start and end date are empty
            if (StringUtils.isEmpty(startDate) && StringUtils.isEmpty(endDate)) {
                // Both dates empty means the saved last-login range from settings is used; if only
                // one is empty, both values are kept as passed.
                startDate = settings.getStart_date_lastLoginTime();
                endDate = settings.getEnd_date_lastLoginTime();
            }
            LOGGER.debug("start date: " + startDate + " end date: " + endDate);

            LocalDate currentDate = LocalDate.now();
            // Membership checks run on a parallel stream, so the order of userListHavingGroups
            // does not follow the search order.
            users.parallelStream().forEach(user -> {
                for (String group : groupSearchList) {
                    try {
                        // The break after the first matching group keeps a user in several listed
                        // groups from being added more than once.
                        if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
                            userListHavingGroups.add(new UserTemplate(user));
                            break;
                        }
                    } catch (Exception e) {
                        // A failing membership check for one group is logged, and the loop moves
                        // on to the next group for the same user.
                        LOGGER.error("Getting error while fetching groups:" + e);
                    }
                }
            });
            userListHavingGroupsToReturn.addAll(userListHavingGroups);
            // Any non-default option sends the group members through fetchAllUsers, so sorting,
            // date range and login filter all work from its two lists.
            if (BooleanUtils.toBoolean(sortByLastLogin) || !startDate.equals("1970-01-01") || !endDate.equals(currentDate.toString()) || !loginBasedFilter.equals("bothUser")) {
                List<User> usersWithGroup = new ArrayList<>();
                usersWithGroup.addAll(userListHavingGroupsToReturn);
                resultList = fetchAllUsers(usersWithGroup);
                userListToReturn.addAll(resultList.get(0));
                userListToReturn.addAll(resultList.get(1));

                // If start and last date are set, fetch users within the date range
                if (!startDate.equals("1970-01-01") || !endDate.equals(currentDate.toString())) {
                    LOGGER.debug("Retrieving users within the specified date range.");
                    if (loginBasedFilter.equals("neverLoggedInUser")) {
                        return new ArrayList<>();
                    }

                    // The date range keeps only users from list 0 whose last login falls in it.
                    return resultList.get(0) != null ? fetchUsersWithinStartAndLastDate(resultList.get(0), startDate, endDate) : null;
                }

                // Filter based on never-logged-in or logged-in users
                if (loginBasedFilter.equals("neverLoggedInUser")) {
                    return resultList.get(1);
                } else if (loginBasedFilter.equals("loggedInUser")) {
                    return resultList.get(0);
                }

            } else {
                // Default date range, both user types and no sorting: return the group members as found
                return userListHavingGroupsToReturn;
            }

        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching all users ", e);
        }

        return userListToReturn;
    }

    /**
     * Group-membership listing with an ACTIVE filter. With limit true it matches
     * getAllUsersWithGroupsForAll; with limit false it checks members one by one from startIndex
     * and skips all login processing.
     */
    public List<UserTemplate> getAllUsersWithGroups(String searchQuery, Boolean sortByLastLogin, List<String> groupSearchList, Boolean foundDirectory, long directoryId, int startIndex, Boolean isActive, Boolean limit, String startDate, String endDate, String loginBasedFilter) {
        LOGGER.debug("Fetching active/inactive users having groups: getAllUsersWithGroups");

        // Sets the query cap; the count covers all directories and more fields, so it doesn't cut
        // one directory's results short.
        int totalUser = getTotalSearchResults(searchQuery);

        List<UserTemplate> userListToReturn = new ArrayList<>();
        List<UserTemplate> userListHavingGroupsToReturn = new ArrayList<>();
        // filled from a parallel stream, so it must be thread-safe
        List<UserTemplate> userListHavingGroups = Collections.synchronizedList(new ArrayList<>());
        List<List<UserTemplate>> resultList = new ArrayList<>();
        List<User> users = new ArrayList<>();

        // Matches username, first name or display name (email is not used here) and requires
        // ACTIVE to equal isActive.
        EntityQuery<User> query = QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .with(Combine.allOf(Combine.anyOf(
                                Restriction.on(UserTermKeys.USERNAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.FIRST_NAME).containing(searchQuery),
                                Restriction.on(UserTermKeys.DISPLAY_NAME).containing(searchQuery)),
                        Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(isActive)))
                .startingAt(0)
                .returningAtMost(totalUser);

        LocalDate currentDate = LocalDate.now();
        LOGGER.info("current date :" + currentDate);
        try {
            if (foundDirectory) {
                users.addAll(directoryManager.searchUsers(directoryId, query));
            } else {
                List<Directory> directories = directoryManager.findAllDirectories();
                for (Directory directory : directories) {
                    users.addAll(directoryManager.searchUsers(directory.getId(), query));
                }
            }

            if (limit) {
                users.parallelStream().forEach(user -> {
                    for (String group : groupSearchList) {
                        try {
                            if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
                                userListHavingGroups.add(new UserTemplate(user));
                                break;
                            }
                        } catch (Exception e) {
                            LOGGER.debug("Getting error while fetching groups:" + e);
                        }
                    }
                });

                userListHavingGroupsToReturn.addAll(userListHavingGroups);

                // Same switch as in getAllUsersWithGroupsForAll: the shortcut below applies only
                // with no sorting, default dates and "bothUser".
                if (BooleanUtils.toBoolean(sortByLastLogin) || !startDate.equals("1970-01-01") || !endDate.equals(currentDate.toString()) || !loginBasedFilter.equals("bothUser")) {
                    List<User> usersWithGroup = new ArrayList<>();
                    usersWithGroup.addAll(userListHavingGroupsToReturn);
                    resultList = fetchAllUsers(usersWithGroup);
                    userListToReturn.addAll(resultList.get(0));
                    userListToReturn.addAll(resultList.get(1));

                    if (!startDate.equals("1970-01-01") || !endDate.equals(currentDate.toString())) {
                        LOGGER.debug("Retrieving users within the specified date range.");
                        if (loginBasedFilter.equals("neverLoggedInUser")) {
                            return new ArrayList<>();
                        }

                        return resultList.get(0) != null ? fetchUsersWithinStartAndLastDate(resultList.get(0), startDate, endDate) : null;
                    }

                    if (loginBasedFilter.equals("neverLoggedInUser")) {
                        return resultList.get(1);
                    } else if (loginBasedFilter.equals("loggedInUser")) {
                        return resultList.get(0);
                    }
                } else {
                    return userListHavingGroupsToReturn;
                }

            } else {
                // Handle case when limit is false
                for (User user : users.subList(startIndex, users.size())) {
                    for (String group : groupSearchList) {
                        if (directoryManager.isUserDirectGroupMember(user.getDirectoryId(), user.getName(), group)) {
                            userListToReturn.add(new UserTemplate(user));
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while fetching all users ", e);
        }

        return userListToReturn;
    }

    /**
     * Keeps users with a last login from the start date's midnight up to and including the
     * midnight after the end date. Both dates are parsed as yyyy-MM-dd in the default time zone; a
     * parse failure throws ParseException to the caller.
     */
    public List<UserTemplate> fetchUsersWithinStartAndLastDate(List<UserTemplate> userListToReturn, String startDate, String endDate) throws ParseException {
        LOGGER.debug("Fetching users within the specified date range..");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date start_Date=formatter.parse(startDate);
        Date end_Date=formatter.parse(endDate);

        // The parallel stream comes from an ordered list, so toList keeps the input order, such as
        // newest-first from fetchAllUsers.
        return userListToReturn.parallelStream()
                .filter(user -> {
                    Date lastLoginDate = getLastLoginDate((user.getName()), user.getDirectoryId());
                    if (lastLoginDate != null) {
                        long loginTime = lastLoginDate.getTime();

                        // Adding one day of milliseconds makes the whole end date count. Example:
                        // a login at noon on the end date is kept, and so is one exactly at the
                        // following midnight.
                        return loginTime >= start_Date.getTime() && loginTime <= end_Date.getTime() + TimeUnit.DAYS.toMillis(1);}
                    // Users whose login can't be read drop out of the range.
                    return false;
                })
                .collect(Collectors.toList());
    }


    //------------------------ get all groups for removal of groups --------------------------

    private List<String> fetchGroups() throws DirectoryNotFoundException, OperationFailedException {

        // The startingWith("") name restriction is paired with an unlimited result count to fetch
        // every group in each directory.
        crowdService = ComponentLocator.getComponent(CrowdService.class);
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group())
                .with(Restriction.on(GroupTermKeys.NAME).startingWith(""))
                .returningAtMost(Integer.MAX_VALUE);
        // A HashSet removes names shared by several directories, so the returned list has each
        // name once, in no set order.
        Set<String> uniqueGroupNames = new HashSet<>();
        List<Directory> allDirectories = directoryManager.findAllDirectories();
        for (Directory directory : allDirectories) {
            List<Group> groups = directoryManager.searchGroups(directory.getId(), query);
            for (Group group : groups) {
                uniqueGroupNames.add(group.getName());
            }
        }
        return new ArrayList<>(uniqueGroupNames);
    }


    /**
     * Dispatches on the "action on user" setting. In the combined action, groups are removed
     * before deactivation, so the group pass still sees users that deactivation would exclude from
     * getActiveUsers. An unmatched value does nothing, and a null value throws
     * NullPointerException.
     */
    public void doActionOnUser() throws MembershipNotFoundException, DirectoryPermissionException, DirectoryNotFoundException, OperationFailedException, ReadOnlyGroupException {
        String actionOnUser=settings.getActionOnUser();
        if(actionOnUser.equals("autoDeactivateUser")){
            LOGGER.debug("Within the auto-deactivation process for users.");
            deactivateUsers();
            LOGGER.info("User Auto-deactivation completed...");
        }
        else if(actionOnUser.equals("removeGroupsFromUsers")){
            LOGGER.debug("Within the process of removing groups from users.");
            removeGroupsFromUser();
            LOGGER.info("Group Removal Process Completed...");
        } else if (actionOnUser.equals("removeGroupsAndAutoDeactivate")){
            LOGGER.debug("Within the automated process of deactivating users and removing groups.");
            removeGroupsFromUser();
            deactivateUsers();
            LOGGER.info("Auto-deactivation and Group Removal Process Completed...");

        }
    }

    /**
     * Concatenates every group from every directory without merging equal names, so a group in two
     * directories appears twice.
     */
    public List<Group> getAllGroups() {
        crowdService = ComponentLocator.getComponent(CrowdService.class);
        EntityQuery<Group> query = QueryBuilder.queryFor(Group.class, EntityDescriptor.group()).with(Restriction.on(GroupTermKeys.NAME).startingWith(""))
                .returningAtMost(Integer.MAX_VALUE);
        List<Group> finalGroups = new ArrayList<>();
        List<Directory> allDirectories = directoryManager.findAllDirectories();
        for (Directory directory : allDirectories) {
            List<Group> groups = null;
            try {
                groups = directoryManager.searchGroups(directory.getId(), query);
            } catch (DirectoryNotFoundException e) {
                // A checked failure from any directory is rethrown unchecked, ending the whole
                // listing rather than skipping that directory.
                throw new RuntimeException(e);
            } catch (OperationFailedException e) {
                throw new RuntimeException(e);
            }
            finalGroups.addAll(groups);
        }
        return finalGroups;
    }


    /**
     * Returns TRUE only when there is a current remote user whose profile the UserManager reports
     * as admin; with no logged-in user, or no profile for the name, it returns FALSE.
     */
    public Boolean isSystemAdmin() {
        Boolean isAdmin = Boolean.FALSE;
        UserProfile user = userManager.getRemoteUser();
        String currentLoggedInUser = user == null ? "" : user.getUsername();
        if (StringUtils.isNotBlank(currentLoggedInUser)) {
            // The profile is looked up again by username so its user key can be passed to isAdmin.
            UserProfile userProfile = this.userManager.getUserProfile(currentLoggedInUser);
            if (userProfile != null && this.userManager.isAdmin(userProfile.getUserKey())) {
                return Boolean.TRUE;
            }
        }
        return isAdmin;
    }


}
