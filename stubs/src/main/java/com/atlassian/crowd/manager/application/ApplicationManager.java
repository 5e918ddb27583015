package com.atlassian.crowd.manager.application;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationDirectoryMapping;

import java.util.stream.Collectors;

/** Stand-in for Crowd's ApplicationManager: the application "crowd", mapped to every directory. */
public class ApplicationManager {
    private final DirectoryManager directoryManager;

    public ApplicationManager(DirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    /**
     * Only "crowd" resolves here; Crowd's manager finds any stored application, throwing
     * ApplicationNotFoundException otherwise.
     */
    public Application findByName(String name) {
        if (!"crowd".equals(name)) {
            throw new IllegalArgumentException("No application named " + name);
        }
        return new Application(directoryManager.findAllDirectories().stream()
                .map(ApplicationDirectoryMapping::new).collect(Collectors.toList()));
    }
}
