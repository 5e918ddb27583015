package com.atlassian.crowd.exception;

/** Stand-in for the host's OperationNotPermittedException, with only what the plug-in uses. */
public class OperationNotPermittedException extends Exception {
    public OperationNotPermittedException(String message) {
        super(message);
    }
}
