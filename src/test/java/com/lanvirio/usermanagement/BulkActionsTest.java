/*
 * Posts bulk user actions to the ajax servlet as form data, with the selected users sent as a JSON
 * array of name and directory pairs. Each test checks the per-user result strings, which read
 * name;Success or Failure;message, and then the directory itself. Administrators, a trial licence
 * at its cap and a missing licence must each leave the users unchanged.
 */
package com.lanvirio.usermanagement;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Bulk actions on the selected users, posted to the ajax servlet as the user list page does. */
class BulkActionsTest extends PluginTestSupport {

    @BeforeEach
    void licence() {
        // Premium by default, so only the trial test meets the per-action cap.
        acceptLicence("PREMIUM");
    }

    private static JSONArray act(String action, String users, String... parameters) throws Exception {
        // The action and the users come first, and any extra parameters follow after "&".
        HttpResponse<String> response = post("usermanagement/ajax", form("action", action, "userNames", users) + "&" + form(parameters));
        assertEquals(200, response.statusCode(), response.body());
        // A non-200 reply fails the test first; resultList holds one result string for each
        // selected user.
        return new JSONObject(response.body()).getJSONArray("resultList");
    }

    private static String selected(String... names) {
        JSONArray users = new JSONArray();
        for (String name : names) {
            // E.g. selected("a") gives [["a", DIRECTORY]].
            users.put(new JSONArray().put(name).put(DIRECTORY));
        }
        return users.toString();
    }

    @Test
    void deactivateActivateRegroupAndDeleteTheSelectedUsers() throws Exception {
        addUser("bulk-a", true, 1, 10, "bulk-old");
        addUser("bulk-b", true, 1, 10, "bulk-old");
        addGroup("bulk-new");
        // Both users are deactivated in one request.
        act("deactivate", selected("bulk-a", "bulk-b"));
        assertFalse(isActive("bulk-a") || isActive("bulk-b"));
        assertEquals("bulk-a;Success;Activate Successfully", act("activate", selected("bulk-a")).getString(0));
        assertTrue(isActive("bulk-a"));
        act("AddGroupsInUser", selected("bulk-a"), "groupsToAdd", "bulk-new");
        act("RemoveGroupsFromUser", selected("bulk-a"), "groupsToRemove", "bulk-old");
        assertTrue(isMember("bulk-a", "bulk-new"));
        assertFalse(isMember("bulk-a", "bulk-old"));
        // The combined action activates the user and adds the group in one request.
        act("userAndGroupAction", selected("bulk-b"), "userAction", "activate", "groupAction", "Add Groups to the User", "selectedGroup", "bulk-new");
        assertTrue(isActive("bulk-b") && isMember("bulk-b", "bulk-new"));
        act("delete", selected("bulk-b"));
        // The lookup throws once the user is deleted.
        assertThrows(Exception.class, () -> directory().findUserByName(DIRECTORY, "bulk-b"));
    }

    @Test
    void administratorsAreRefused() throws Exception {
        // Deactivation, deletion and group removal are each refused for the admin user with the
        // same message, and the checks below show nothing changed.
        assertEquals("admin;Failure;User is Admin", act("deactivate", selected("admin")).getString(0));
        assertEquals("admin;Failure;User is Admin", act("delete", selected("admin")).getString(0));
        assertEquals("admin;Failure;User is Admin", act("RemoveGroupsFromUser", selected("admin"), "groupsToRemove", "crowd-administrators").getString(0));
        assertTrue(isActive("admin"));
        assertTrue(isMember("admin", "crowd-administrators"));
    }

    @Test
    void aTrialLicenceCapsEachActionAtFifty() throws Exception {
        // Replaces the premium licence from the setup.
        acceptLicence("TRIAL");
        addUser("bulk-trial", true, 1, 10);
        settings().setUserDeactivatedCount(50);
        // At a count of 50 the next deactivation is refused and the user stays active.
        assertEquals("bulk-trial;Failure;Trial limit exceeded for deactivations", act("deactivate", selected("bulk-trial")).getString(0));
        assertTrue(isActive("bulk-trial"));
        settings().setUserDeactivatedCount(49);
        act("deactivate", selected("bulk-trial"));
        assertFalse(isActive("bulk-trial"));
        // From 49 the deactivation succeeds and the counter rises by one, to 50.
        assertEquals(50, settings().getUserDeactivatedCount());
    }

    @Test
    void withoutALicenceNothingIsDone() throws Exception {
        settings().setLicenseVerified(false);
        addUser("bulk-nolicence", true, 1, 10);
        // Without a verified licence the whole request answers 400, and the user stays active.
        assertEquals(400, post("usermanagement/ajax", form("action", "deactivate", "userNames", selected("bulk-nolicence"))).statusCode());
        assertTrue(isActive("bulk-nolicence"));
    }
}
