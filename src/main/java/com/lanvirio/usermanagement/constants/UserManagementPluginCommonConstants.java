package com.lanvirio.usermanagement.constants;

public class UserManagementPluginCommonConstants {
    public static final Integer MO_NUMBER_OF_USER_PER_PAGE = 20;
    public static final Integer MO_NUMBER_OF_FREEMIUM_TRIALS = 3;
    // The vendor's licence server; the system property usermanagement.licence.url overrides it.
    public static final String LICENSE_SERVER_BASE_URL = "https://licence.vendor.example";
}
