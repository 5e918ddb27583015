/*
 * Drives the plug-in's CSV import and export servlets over HTTP as admin, then checks the results
 * directly in directory 1 through the DirectoryManager from PluginTestSupport. Each test first
 * accepts a PREMIUM licence. Uploads go through upload(), which builds the same multipart body as
 * the page's form. found() turns lookups that throw into false. Imports that finish on other
 * threads are polled with await, while the first import test checks users and groups right after
 * the redirect.
 */
package com.lanvirio.usermanagement;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The import/export page, CSV import of users and groups, and CSV export of users. */
class ImportExportTest extends PluginTestSupport {

    /**
     * Runs before each test so the TRIAL licence set by the trial test does not carry into later
     * tests, since all tests share one settings component.
     */
    @BeforeEach
    void licence() {
        acceptLicence("PREMIUM");
    }

    /** Posts the file as the page's upload form does. */
    private static HttpResponse<String> upload(String csv, boolean groups) throws Exception {
        // The body has two parts, groupsCsvUpload holding true or false and csvFile holding the
        // CSV text. Each part is separated by CRLF as multipart requires, and the body is closed
        // by the boundary followed by two dashes.
        String boundary = "----csv-boundary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"groupsCsvUpload\"\r\n\r\n" + groups + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"csvFile\"; filename=\"import.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n";
        // send adds the admin Basic login; redirects are not followed, so callers get the 302 and
        // its Location.
        return send(HttpRequest.newBuilder(URI.create(url("/plugins/servlet/usermanagment/uploadcsv")))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void thePageOffersTheUploadAndExportUrlsAndServesAsGroupManagementToo() throws Exception {
        // Both page URLs must render the upload and export forms for admin, and must redirect an
        // anonymous GET to the login page.
        for (String page : new String[]{"usermanagement/importexport", "usermanagement/groupmanagement"}) {
            HttpResponse<String> response = get(page);
            assertEquals(200, response.statusCode(), page);
            assertTrue(response.body().contains("action=\"" + url("/plugins/servlet/usermanagment/uploadcsv") + "\""), page);
            assertTrue(response.body().contains("action=\"" + url("/plugins/servlet/usermanagment/exportcsv") + "\""), page);
            HttpResponse<String> anonymous = anonymous(HttpRequest.newBuilder(URI.create(url("/plugins/servlet/" + page))));
            assertTrue(anonymous.headers().firstValue("Location").orElseThrow().startsWith(url("/login")), page);
        }
    }

    @Test
    void importCreatesUsersWithTheirStatusAndGroupsAndUpdatesExistingOnes() throws Exception {
        // csv-known starts active, logged in a day ago and in csv-stale, so the import must
        // deactivate it, replace its groups and change its email.
        addUser("csv-known", true, 1, 10, "csv-stale");
        // The bracketed list with two groups is quoted because it contains a comma; unquoted, the
        // row would split into seven fields instead of six.
        HttpResponse<String> response = upload("Username,Email,FullName,Groups,Status,Directory\n"
                + "csv-new,new@example.com,New One,\"[csv-a, csv-b]\",Inactive,Crowd Internal Directory\n"
                + "csv-known,known@example.com,Known Again,[csv-a],Inactive,Crowd Internal Directory\n", false);
        assertEquals(302, response.statusCode());
        assertEquals(url("/plugins/servlet/usermanagement/importexport"), response.headers().firstValue("Location").orElseThrow());
        // There is no await here: the upload must not answer until these memberships exist.
        assertTrue(isMember("csv-new", "csv-b") && isMember("csv-known", "csv-a"), "imported by the time the upload answers");
        assertFalse(isActive("csv-new"));
        assertEquals("New One", directory().findUserByName(DIRECTORY, "csv-new").getDisplayName());
        assertFalse(isActive("csv-known"));
        // Groups missing from the row are removed, so csv-known loses csv-stale.
        assertFalse(isMember("csv-known", "csv-stale"));
        assertEquals("known@example.com", directory().findUserByName(DIRECTORY, "csv-known").getEmailAddress());
        // Status Active reactivates the user that the first import deactivated, and the email is
        // overwritten again.
        upload("Username,Email,FullName,Status\ncsv-known,again@example.com,Known Again,Active\n", false);
        assertTrue(isActive("csv-known"), "without a directory column the user is found in the first directory");
        assertEquals("again@example.com", directory().findUserByName(DIRECTORY, "csv-known").getEmailAddress());
    }

    @Test
    void rowsWithoutAUsernameOrCutShortAreSkippedAndTheRestAreImported() throws Exception {
        // The CSV has three data rows: one with an empty username, one with only a username and
        // fewer fields than the header, and one valid row. Only the last row is expected in the
        // directory.
        upload("Username,Email,FullName\n,blank@example.com,Blank\ncsv-short\ncsv-after,after@example.com,After\n", false);
        // Waits for the valid row, which comes after both bad rows, so skipping them must not stop
        // the import.
        await(() -> found(() -> directory().findUserByName(DIRECTORY, "csv-after")));
        // An empty name must not resolve to a user, so the lookup is expected to throw.
        assertThrows(Exception.class, () -> directory().findUserByName(DIRECTORY, ""));
        assertFalse(found(() -> directory().findUserByName(DIRECTORY, "csv-short")));
        // The skipped rows leave the stored upload status at error even though the last row was
        // imported.
        assertEquals("error", settings().getCsvUploadStatus());
    }

    @Test
    void aTrialImportStopsAtTenUsersAndTheNextImportStartsAfresh() throws Exception {
        // Overrides the PREMIUM licence from licence() for this test only.
        acceptLicence("TRIAL");
        StringBuilder csv = new StringBuilder("Username,Email,FullName,Groups,Status,Directory\n");
        // Twelve rows, all in csv-trial, which is two more than the ten the test expects under
        // TRIAL.
        for (int i = 1; i <= 12; i++) {
            csv.append("csv-trial-").append(i).append(",trial").append(i).append("@example.com,Trial,[csv-trial],Active,Crowd Internal Directory\n");
        }
        upload(csv.toString(), false);
        // Waits until ten users exist and the tenth has its group, that is, until the import has
        // reached the limit.
        await(() -> trialUsers() == 10 && isMember("csv-trial-10", "csv-trial"));
        // Gives a still-running import half a second, so the count below would catch an eleventh
        // user.
        Thread.sleep(500);
        assertEquals(10, trialUsers());
        assertTrue(isMember("csv-trial-1", "csv-trial"));
        acceptLicence("PREMIUM");
        // The same CSV under PREMIUM: the ten existing rows are updated and the last two are
        // created, giving twelve.
        upload(csv.toString(), false);
        await(() -> trialUsers() == 12 && isMember("csv-trial-12", "csv-trial"));
    }

    /**
     * Counts which of csv-trial-1 to csv-trial-12 can be looked up without an exception, for
     * example 10 after the trial import.
     */
    private static long trialUsers() {
        return IntStream.rangeClosed(1, 12).filter(i -> found(() -> directory().findUserByName(DIRECTORY, "csv-trial-" + i))).count();
    }

    @Test
    void aGroupsCsvCreatesTheGroupsAndRedirectsToGroupManagement() throws Exception {
        // Passing true makes this a groups import, which redirects to group management. The second
        // row's Directory field is empty, yet both groups are expected in directory 1.
        HttpResponse<String> response = upload("Groups,Directory\n[csv-group-1],Crowd Internal Directory\n[csv-group-2],\n", true);
        assertEquals(url("/plugins/servlet/usermanagement/groupmanagement"), response.headers().firstValue("Location").orElseThrow());
        await(() -> found(() -> directory().findGroupByName(DIRECTORY, "csv-group-1"))
                && found(() -> directory().findGroupByName(DIRECTORY, "csv-group-2")));
    }

    @Test
    void exportWritesTheChosenColumnsOfAllUsers() throws Exception {
        // Inactive, never logged in, created ten days ago and a member of csv-exported.
        addUser("csv-export", false, null, 10, "csv-exported");
        // Without parameters every column is written in the header order checked next, and a user
        // without lastAuthenticated gets Never Logged In.
        String all = get("usermanagment/exportcsv").body();
        assertTrue(all.startsWith("Username,Email,FullName,Groups,Status,Directory,LastLoginDate"));
        assertTrue(all.contains("csv-export,csv-export@example.com,csv-export Name,[csv-exported],Inactive,Crowd Internal Directory,Never Logged In"));
        // With name and Status chosen, only those columns appear, and Status is written as the
        // boolean false rather than Inactive.
        String chosen = get("usermanagment/exportcsv?name=true&Status=true").body();
        assertTrue(chosen.contains("csv-export,false"));
        assertFalse(chosen.contains("csv-export@example.com"));
    }

    @Test
    void exportFromTheUserListKeepsItsFilters() throws Exception {
        // Both users match the keyword csv-filter; only csv-filter-off is inactive.
        addUser("csv-filter-on", true, 1, 10);
        addUser("csv-filter-off", false, 1, 10);
        // Stores a last-login range from 1970 to today, which covers both users' logins a day ago.
        settings().setStart_date_lastLoginTime("1970-01-01");
        settings().setEnd_date_lastLoginTime(LocalDate.now().toString());
        // Sent with the configure page as Referer, the way the user list's export button sends it,
        // with keyword and status filter in the query.
        HttpResponse<String> export = send(HttpRequest.newBuilder(URI.create(url("/plugins/servlet/usermanagment/exportcsv?"
                + form("usernameSearchKeyword", "csv-filter", "userSearchFilter", "inactive", "name", "true"))))
                .header("Referer", url("/plugins/servlet/usermanagement/configure")));
        assertTrue(export.body().contains("csv-filter-off"));
        assertFalse(export.body().contains("csv-filter-on"));
        // The expected body is the header followed by one name per line with CRLF. The loop adds
        // day 10 first, and day 10 is the most recent login, so the order is newest first.
        StringBuilder newestFirst = new StringBuilder("Username");
        for (int day = 10; day < 30; day++) {
            addUser("csv-sorted-" + day, true, day, 40);
            newestFirst.append("\r\ncsv-sorted-").append(day);
        }
        HttpResponse<String> sorted = send(HttpRequest.newBuilder(URI.create(url("/plugins/servlet/usermanagment/exportcsv?"
                + form("usernameSearchKeyword", "csv-sorted", "userSearchFilter", "active", "sortByLastLogin", "true", "name", "true"))))
                .header("Referer", url("/plugins/servlet/usermanagement/configure")));
        // Removing six commas in a row strips the empty fields that follow each name, including
        // the header's, so only the names and their order are compared.
        assertEquals(newestFirst.append("\r\n").toString(), sorted.body().replace(",,,,,,", ""));
    }

    /** Whether the lookup finds what it looks for. */
    private static boolean found(Callable<?> lookup) {
        // Any exception counts as not found, including the directory's exception for a missing
        // user or group.
        try {
            lookup.call();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
