/*
 * Persists each plug-in setting in the host's global PluginSettings under a fixed key prefix and
 * reads it back with a default. Scalars are stored as their toString text and parsed again on
 * read, so numbers and booleans live as strings. Lists are stored as ArrayList copies, and each
 * read returns a fresh ArrayList, so no caller shares the stored list. Setters write null through
 * as null, and a getter that finds no value returns its default. The licence check combines the
 * stored verified flag with the stored expiry date.
 */
package com.lanvirio.usermanagement.settings;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The plug-in's settings, each kept in the host's global PluginSettings so that it lives across
 * restarts. Lists come back as new mutable lists.
 */
public class UserManagementPluginSettings {
    /**
     * Every key is stored as this prefix plus the short name used in the accessors, e.g.
     * "trialCount".
     */
    private static final String PREFIX = "com.lanvirio.usermanagement.";

    private final PluginSettings pluginSettings;
    private final ApplicationProperties applicationProperties;

    public UserManagementPluginSettings(PluginSettingsFactory pluginSettingsFactory, ApplicationProperties applicationProperties) {
        // Global settings, so there is one store for the whole host and not one per project or
        // space.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.applicationProperties = applicationProperties;
    }

    /**
     * A stored object of any type is turned into text by toString, and the default applies only
     * when nothing is stored; reading a list key through this method would give its text form,
     * such as "[a, b]".
     */
    private String get(String key, String defaultValue) {
        Object value = pluginSettings.get(PREFIX + key);
        return value == null ? defaultValue : value.toString();
    }

    private void set(String key, Object value) {
        // Lists are copied into an ArrayList, so later changes to the caller's list do not alter
        // the stored value; every other value becomes text, e.g. true becomes "true" and 30L
        // becomes "30".
        pluginSettings.put(PREFIX + key, value == null ? null : value instanceof List ? new ArrayList<>((List<?>) value) : value.toString());
    }

    private long getLong(String key, long defaultValue) {
        // Missing or unparseable text gives the default, so a stored "abc" for numberOfDays reads
        // as 30.
        return NumberUtils.toLong(get(key, null), defaultValue);
    }

    private int getInt(String key) {
        // Missing or unparseable text gives 0, the default of NumberUtils.toInt.
        return NumberUtils.toInt(get(key, null));
    }

