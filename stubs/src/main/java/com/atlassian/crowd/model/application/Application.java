package com.atlassian.crowd.model.application;

import java.util.List;

/** Stand-in for a Crowd application and its directory mappings, in mapping order. */
public class Application {
    private final List<ApplicationDirectoryMapping> applicationDirectoryMappings;

    public Application(List<ApplicationDirectoryMapping> applicationDirectoryMappings) {
        this.applicationDirectoryMappings = applicationDirectoryMappings;
    }

    public List<ApplicationDirectoryMapping> getApplicationDirectoryMappings() {
        return applicationDirectoryMappings;
    }
}
