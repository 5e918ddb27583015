/*
 * Checks checkLicenseValidation against the state an accepted key leaves. A verified key expiring
 * today or later passes and leaves the response untouched. With no verified key, after expiry, or
 * after the customer account is removed, the check returns false. Where a failing test records the
 * response, that response gets a 302 status and a Location header for the licence page under the
 * base URL. The HttpServletResponse is a dynamic proxy that records each call rather than acting
 * on it, so a test can compare the exact calls made.
 */
package com.lanvirio.usermanagement.settings;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenceCheckTest {
    private final UserManagementPluginSettings settings = new UserManagementPluginSettings(new PluginSettingsFactory(),
            new ApplicationProperties("http://localhost:8095/crowd"));
    /**
     * Keyed by method name, holding the arguments of that method's most recent call, so a repeated
     * call to the same method replaces the earlier entry.
     */
    private final Map<String, List<Object>> calls = new LinkedHashMap<>();
    /**
     * Every call returns null, which suits the void setters used here; under
     * java.lang.reflect.Proxy, a method returning a primitive would throw NullPointerException
     * instead.
     */
    private final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                calls.put(method.getName(), List.of(args));
                return null;
            });

    /** The state that an accepted key leaves, set with the setters verifyLicense uses. */
    private void acceptKey(LocalDate expiry) {
        settings.setLicenseType("PREMIUM");
        settings.setLicenseExpireDate(expiry.toString());
        settings.setLicenseVerified(true);
    }

    @Test
    void withoutAVerifiedKeyTheResponseIsPointedAtTheLicencePageUncommitted() {
        assertFalse(settings.checkLicenseValidation(response));
        // Exactly two calls are expected, setStatus(302) and the Location header, and no
        // sendRedirect, so the redirect is set up without committing the response. Map equality
        // ignores entry order, so the order of the two calls is not checked.
        assertEquals(Map.of("setStatus", List.of(302),
                "setHeader", List.of("Location", "http://localhost:8095/crowd/plugins/servlet/crowd-user-molicense/doverify")), calls);
        assertFalse(settings.checkLicenseValidation(null));
    }

    @Test
    void anExpiredKeyFails() {
        // Yesterday has already passed, so the expiry check fails even though the key is verified.
        acceptKey(LocalDate.now().minusDays(1));
        assertFalse(settings.checkLicenseValidation(response));
        assertEquals(List.of(302), calls.get("setStatus"));
    }

    @Test
    void aVerifiedKeyBeforeItsExpiryPassesAndLeavesTheResponseAlone() {
        // An expiry date of today still passes, so a key stays valid through its whole last day.
        acceptKey(LocalDate.now());
        assertTrue(settings.checkLicenseValidation(response));
        assertTrue(calls.isEmpty());
    }

    @Test
    void removingTheCustomerAccountRevokesTheLicence() {
        // An expiry a year away cannot cause a failure, so only removing the account can make the
        // later check fail.
        acceptKey(LocalDate.now().plusYears(1));
        settings.setCustomerId("7");
        settings.removeCustomerAccount();
        assertFalse(settings.isCustomerRegistered());
        assertFalse(settings.checkLicenseValidation(null));
    }
}
