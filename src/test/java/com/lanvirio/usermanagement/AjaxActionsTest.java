/*
 * Drives the ajax servlet's GET actions over HTTP against a running host, with a premium licence
 * accepted before each test, and checks both the replies and the directory afterwards. The ajax
 * helper fails the test on any status other than 200, so a test that expects an error or ignores
 * the reply calls get directly.
 */
package com.lanvirio.usermanagement;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The ajax servlet's GET actions. */
class AjaxActionsTest extends PluginTestSupport {

    @BeforeEach
    void licence() {
        // Set again before each test because one test clears the verified flag.
        acceptLicence("PREMIUM");
    }

    private static String ajax(String... parameters) throws Exception {
        HttpResponse<String> response = get("usermanagement/ajax?" + form(parameters));
        // The body is the assertion message, so a failure shows what the servlet answered.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    void groupsAreCreatedListedExportedAndDeleted() throws Exception {
        // Creation takes names separated by semicolons; the last name is the existing
        // administrators group, so it cannot be created.
        JSONObject created = new JSONObject(ajax("action", "bulkCreationGroup", "groupsToAdd", "ajax-one;ajax-two;crowd-administrators",
                "selectedDirectory", "Crowd Internal Directory"));
        assertEquals("ajax-one, ajax-two", created.getString("groupsCreated"));
        // The created names are joined by ", ", while each existing name gets a leading comma, so
        // one existing group gives ",crowd-administrators".
        assertEquals(",crowd-administrators", created.getString("groupsAlreadyExist"));
        // "*" lists all groups, each as a select entry whose id and text are both the group name.
        assertTrue(ajax("action", "fetchGroups", "search", "*").contains("{\"id\":\"ajax-one\",\"text\":\"ajax-one\"}"));
        // The export writes the group name in brackets and then the directory name.
        assertTrue(ajax("action", "exportGroupsCsv").contains("[ajax-two],Crowd Internal Directory"));

        // Deletion takes names separated by commas, unlike creation's semicolons.
        ajax("action", "BulkDeletionGroup", "groupsToDelete", "ajax-one,ajax-two", "selectedDirectory", "Crowd Internal Directory");
        assertThrows(Exception.class, () -> directory().findGroupByName(DIRECTORY, "ajax-one"));
        assertThrows(Exception.class, () -> directory().findGroupByName(DIRECTORY, "ajax-two"));
    }

    @Test
    void theAdministratorsGroupIsNeverDeleted() throws Exception {
        get("usermanagement/ajax?" + form("action", "BulkDeletionGroup", "groupsToDelete", "crowd-administrators",
                "selectedDirectory", "Crowd Internal Directory"));
        directory().findGroupByName(DIRECTORY, "crowd-administrators");
    }

    @Test
    void usersAreFoundByName() throws Exception {
        addUser("ajax-finder", true, 1, 1);
        // A partial name finds the user.
        assertTrue(ajax("action", "getUsers", "search", "ajax-fin").contains("\"id\":\"ajax-finder\""));
    }

    @Test
    void theGroupPatternIsTestedIgnoringCase() throws Exception {
        // The pattern is matched ignoring case and anchored at the start, so "^temp" finds
        // "Temporary-staff" but not "staff-temp".
        assertTrue(ajax("action", "regexTestingExcludeGroups", "regexp", "^temp", "groupName", "Temporary-staff").contains("PATTERN FOUND"));
        assertTrue(ajax("action", "regexTestingExcludeGroups", "regexp", "^temp", "groupName", "staff-temp").contains("PATTERN NOT FOUND"));
        assertTrue(ajax("action", "regexTestingExcludeGroups", "regexp", "^team\\d+$", "groupName", "team42").contains("PATTERN FOUND"));
    }

    @Test
    void checkEvalLicenseAnswersAnErrorWithoutAValidLicence() throws Exception {
        // With the licence from the setup the check passes; once the verified flag is cleared it
        // answers 400 with a fixed error text.
        assertEquals(200, get("usermanagement/ajax?action=CheckEvalLicense").statusCode());
        settings().setLicenseVerified(false);
        HttpResponse<String> response = get("usermanagement/ajax?action=CheckEvalLicense");
        assertEquals(400, response.statusCode());
        assertEquals("Error_User_eval_License", response.body());
    }
}
