/*
 * Copies the auto-deactivation form values into the persisted settings and talks to the licence
 * server. Every server call posts a JSON body to a path under a base URL, and only a 200 reply is
 * parsed as a JSON object. fetchCustomer lets each failure propagate, while verifyLicense stores
 * the licence fields and turns a refusal, an unreachable server or a malformed reply into false.
 * The settings given to the constructor are what the save and remove methods write to.
 */
package com.lanvirio.usermanagement.handlers;

import com.lanvirio.usermanagement.Customer;
import com.lanvirio.usermanagement.constants.UserManagementPluginCommonConstants;
import com.lanvirio.usermanagement.exceptions.MoPluginException;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the auto-deactivation settings, and asks the vendor's licence server for the customer
 * account and the licence.
 */
public class UserManagementPluginHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserManagementPluginHandler.class);

    /**
     * Used by saveUserManagementSettings and deactivateAndRemoveCustomerAccount; verifyLicense
     * writes to the settings passed as its parameter instead.
     */
    private final UserManagementPluginSettings settings;

    public UserManagementPluginHandler(UserManagementPluginSettings settings) {
        this.settings = settings;
    }

    /**
     * Each value is written straight through a setter, and each setter stores it at once, so an
     * exception partway leaves the earlier fields saved.
     */
    public void saveUserManagementSettings(long numberOfDays, long numberOfDaysForNeverLoggedUsers, long doNotDeactivatePeriod,
                                           long mailPeriod, boolean autoDeactivateNeverLoggedInUser, boolean mailNotification,
                                           String mailText, String subText, List<String> excludeUsers, List<String> excludeGroups,
                                           List<String> groupsToRemove, String actionOnUser, String refreshInterval,
                                           String customRefreshInterval, String customRefreshIntervalUnit,
                                           boolean enableRegexForGroups, String regexPattenForGroups) {
        settings.setNumberOfDays(numberOfDays);
        settings.setNumberOfDaysForNeverLoggedUsers(numberOfDaysForNeverLoggedUsers);
        settings.setDoNotDeactivatePeriod(doNotDeactivatePeriod);
        settings.setMailPeriod(mailPeriod);
        settings.setAutoDeactivateNeverLoggedInUser(autoDeactivateNeverLoggedInUser);
        settings.setMailNotification(mailNotification);
        settings.setMailText(mailText);
        settings.setSubText(subText);
        settings.setExcludeUsersList(excludeUsers);
        settings.setExcludeGroupsList(excludeGroups);
        settings.setGroupsToRemoveList(groupsToRemove);
        settings.setActionOnUser(actionOnUser);
        settings.setRefreshInterval(refreshInterval);
        // NumberUtils.toInt yields 0 for null, blank or non-numeric text, so "3" is stored as 3
        // and "3d" as 0.
        settings.setCustomRefreshInterval(NumberUtils.toInt(customRefreshInterval));
        settings.setCustomRefreshIntervalUnit(customRefreshIntervalUnit);
        settings.setEnableRegexForGroups(enableRegexForGroups);
        settings.setRegexPattenForGroups(regexPattenForGroups);
    }

    /** The customer account for this email and password; a refusal is a MoPluginException. */
    public Customer fetchCustomer(String email, String password) {
        // A non-200 reply or a network failure throws MoPluginException here, and a body that is
        // not a JSON object throws JSONException from the JSONObject constructor.
        JSONObject customer = askLicenceServer("/customer", new JSONObject().put("email", email).put("password", password));
        // getLong and getString throw JSONException when a field is missing, so an incomplete
        // reply ends in an exception and no Customer is built.
        return new Customer(customer.getLong("id"), customer.getString("email"), customer.getString("apiKey"), customer.getString("token"));
    }

    /** Stores the licence that the server accepts for this key; false when it refuses. */
    public Boolean verifyLicense(UserManagementPluginSettings settings, String key) {
        try {
            // The email is the stored customer email, which is an empty string when no customer
            // has been stored.
            JSONObject licence = askLicenceServer("/licence", new JSONObject().put("email", settings.getCustomerEmail()).put("key", key));
            settings.setLicenseType(licence.getString("licenseType"));
            settings.setLicenseExpireDate(licence.getString("expiryDate"));
            // The verified flag is written last, so a reply missing expiryDate returns false
            // without setting it, though licenseType has already been stored by then.
            settings.setLicenseVerified(true);
            return true;
        } catch (MoPluginException | JSONException e) {
            // Only the exception's message is logged, without the stack trace.
            LOGGER.error("The licence key was not verified: " + e.getMessage());
            return false;
        }
    }

    public void deactivateAndRemoveCustomerAccount() {
        settings.removeCustomerAccount();
    }

    private JSONObject askLicenceServer(String path, JSONObject request) {
        // The system property is read on every call, so a changed value takes effect from the next
        // request.
        String baseUrl = System.getProperty("usermanagement.licence.url", UserManagementPluginCommonConstants.LICENSE_SERVER_BASE_URL);
        try {
            // A new client is built per call; the connection must open within 10 seconds, and the
            // whole response must arrive within 20.
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build().send(
                    HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(Duration.ofSeconds(20))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(request.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any other status counts as a refusal, including other 2xx codes; the exception then
            // has no cause.
            if (response.statusCode() != 200) {
                throw new MoPluginException("The licence server refused the request (HTTP " + response.statusCode() + ")", null);
            }
            // A body that is a JSON array or plain text throws JSONException here, and that
            // exception is not wrapped.
            return new JSONObject(response.body());
        } catch (IOException | InterruptedException e) {
            // Connection failures, timeouts and interruption all become a MoPluginException that
            // keeps the original exception as its cause.
            throw new MoPluginException("The licence server could not be reached", e);
        }
    }
}