    /**
     * BooleanUtils.toBoolean accepts "true", "yes" and "on" in any case; null and any other text
     * give false.
     */
    private boolean getBoolean(String key) {
        return BooleanUtils.toBoolean(get(key, null));
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> getList(String key) {
        Object value = pluginSettings.get(PREFIX + key);
        // A stored value that is not a List makes this cast fail with ClassCastException; the copy
        // keeps changes by the caller out of the store.
        return value == null ? new ArrayList<>() : new ArrayList<>((List<String>) value);
    }

    /**
     * True only for a licence key that the licence server verified and that has not expired.
     * Otherwise the response, where given, is pointed at the licence page without being committed.
     */
    public boolean checkLicenseValidation(HttpServletResponse response) {
        // Both conditions are needed: a verified key whose expiry date has passed, or is missing,
        // also fails.
        if (getLicenseVerified() && !isLicenseExpired()) {
            return true;
        }
        // A null response lets a caller ask only for the answer; otherwise the status and Location
        // are set and the caller must stop its own handling.
        if (response != null) {
            response.setStatus(HttpServletResponse.SC_FOUND);
            response.setHeader("Location", getBaseUrl() + "/plugins/servlet/crowd-user-molicense/doverify");
        }
        return false;
    }

    /** A select box sends its choices as one comma-separated value. */
    public ArrayList<String> convertSelect2StringToList(String value) {
        // Null becomes an empty string, which splits to no tokens and gives an empty list;
        // StringUtils.split also skips empty tokens, and trim with the filter drops entries made
        // only of spaces, so " a, ,b" gives [a, b].
        return Arrays.stream(StringUtils.split(StringUtils.defaultString(value), ",")).map(String::trim)
                .filter(StringUtils::isNotEmpty).collect(Collectors.toCollection(ArrayList::new));
    }

    public String getBaseUrl() {
        return applicationProperties.getBaseUrl();
    }

    public String getSpBaseUrl() {
        // Returns the same value as getBaseUrl.
        return applicationProperties.getBaseUrl();
    }

    // ---------- licence and customer ----------

    public String getLicenseType() {
        // An empty string when no licence type has been stored.
        return get("licenseType", "");
    }

    public void setLicenseType(String licenseType) {
        set("licenseType", licenseType);
    }

    public boolean getLicenseVerified() {
        // False when the flag was never stored or was cleared by removeCustomerAccount.
        return getBoolean("licenseVerified");
    }

    public void setLicenseVerified(boolean licenseVerified) {
        set("licenseVerified", licenseVerified);
    }

    /** The expiry date, yyyy-MM-dd. */
    public String getLicenseExpireDate() {
        return get("licenseExpireDate", "");
    }

    public void setLicenseExpireDate(String licenseExpireDate) {
        set("licenseExpireDate", licenseExpireDate);
    }

    /** A missing or unreadable expiry date counts as expired. */
    public boolean isLicenseExpired() {
        try {
            // LocalDate.parse expects ISO yyyy-MM-dd; a licence is still valid on its expiry day
            // and counts as expired from the next day, and the empty default throws and lands in
            // the catch.
            return LocalDate.parse(getLicenseExpireDate()).isBefore(LocalDate.now());
        } catch (DateTimeParseException e) {
            return true;
        }
    }

    public Boolean isNoOfUserExceed() {
        // Boxed from a primitive, so it is never null.
        return getBoolean("noOfUserExceed");
    }

    public int getTrialCount() {
        // 0 when no trial count has been stored.
        return getInt("trialCount");
    }

    public boolean isCustomerRegistered() {
        // Registration rests only on a non-blank stored id; the email and keys are not checked.
        return StringUtils.isNotBlank(get("customerId", null));
    }

    public void setCustomerId(String customerId) {
        set("customerId", customerId);
    }

    public String getCustomerEmail() {
        return get("customerEmail", "");
    }

    public void setCustomerEmail(String customerEmail) {
        set("customerEmail", customerEmail);
    }

    public void setCustomerAPIKey(String customerAPIKey) {
        set("customerAPIKey", customerAPIKey);
    }

    public void setCustomerTokenKey(String customerTokenKey) {
        set("customerTokenKey", customerTokenKey);
    }

    /** Forgets the customer account and its licence. */
    public void removeCustomerAccount() {
        // Afterwards the verified flag reads false and the expiry date reads empty, so
        // checkLicenseValidation fails; the counters and the other settings are left as they were.
        for (String key : Arrays.asList("customerId", "customerEmail", "customerAPIKey", "customerTokenKey",
                "licenseType", "licenseVerified", "licenseExpireDate")) {
            set(key, null);
        }
    }

    // ---------- user list ----------

    public Boolean getSortByLastLogin() {
        return getBoolean("sortByLastLogin");
    }

    public void setSortByLastLogin(boolean sortByLastLogin) {
        set("sortByLastLogin", sortByLastLogin);
    }

    public String getStart_date_lastLoginTime() {
        // The default start date is 1970-01-01, so an unset filter starts at that date.
        return get("startDateLastLoginTime", "1970-01-01");
    }

    public void setStart_date_lastLoginTime(String startDate) {
        set("startDateLastLoginTime", startDate);
    }

    public String getEnd_date_lastLoginTime() {
        // The default end date is computed on each call, so an unset filter always ends today.
        return get("endDateLastLoginTime", LocalDate.now().toString());
    }

    public void setEnd_date_lastLoginTime(String endDate) {
        set("endDateLastLoginTime", endDate);
    }

    public String getCsvUploadStatus() {
        // "notUploaded" when no upload status has been stored.
        return get("csvUploadStatus", "notUploaded");
    }

    public void setCsvUploadStatus(String csvUploadStatus) {
        set("csvUploadStatus", csvUploadStatus);
    }

    public void setUserManagementSelectedAction(String selectedAction) {
        set("userManagementSelectedAction", selectedAction);
    }

    public void setCreationSelection(String creationSelection) {
        set("creationSelection", creationSelection);
    }

    // ---------- trial counters ----------

    public int getUserActivatedCount() {
        // Like the other counters below, it reads 0 when unset and is stored as plain integer
        // text.
        return getInt("userActivatedCount");
    }

    public void setUserActivatedCount(int count) {
        set("userActivatedCount", count);
    }

    public int getUserDeactivatedCount() {
        return getInt("userDeactivatedCount");
    }

    public void setUserDeactivatedCount(int count) {
        set("userDeactivatedCount", count);
    }

    public int getUserDeletedCount() {
        return getInt("userDeletedCount");
    }

    public void setUserDeletedCount(int count) {
        set("userDeletedCount", count);
    }

    public int getUsersAddedToGroupCount() {
        return getInt("usersAddedToGroupCount");
    }

    public void setUsersAddedToGroupCount(int count) {
        set("usersAddedToGroupCount", count);
    }

    public int getUsersRemovedFromGroupCount() {
        return getInt("usersRemovedFromGroupCount");
    }

    public void setUsersRemovedFromGroupCount(int count) {
        set("usersRemovedFromGroupCount", count);
    }

    public int getCreatedGroupsCount() {
        return getInt("createdGroupsCount");
    }

    public void setCreatedGroupsCount(int count) {
        set("createdGroupsCount", count);
    }

    public int getDeletedGroupsCount() {
        return getInt("deletedGroupsCount");
    }

    public void setDeletedGroupsCount(int count) {
        set("deletedGroupsCount", count);
    }

    // ---------- auto-deactivation ----------

    public long getNumberOfDays() {
        // Defaults to 30 days; the other periods below default to 0.
        return getLong("numberOfDays", 30);
    }

    public void setNumberOfDays(long numberOfDays) {
        set("numberOfDays", numberOfDays);
    }

    public long getNumberOfDaysForNeverLoggedUsers() {
        return getLong("numberOfDaysForNeverLoggedUsers", 0);
    }

    public void setNumberOfDaysForNeverLoggedUsers(long numberOfDays) {
        set("numberOfDaysForNeverLoggedUsers", numberOfDays);
    }

    public long getDoNotDeactivatePeriod() {
        return getLong("doNotDeactivatePeriod", 0);
    }

    public void setDoNotDeactivatePeriod(long doNotDeactivatePeriod) {
        set("doNotDeactivatePeriod", doNotDeactivatePeriod);
    }

    public long getMailPeriod() {
        return getLong("mailPeriod", 0);
    }

    public void setMailPeriod(long mailPeriod) {
        set("mailPeriod", mailPeriod);
    }

    public boolean getAutoDeactivateNeverLoggedInUser() {
        return getBoolean("autoDeactivateNeverLoggedInUser");
    }

    public void setAutoDeactivateNeverLoggedInUser(boolean autoDeactivate) {
        set("autoDeactivateNeverLoggedInUser", autoDeactivate);
    }

    public boolean getMailNotification() {
        return getBoolean("mailNotification");
    }

    public void setMailNotification(boolean mailNotification) {
        set("mailNotification", mailNotification);
    }

    public String getMailText() {
        return get("mailText", "");
    }

    public void setMailText(String mailText) {
        set("mailText", mailText);
    }

    public String getSubText() {
        return get("subText", "");
    }

    public void setSubText(String subText) {
        set("subText", subText);
    }

    public List<String> getExcludeUsersList() {
        return getList("excludeUsers");
    }

    public void setExcludeUsersList(List<String> excludeUsers) {
        set("excludeUsers", excludeUsers);
    }

    public List<String> getExcludeGroupsList() {
        return getList("excludeGroups");
    }

    public void setExcludeGroupsList(List<String> excludeGroups) {
        set("excludeGroups", excludeGroups);
    }

    public List<String> getGroupsToRemoveList() {
        return getList("groupsToRemove");
    }

    public void setGroupsToRemoveList(List<String> groupsToRemove) {
        set("groupsToRemove", groupsToRemove);
    }

    public String getActionOnUser() {
        // "none" when no action has been stored.
        return get("actionOnUser", "none");
    }

    public void setActionOnUser(String actionOnUser) {
        set("actionOnUser", actionOnUser);
    }

    public String getRefreshInterval() {
        // "daily" when no refresh interval has been stored.
        return get("refreshInterval", "daily");
    }

    public void setRefreshInterval(String refreshInterval) {
        set("refreshInterval", refreshInterval);
    }

    public int getCustomRefreshInterval() {
        // 0 when unset or unparseable.
        return getInt("customRefreshInterval");
    }

    public void setCustomRefreshInterval(int customRefreshInterval) {
        set("customRefreshInterval", customRefreshInterval);
    }

    public String getCustomRefreshIntervalUnit() {
        return get("customRefreshIntervalUnit", "");
    }

    public void setCustomRefreshIntervalUnit(String customRefreshIntervalUnit) {
        set("customRefreshIntervalUnit", customRefreshIntervalUnit);
    }

    public boolean getEnableRegexForGroups() {
        return getBoolean("enableRegexForGroups");
    }

    public void setEnableRegexForGroups(boolean enableRegexForGroups) {
        set("enableRegexForGroups", enableRegexForGroups);
    }

    public String getRegexPattenForGroups() {
        // The stored key uses this same spelling, so any renaming must keep the key, or the saved
        // pattern is lost.
        return get("regexPattenForGroups", "");
    }

    public void setRegexPattenForGroups(String regexPattenForGroups) {
        set("regexPattenForGroups", regexPattenForGroups);
    }

    // ---------- reactivation at login ----------

    public Boolean getReActivateUser() {
        // Boxed from a primitive, so it is never null.
        return getBoolean("reActivateUser");
    }

    /**
     * A null argument is stored as null and then reads back as false.
     */
    public void setReActivateUser(Boolean reActivateUser) {
        set("reActivateUser", reActivateUser);
    }

    public boolean getAddGroupsToReactiveUser() {
        return getBoolean("addGroupsToReactiveUser");
    }

    public void setAddGroupsToReactiveUser(boolean addGroupsToReactiveUser) {
        set("addGroupsToReactiveUser", addGroupsToReactiveUser);
    }

    public ArrayList<String> getAddGroups() {
        // A new list on each call, which the caller may change freely.
        return getList("addGroups");
    }

    public void setAddGroups(List<String> addGroups) {
        set("addGroups", addGroups);
    }

    public boolean getAddGroupsToActiveUser() {
        return getBoolean("addGroupsToActiveUser");
    }

    public void setAddGroupsToActiveUser(boolean addGroupsToActiveUser) {
        set("addGroupsToActiveUser", addGroupsToActiveUser);
    }

    public ArrayList<String> getGroupsAssignToActiveUsers() {
        return getList("groupsAssignToActiveUsers");
    }

    public void setGroupsAssignToActiveUsers(List<String> groupsAssignToActiveUsers) {
        set("groupsAssignToActiveUsers", groupsAssignToActiveUsers);
    }
}
