/*
 * Checks the user list page by sending its filter form as GET parameters and seeing which of four
 * fixture users it renders. The users are created once for the class. list-recent is active,
 * logged in 2 days ago and in list-devs; list-old is active, logged in 40 days ago and in
 * list-ops. list-never is active, never logged in and in list-devs; list-off is inactive and
 * logged in 3 days ago. list() adds a wide last-login range and the hasFilteredGroups flag, and
 * shown() finds which fixtures appear.
 */
package com.lanvirio.usermanagement;

import java.net.http.HttpResponse;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The user list page (configure), and the filters it rests on. */
class UserListTest extends PluginTestSupport {

    @BeforeAll
    static void users() throws Exception {
        // Called here because the users must be created on the server before any test of the class
        // runs.
        startCrowd();
        addUser("list-recent", true, 2, 100, "list-devs");
        addUser("list-old", true, 40, 100, "list-ops");
        addUser("list-never", true, null, 100, "list-devs");
        addUser("list-off", false, 3, 100);
    }

    @BeforeEach
    void licence() {
        acceptLicence("PREMIUM");
        // Reset because sortingByLastLoginFollowsTheToggle turns sorting on in the shared
        // settings.
        settings().setSortByLastLogin(false);
    }

    /**
     * The page as its filter form sends it: both dates (the first value counts) and whether
     * groups are chosen.
     */
    private static HttpResponse<String> list(String... filters) throws Exception {
        // These dates are appended after the caller's filters. A test that passes its own dates
        // therefore sends them first, and its range is used. hasFilteredGroups is true when any
        // filter text contains groupSearchKey.
        String dates = form("start_date_lastLoginTime", "1970-01-01", "end_date_lastLoginTime", LocalDate.now().toString(),
                "hasFilteredGroups", String.valueOf(String.join(",", filters).contains("groupSearchKey")));
        HttpResponse<String> page = get("usermanagement/configure?" + form(filters) + "&" + dates);
        assertEquals(200, page.statusCode(), page.body());
        return page;
    }

    private static String shown(String page) {
        // Names come out in this array's order, not the page's: a page listing list-off before
        // list-recent still gives list-recent,list-off.
        StringBuilder users = new StringBuilder();
        for (String name : new String[]{"list-recent", "list-old", "list-never", "list-off"}) {
            if (page.contains("name=\"user\" value=\"" + name + "\"")) {
                users.append(users.length() == 0 ? "" : ",").append(name);
            }
        }
        return users.toString();
    }

    @Test
    void theListShowsTheMatchingUsersWithTheirGroupsAndLastLogin() throws Exception {
        String page = list("submitted", "true", "searchUser", "list-", "userFilter", "all").body();
        // Sorted, so the check does not depend on the page's order.
        assertEquals("list-never,list-off,list-old,list-recent", String.join(",", new java.util.TreeSet<>(java.util.List.of(shown(page).split(",")))));
        assertTrue(page.contains("list-devs"));
        assertTrue(page.contains("Never Logged In"));
        // The rows carry the id of directory 1 in their data-directory attribute.
        assertTrue(page.contains("data-directory=\"1\""));
    }

    @Test
    void activeAndInactiveFilters() throws Exception {
        assertEquals("list-off", shown(list("submitted", "true", "searchUser", "list-", "userFilter", "inactive").body()));
        assertFalse(shown(list("submitted", "true", "searchUser", "list-", "userFilter", "active").body()).contains("list-off"));
    }

    @Test
    void aDateRangeThatMatchesNobodyRendersAnEmptyListForEachFilter() throws Exception {
        for (String filter : new String[]{"all", "active", "inactive"}) {
            // list-never has no last login, so any date range drops it under every status filter,
            // and the page reports 0 users.
            String page = list("submitted", "true", "searchUser", "list-never", "userFilter", filter,
                    "start_date_lastLoginTime", "2020-01-01", "end_date_lastLoginTime", LocalDate.now().toString()).body();
            assertEquals("", shown(page), filter);
            assertTrue(page.contains("0 users"), filter);
        }
    }

    @Test
    void theLastLoginDateRangeKeepsTheUsersWhoLoggedInWithinIt() throws Exception {
        // Ten days back to today keeps list-recent (2 days) and list-off (3 days), but drops
        // list-old (40 days) and list-never.
        String page = list("submitted", "true", "searchUser", "list-", "userFilter", "all",
                "start_date_lastLoginTime", LocalDate.now().minusDays(10).toString(), "end_date_lastLoginTime", LocalDate.now().toString()).body();
        assertEquals("list-recent,list-off", shown(page).replace("list-off,list-recent", "list-recent,list-off"));
    }

    @Test
    void loggedInAndNeverLoggedInFilters() throws Exception {
        // neverLoggedInUser keeps only the fixture without lastAuthenticated.
        assertEquals("list-never", shown(list("submitted", "true", "searchUser", "list-", "loginBasedFilter", "neverLoggedInUser").body()));
        assertFalse(shown(list("submitted", "true", "searchUser", "list-", "loginBasedFilter", "loggedInUser").body()).contains("list-never"));
    }

    @Test
    void theGroupFilterKeepsTheGroupsMembers() throws Exception {
        // When the form is submitted, the group filter keeps list-ops' only member.
        String page = list("submitted", "true", "searchUser", "list-", "groupSearchKey", "list-ops").body();
        assertEquals("list-old", shown(page));
        // Without submitted, as a page link sends it, selectedGroups carries the chosen group,
        // whose members are list-recent and list-never.
        String pageLink = list("searchUser", "list-", "groupSearchKey", "list-devs", "selectedGroups", "list-devs").body();
        assertEquals("list-recent,list-never", shown(pageLink));
    }

    @Test
    void pagesHoldThePageSizeAndDoNotOverlap() throws Exception {
        // The second page starts where the first ends, so each page holds two of the four users
        // and no name may repeat.
        String first = shown(list("searchUser", "list-", "userPerPage", "2", "startIndex", "0", "endIndex", "2").body());
        String second = shown(list("searchUser", "list-", "userPerPage", "2", "startIndex", "2", "endIndex", "4").body());
        assertEquals(2, first.split(",").length, first);
        assertEquals(2, second.split(",").length, second);
        for (String user : second.split(",")) {
            assertFalse(first.contains(user), first + " / " + second);
        }
        // Start index 40 is past all four users, so the page is empty.
        assertEquals("", shown(list("searchUser", "list-", "userPerPage", "20", "startIndex", "40", "endIndex", "60").body()));
    }

    @Test
    void sortingByLastLoginFollowsTheToggle() throws Exception {
        // The ajax action stores the toggle in the settings, where the list reads it.
        assertEquals(200, get("usermanagement/ajax?action=changeSortLastLoginButton&selectedAction=true").statusCode());
        assertTrue(settings().getSortByLastLogin());
        String page = list("submitted", "true", "searchUser", "list-", "userFilter", "active").body();
        // Active users come newest login first: list-recent (2 days), then list-old (40 days), and
        // list-never, with no login, comes last.
        assertTrue(page.indexOf("<td>list-recent</td>") < page.indexOf("<td>list-old</td>"));
        assertTrue(page.indexOf("<td>list-old</td>") < page.indexOf("<td>list-never</td>"));
    }
}
