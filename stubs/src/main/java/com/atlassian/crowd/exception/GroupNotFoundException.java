package com.atlassian.crowd.exception;

/** Stand-in for the host's GroupNotFoundException, with only what the plug-in uses. */
public class GroupNotFoundException extends Exception {
    public GroupNotFoundException(String message) {
        super(message);
    }
}
