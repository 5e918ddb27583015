/*
 * Checks that every servlet URL of the plug-in is mapped, that an unlicensed admin is sent to the
 * licence page, and that both sample CSVs are served, using the shared server from
 * PluginTestSupport.
 */
package com.lanvirio.usermanagement;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Crowd stand-in loads the plug-in from its descriptor, and every servlet answers at its URL. */
class PluginStartTest extends PluginTestSupport {

    @Test
    void everyServletOfTheDescriptorAnswersAtItsUrl() throws Exception {
        // A status other than 404 is enough: a page may redirect or fail, but its URL must be
        // mapped. The ajax servlet is given an action because it is called with one.
        for (String path : new String[]{"usermanagement/configure", "usermanagement/importexport", "usermanagement/groupmanagement",
                "usermanagement/downloadcsv", "usermanagment/uploadcsv", "usermanagment/exportcsv", "usermanagement/ajax?action=getUsers",
                "usermanagement/userdeactivate", "usermanagement/troubleshooting", "usermanagement/account",
                "crowd-user-mologin/dologin", "crowd-user-molicense/doverify"}) {
            assertNotEquals(404, get(path).statusCode(), path);
        }
    }

    @Test
    void withoutALicenceThePagesSendTheAdminToTheLicencePage() throws Exception {
        // Removing the stored account makes the configure page redirect to the licence page.
        settings().removeCustomerAccount();
        HttpResponse<String> response = get("usermanagement/configure");
        assertEquals(302, response.statusCode());
        assertEquals(url("/plugins/servlet/crowd-user-molicense/doverify"), response.headers().firstValue("Location").orElseThrow());
    }

    @Test
    void theSampleCsvsAreServed() throws Exception {
        // csvtype=sample serves the users sample; adding groupcsv=true serves the groups sample
        // with its own header.
        HttpResponse<String> users = get("usermanagement/downloadcsv?csvtype=sample");
        assertEquals(200, users.statusCode());
        assertTrue(users.body().startsWith("Username,Email,FullName,Groups,Status,Directory"));
        assertTrue(get("usermanagement/downloadcsv?csvtype=sample&groupcsv=true").body().startsWith("Groups,Directory"));
    }
}
