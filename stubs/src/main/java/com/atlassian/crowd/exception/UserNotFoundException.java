package com.atlassian.crowd.exception;

/** Stand-in for the host's UserNotFoundException, with only what the plug-in uses. */
public class UserNotFoundException extends Exception {
    public UserNotFoundException(String message) {
        super(message);
    }
}
