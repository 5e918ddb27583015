/*
 * Checks the plug-in's login filter by authenticating through Crowd's REST API, then reading
 * activity and direct group membership back from directory 1. Before each test, the setup accepts
 * the premium licence and creates the groups returning and regulars. It then posts the
 * deactivation form to turn on reactivation, with returning added to reactivated users and
 * regulars to active ones. Some tests post the form again to change these options before logging
 * in.
 */
package com.lanvirio.usermanagement;

import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** At a Crowd REST login, the plug-in's filter reactivates inactive users and adds groups. */
class LoginFilterTest extends PluginTestSupport {

    @BeforeEach
    void saveReactivation() throws Exception {
        acceptLicence("PREMIUM");
        addGroup("returning");
        addGroup("regulars");
        // autoActivateSubmited marks the form as sent; each following pair turns an option on or
        // names the groups that option adds.
        assertEquals(200, post("usermanagement/userdeactivate", form("autoActivateSubmited", "true", "reActivateUser", "true",
                "addGroupsToReactiveUser", "true", "AddGroups", "returning", "addGroupsToActiveUser", "true",
                "groupsAssignToActiveUsers", "regulars")).statusCode());
    }

    /**
     * Posts the password as XML to the authentication resource, with the username in the query,
     * and returns only the status code.
     */
    private static int authenticate(String name, String password) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url("/rest/usermanagement/1/authentication?username=" + name)))
                .header("Content-Type", "application/xml")
                .POST(HttpRequest.BodyPublishers.ofString("<password><value>" + password + "</value></password>"))).statusCode();
    }

    @Test
    void anInactiveUserWithTheRightPasswordIsReactivatedAndGetsTheSavedGroups() throws Exception {
        // Inactive, last login 200 days ago, created 300 days ago; addUser gave it the password
        // pw-filter-back.
        addUser("filter-back", false, 200, 300);
        assertEquals(200, authenticate("filter-back", "pw-filter-back"));
        assertTrue(isActive("filter-back"));
        assertTrue(isMember("filter-back", "returning"));
    }

    @Test
    void aWrongPasswordLeavesTheUserInactiveWithoutGroups() throws Exception {
        addUser("filter-wrong", false, 200, 300);
        assertEquals(401, authenticate("filter-wrong", "not-it"));
        assertFalse(isActive("filter-wrong"));
        assertFalse(isMember("filter-wrong", "returning"));
    }

    @Test
    void anActiveUserLoggingInBySessionGetsTheGroupsForActiveUsers() throws Exception {
        // Re-saves the options without reactivation, listing filter-gone, a group never created,
        // before regulars; regulars must still be added.
        post("usermanagement/userdeactivate", form("autoActivateSubmited", "true", "addGroupsToActiveUser", "true",
                "groupsAssignToActiveUsers", "filter-gone,regulars"));
        addUser("filter-active", true, 1, 300);
        // Logs in through the session resource with JSON instead of the authentication resource.
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(url("/rest/usermanagement/1/session")))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"filter-active\",\"password\":\"pw-filter-active\"}"))).statusCode());
        assertTrue(isMember("filter-active", "regulars"));
        // returning is only for reactivated users, so an active user must not get it.
        assertFalse(isMember("filter-active", "returning"));
    }

    @Test
    void withReactivationOffAnInactiveUserStaysLockedOut() throws Exception {
        // Posts only the submitted marker, with no option fields, which leaves reactivation off.
        post("usermanagement/userdeactivate", form("autoActivateSubmited", "true"));
        addUser("filter-off", false, 200, 300);
        assertEquals(401, authenticate("filter-off", "pw-filter-off"));
        assertFalse(isActive("filter-off"));
    }
}
