/*
 * Starts one Crowd server with the plug-in for the whole test run and gives the test classes
 * helpers around it. The helpers give direct access to its DirectoryManager and plug-in settings,
 * send HTTP calls as admin, set up licences, and create users and groups in directory 1. The
 * server is held in a static field, so every test class shares it and its data, and tests use
 * distinct names instead of cleaning up. All requests go through one HttpClient that never follows
 * redirects.
 */
package com.lanvirio.usermanagement;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;

import crowdstub.CrowdRunner;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the Crowd stand-in with the plug-in once for all tests, and talks to it over HTTP as admin. */
public abstract class PluginTestSupport {
    /**
     * The internal directory's id, used for every user and group the tests create and look up.
     */
    protected static final long DIRECTORY = 1L;
    /**
     * Redirects are never followed, so tests see each 302 and its Location header.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private static CrowdRunner runner;

    /**
     * Each test class triggers this; synchronized and the null check make the server start only
     * once per JVM.
     */
    @BeforeAll
    static synchronized void startCrowd() throws Exception {
        if (runner == null) {
            runner = new CrowdRunner(0);
        }
    }

    /**
     * runner must already be set by startCrowd, otherwise this throws NullPointerException.
     */
    protected static <T> T component(Class<T> type) {
        return runner.getComponent(type);
    }

    protected static DirectoryManager directory() {
        return component(DirectoryManager.class);
    }

    protected static UserManagementPluginSettings settings() {
        return component(UserManagementPluginSettings.class);
    }

    /**
     * Callers pass paths that start with a slash, appended directly to the base URL.
     */
    protected static String url(String path) {
        return runner.getBaseUrl() + path;
    }

    protected static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // Every call through send carries the admin:admin Basic login, turned into UTF-8 bytes and
        // then into Base64.
        String credentials = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        return anonymous(request.header("Authorization", "Basic " + credentials));
    }

    /** A request as it is built, so without a login unless it carries one. */
    protected static HttpResponse<String> anonymous(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A GET of a plug-in servlet, path and query under /plugins/servlet/. */
    protected static HttpResponse<String> get(String servletPath) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url("/plugins/servlet/" + servletPath))));
    }

    /**
     * The form string from form() is sent as a URL-encoded body.
     */
    protected static HttpResponse<String> post(String servletPath, String form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url("/plugins/servlet/" + servletPath)))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    /** Names and values, URL-encoded as a form or query. */
    protected static String form(String... namesAndValues) {
        // Arguments are read in pairs, so their count must be even; an odd count throws
        // ArrayIndexOutOfBoundsException. For example, form("a b","1","c","&") gives a+b=1&c=%26.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    /**
     * The state that an accepted account login and licence key leave, set with the setters that
     * the login page and verifyLicense use.
     */
    protected static void acceptLicence(String licenseType) {
        // Writes into the shared settings, so this licence stays until a later call changes it;
        // the expiry date is a year from today.
        settings().setCustomerId("1");
        settings().setCustomerEmail("admin@example.com");
        settings().setLicenseType(licenseType);
        settings().setLicenseExpireDate(LocalDate.now().plusYears(1).toString());
        settings().setLicenseVerified(true);
    }

    /** A user of the internal directory, its last login and creation that many days ago (null: never logged in). */
    protected static void addUser(String name, boolean active, Integer lastLoginDaysAgo, int createdDaysAgo, String... groups) throws Exception {
        // The password is pw- plus the name, which the login tests use; the display name and email
        // are also built from the name.
        UserTemplate user = new UserTemplate(name, DIRECTORY);
        user.setActive(active);
        user.setDisplayName(name + " Name");
        user.setEmailAddress(name + "@example.com");
        directory().addUser(DIRECTORY, user, new PasswordCredential("pw-" + name));
        // The creation time is stored as the passwordLastChanged attribute, in epoch milliseconds.
        directory().storeUserAttributes(DIRECTORY, name, Map.of("passwordLastChanged", String.valueOf(daysAgo(createdDaysAgo))));
        // Without a lastAuthenticated attribute, the user counts as never logged in.
        if (lastLoginDaysAgo != null) {
            directory().storeUserAttributes(DIRECTORY, name, Map.of("lastAuthenticated", String.valueOf(daysAgo(lastLoginDaysAgo))));
        }
        for (String group : groups) {
            // Creates each missing group first, so a group shared by several users is created
            // once.
            addGroup(group);
            directory().addUserToGroup(DIRECTORY, name, group);
        }
    }

    protected static void addGroup(String group) throws Exception {
        // A lookup that throws means the group is missing, and only then is it added.
        try {
            directory().findGroupByName(DIRECTORY, group);
        } catch (Exception e) {
            directory().addGroup(DIRECTORY, new GroupTemplate(group, DIRECTORY));
        }
    }

    protected static long daysAgo(int days) {
        // An extra hour is taken off, so daysAgo(1) is 25 hours before now.
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(1);
    }

    protected static boolean isActive(String name) {
        try {
            return directory().findUserByName(DIRECTORY, name).isActive();
        } catch (Exception e) {
            // Checked exceptions are wrapped so these helpers can be used inside await's
            // BooleanSupplier.
            throw new IllegalStateException(e);
        }
    }

    protected static boolean isMember(String name, String group) {
        try {
            return directory().isUserDirectGroupMember(DIRECTORY, name, group);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ten seconds for work that the plug-in does on other threads. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls 100 times, 100 ms apart, and checks the condition once more at the end, so a
        // success on the last poll still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "the condition was not met in time");
    }
}
