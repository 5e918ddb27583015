package com.atlassian.sal.api.auth;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserRole;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Stand-in for SAL's LoginUriProvider: the runner's login page, which returns to os_destination. */
public class LoginUriProvider {
    private final ApplicationProperties applicationProperties;

    public LoginUriProvider(ApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public URI getLoginUri(URI returnUri) {
        return URI.create(applicationProperties.getBaseUrl() + "/login?os_destination="
                + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8));
    }

    public URI getLoginUriForRole(URI returnUri, UserRole role) {
        // Ignores the role; SAL's provider gives a login page for that role.
        return getLoginUri(returnUri);
    }
}
