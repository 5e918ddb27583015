/*
 * Checks that the handler treats a refused or unreachable licence server as failure: fetching a
 * customer throws MoPluginException, and verifying a key returns false without marking the licence
 * verified. One LicenceServerStandIn serves the whole class. Its URL goes into the system property
 * usermanagement.licence.url before any test runs. The property's earlier value is put back when
 * the class finishes.
 */
package com.lanvirio.usermanagement.handlers;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.lanvirio.usermanagement.exceptions.MoPluginException;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;

import crowdstub.LicenceServerStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LicenceServerRefusalTest {
    private static LicenceServerStandIn licenceServer;
    /**
     * System.setProperty returns the value it replaces, so this holds the property as it was
     * before the class ran, or null if it was unset.
     */
    private static String previousUrl;

    /**
     * JUnit creates a new test instance for each test method, so every test starts with fresh
     * settings and a fresh handler and inherits no verified state from another test.
     */
    private final UserManagementPluginSettings settings = new UserManagementPluginSettings(new PluginSettingsFactory(),
            new ApplicationProperties("http://localhost/crowd"));
    private final UserManagementPluginHandler handler = new UserManagementPluginHandler(settings);

    @BeforeAll
    static void startLicenceServer() throws Exception {
        licenceServer = new LicenceServerStandIn();
        previousUrl = System.setProperty("usermanagement.licence.url", licenceServer.getUrl());
    }

    @AfterAll
    static void stopLicenceServer() {
        licenceServer.stop();
        if (previousUrl != null) {
            System.setProperty("usermanagement.licence.url", previousUrl);
        }
    }

    @Test
    void aRefusedCustomerLoginIsAMoPluginException() {
        assertThrows(MoPluginException.class, () -> handler.fetchCustomer("admin@example.com", "secret"));
    }

    @Test
    void aRefusedKeyIsFalseAndLeavesTheLicenceUnverified() {
        assertFalse(handler.verifyLicense(settings, "KEY-123"));
        assertFalse(settings.getLicenseVerified());
        // A null response is accepted here, and the check still reports the licence as not valid.
        assertFalse(settings.checkLicenseValidation(null));
    }

    @Test
    void anUnreachableServerIsARefusalToo() {
        System.setProperty("usermanagement.licence.url", "http://127.0.0.1:1");
        // The finally block puts the LicenceServerStandIn's URL back even when an assertion fails,
        // so the tests that run after this one still reach the running server whatever order JUnit
        // picks.
        try {
            assertThrows(MoPluginException.class, () -> handler.fetchCustomer("admin@example.com", "secret"));
            assertFalse(handler.verifyLicense(settings, "KEY-123"));
        } finally {
            System.setProperty("usermanagement.licence.url", licenceServer.getUrl());
        }
    }
}
