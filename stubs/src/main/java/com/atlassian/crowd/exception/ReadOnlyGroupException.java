package com.atlassian.crowd.exception;

/** Stand-in for the host's ReadOnlyGroupException, with only what the plug-in uses. */
public class ReadOnlyGroupException extends Exception {
    public ReadOnlyGroupException(String message) {
        super(message);
    }
}
