package com.atlassian.sal.api;

/** Stand-in for SAL's ApplicationProperties: the base URL the runner serves at. */
public class ApplicationProperties {
    private final String baseUrl;

    public ApplicationProperties(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
