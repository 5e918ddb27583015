/*
 * Saves the auto-deactivation form through the settings servlet, which starts the scheduled job,
 * and then waits for its effects on the directory: deactivations, warning mails and group
 * removals. Mails are looked for in System.err, which each test copies into a buffer while still
 * printing it. After each test the action is saved as none and System.err is restored. Other tests
 * cover scheduling at plug-in start, the settings page, admin-only access and the refresh interval
 * in milliseconds.
 */
package com.lanvirio.usermanagement;

import com.lanvirio.usermanagement.scheduler.UserDeactivateService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The auto-deactivation settings page and the scheduled job it starts. */
class DeactivationTest extends PluginTestSupport {
    /**
     * JUnit creates a new test instance for each test, so each test gets an empty buffer.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream standardError;

    @BeforeEach
    void licenceAndLog() {
        acceptLicence("PREMIUM");
        // The widest date range, from 1970-01-01 to today, so a filter stored by an earlier test
        // cannot narrow what this test sees.
        settings().setStart_date_lastLoginTime("1970-01-01");
        settings().setEnd_date_lastLoginTime(LocalDate.now().toString());
        standardError = System.err;
        // Output goes to the real stderr and into the buffer; autoflush makes each println reach
        // the buffer at once.
        System.setErr(new PrintStream(new TeeOutputStream(standardError, log), true));
    }

    @AfterEach
    void stopTheJob() throws Exception {
        // Saving the action none after each test, so a job started by one test does not act on the
        // next test's users.
        post("usermanagement/userdeactivate", form("autoDeactivateSubmitted", "true", "actionOnUser", "none"));
        // Restored after the post, so output printed while the job is stopped is still captured.
        System.setErr(standardError);
    }

    /** Saves the form as the settings page sends it, with the action that starts the job at once. */
    private static String save(String... fields) throws Exception {
        // The defaults come after the caller's fields, and a field given twice keeps its first
        // value: saving limitDays 45 stores 45, not 30.
        String defaults = form("autoDeactivateSubmitted", "true", "limitDays", "30", "limitDaysForNeverLoggedUsers", "10",
                "mailPeriod", "7", "refreshInterval", "daily");
        var response = post("usermanagement/userdeactivate", form(fields) + "&" + defaults);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private String mails() {
        // Everything printed to stderr since the test started, decoded as UTF-8.
        return log.toString(StandardCharsets.UTF_8);
    }

    @Test
    void theJobDeactivatesIdleAndNeverLoggedInUsersAndSparesAdminsAndExclusions() throws Exception {
        // With the defaults' 30-day limit and 10-day limit for users who never logged in, the
        // users set up with 40 and, among those never logged in, 20 are expected to go, while
        // those with 5 stay.
        addUser("idle-user", true, 40, 400);
        addUser("idle-recent", true, 5, 400);
        addUser("idle-admin", true, 40, 400, "crowd-administrators");
        addUser("idle-excluded", true, 40, 400);
        addUser("idle-kept", true, 40, 400, "idle-keep");
        addUser("idle-never-old", true, null, 20);
        addUser("idle-never-new", true, null, 5);
        save("actionOnUser", "autoDeactivateUser", "neverLoggedinUsers", "true",
                "excludeUsers", "idle-excluded", "excludeGroups", "idle-keep");
        // The job runs on its own thread, so the test waits for its outcome.
        await(() -> !isActive("idle-user") && !isActive("idle-never-old"));
        // Spared for a recent login, membership of the administrators group, exclusion by name,
        // exclusion by group and a short time without any login.
        for (String spared : new String[]{"idle-recent", "idle-admin", "idle-excluded", "idle-kept", "idle-never-new"}) {
            assertTrue(isActive(spared), spared);
        }
    }

    @Test
    void warningMailsGoToUsersWithinTheMailPeriodOfTheLimit() throws Exception {
        addUser("mail-soon", true, 25, 400);
        // With mail period 7 and limit 30, a user idle 25 days is within the last 7 days (30 − 7 =
        // 23 ≤ 25) and gets a mail, while one idle 10 days does not.
        addUser("mail-later", true, 10, 400);
        save("actionOnUser", "autoDeactivateUser", "mailNotification", "true", "mailsubject", "Going idle",
                "mailtext", "Hello $$username$$, last seen $$last-login-date$$, limit $$days$$ days");
        await(() -> mails().contains("mail-soon@example.com"));
        assertTrue(mails().contains("Hello mail-soon Name, last seen"));
        assertTrue(mails().contains("limit 30 days"));
        // A warning mail alone does not deactivate the user, since 25 days is below the limit.
        assertTrue(isActive("mail-soon"));
        // An absence cannot be waited for, so a fixed pause gives the job time to mail the user
        // who must not get one.
        Thread.sleep(500);
        assertFalse(mails().contains("mail-later@example.com"));
    }

    @Test
    void groupRemovalTakesTheListedGroupsAndThoseMatchingThePatternFromIdleUsers() throws Exception {
        addUser("groups-idle", true, 40, 400, "groups-listed", "groups-tmp-1", "groups-other");
        addUser("groups-recent", true, 2, 400, "groups-listed", "groups-tmp-1");
        save("actionOnUser", "removeGroupsFromUsers", "groupSearchKey", "groups-listed",
                "enableRegexForGroupsToRemove", "true", "regexPatternForExcludeGroups", "^GROUPS-TMP");
        await(() -> !isMember("groups-idle", "groups-listed") && !isMember("groups-idle", "groups-tmp-1"));
        // Groups neither listed nor matching are kept, and removing groups does not deactivate the
        // user.
        assertTrue(isMember("groups-idle", "groups-other"));
        assertTrue(isActive("groups-idle"));
        // A recent user keeps every group.
        assertTrue(isMember("groups-recent", "groups-listed") && isMember("groups-recent", "groups-tmp-1"));
    }

    @Test
    void atPlugInStartTheSavedActionIsScheduled() throws Exception {
        addUser("start-idle", true, 60, 400);
        settings().setActionOnUser("none");
        // With action none saved, start-up runs nothing, so after the pause the idle user is still
        // active.
        component(UserDeactivateService.class).onStart();
        Thread.sleep(300);
        assertTrue(isActive("start-idle"));
        settings().setActionOnUser("autoDeactivateUser");
        // Start-up reads the action stored directly in the settings, with no form post, and the
        // idle user is then deactivated.
        component(UserDeactivateService.class).onStart();
        await(() -> !isActive("start-idle"));
    }

    @Test
    void theSettingsPageShowsWhatWasSaved() throws Exception {
        // limitDays 45 comes before the default 30 in the form, so 45 is stored.
        save("actionOnUser", "none", "limitDays", "45", "mailsubject", "Idle account");
        assertEquals(45, settings().getNumberOfDays());
        String page = get("usermanagement/userdeactivate").body();
        // The page renders the stored values back into the form fields and the select box.
        assertTrue(page.contains("name=\"limitDays\" value=\"45\""));
        assertTrue(page.contains("value=\"Idle account\""));
        assertTrue(page.contains("<option value=\"none\" selected>"));
    }

    @Test
    void onlyAnAdminCanSaveOrSeeTheSettings() throws Exception {
        // No credentials are sent, so the servlet sees an anonymous user.
        var response = anonymous(HttpRequest.newBuilder(URI.create(url("/plugins/servlet/usermanagement/userdeactivate")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form("autoDeactivateSubmitted", "true", "actionOnUser", "none"))));
        // The anonymous user is sent to the login page, and the body gives away nothing about
        // admins.
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElseThrow().startsWith(url("/login")));
        assertFalse(response.body().contains("admin"));
    }

    @Test
    void theRefreshIntervalFollowsTheChosenPeriodOrTheCustomOne() {
        UserDeactivateService service = component(UserDeactivateService.class);
        settings().setRefreshInterval("twicedaily");
        // "twicedaily" gives 12 hours, 43,200,000 ms.
        assertEquals(12 * 3_600_000L, service.getRefreshIntervalInMillis());
        settings().setRefreshInterval("custom");
        settings().setCustomRefreshInterval(3);
        settings().setCustomRefreshIntervalUnit("days");
        // "custom" multiplies the count by the unit: 3 days gives 259,200,000 ms.
        assertEquals(3 * 86_400_000L, service.getRefreshIntervalInMillis());
        settings().setCustomRefreshIntervalUnit("minutes");
        // The same count with minutes gives 180,000 ms.
        assertEquals(3 * 60_000L, service.getRefreshIntervalInMillis());
    }
}
