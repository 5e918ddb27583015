package com.atlassian.crowd.exception;

/** Stand-in for the host's DirectoryNotFoundException, with only what the plug-in uses. */
public class DirectoryNotFoundException extends Exception {
    public DirectoryNotFoundException(String message) {
        super(message);
    }
}
