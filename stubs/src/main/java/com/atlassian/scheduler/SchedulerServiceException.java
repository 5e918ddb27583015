package com.atlassian.scheduler;

/** Stand-in for the host's SchedulerServiceException, with only what the plug-in uses. */
public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }
}
