package com.atlassian.crowd.exception;

/** Stand-in for the host's OperationFailedException, with only what the plug-in uses. */
public class OperationFailedException extends Exception {
    public OperationFailedException(String message) {
        super(message);
    }
}
