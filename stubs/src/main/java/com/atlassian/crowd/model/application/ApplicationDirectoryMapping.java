package com.atlassian.crowd.model.application;

import com.atlassian.crowd.embedded.api.Directory;

/** Stand-in for Crowd's ApplicationDirectoryMapping: one directory mapped to an application. */
public class ApplicationDirectoryMapping {
    private final Directory directory;

    public ApplicationDirectoryMapping(Directory directory) {
        this.directory = directory;
    }

    public Directory getDirectory() {
        return directory;
    }
}
