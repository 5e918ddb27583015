/*
 * Checks the troubleshooting, account, account-login and licence pages over HTTP, and reads the
 * licence state back through the settings component. Each test starts from an accepted PREMIUM
 * licence. location() asserts a 302 and returns its target, so a page that renders instead of
 * redirecting fails with its body as the message. The login and key tests expect the licence
 * server to refuse them.
 */
package com.lanvirio.usermanagement;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The troubleshooting page, and the vendor account and licence pages against the refusing licence server. */
class PagesTest extends PluginTestSupport {

    @BeforeEach
    void licence() {
        acceptLicence("PREMIUM");
    }

    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode(), response.body());
        return response.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void theTroubleshootingPageShowsTheSettings() throws Exception {
        HttpResponse<String> page = get("usermanagement/troubleshooting");
        assertEquals(200, page.statusCode());
        // The licence type set by acceptLicence appears in a table cell.
        assertTrue(page.body().contains("<td>PREMIUM</td>"));
    }

    @Test
    void theAccountPageShowsTheAccountAndReRegisteringForgetsIt() throws Exception {
        HttpResponse<String> page = get("usermanagement/account");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("admin@example.com"));
        // Re-registering redirects to the account login and clears both the registration and the
        // licence verification.
        assertEquals(url("/plugins/servlet/crowd-user-mologin/dologin"), location(post("usermanagement/account", form("reregister", "true"))));
        assertFalse(settings().isCustomerRegistered());
        assertFalse(settings().getLicenseVerified());
    }

    @Test
    void aRefusedAccountLoginShowsTheLoginPageAgain() throws Exception {
        // With no stored account, a refused login renders the form again, password field included,
        // and registers nothing.
        settings().removeCustomerAccount();
        HttpResponse<String> page = post("crowd-user-mologin/dologin", form("submitted", "true", "email", "someone@example.com", "password", "secret"));
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("name=\"password\""));
        assertFalse(settings().isCustomerRegistered());
    }

    @Test
    void aRefusedLicenceKeySendsTheAdminBackToTheAccountLogin() throws Exception {
        // Unverified, so the licence page shows its key form instead of redirecting.
        settings().setLicenseVerified(false);
        HttpResponse<String> page = get("crowd-user-molicense/doverify");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("name=\"key\""));
        assertEquals(url("/plugins/servlet/crowd-user-mologin/dologin"), location(post("crowd-user-molicense/doverify", form("submitted", "true", "key", "ABC-123"))));
        // After the refused key, validation with a null argument must fail.
        assertFalse(settings().checkLicenseValidation(null));
        // backToRegister also redirects to the account login and leaves no registered account.
        assertEquals(url("/plugins/servlet/crowd-user-mologin/dologin"), location(post("crowd-user-molicense/doverify", form("backToRegister", "true"))));
        assertFalse(settings().isCustomerRegistered());
    }
}
