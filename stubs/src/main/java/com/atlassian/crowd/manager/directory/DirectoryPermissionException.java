package com.atlassian.crowd.manager.directory;

/** Stand-in for the host's DirectoryPermissionException, with only what the plug-in uses. */
public class DirectoryPermissionException extends Exception {
    public DirectoryPermissionException(String message) {
        super(message);
    }
}
