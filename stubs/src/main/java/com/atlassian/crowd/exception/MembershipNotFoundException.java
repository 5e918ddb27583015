package com.atlassian.crowd.exception;

/** Stand-in for the host's MembershipNotFoundException, with only what the plug-in uses. */
public class MembershipNotFoundException extends Exception {
    public MembershipNotFoundException(String message) {
        super(message);
    }
}
