package com.atlassian.scheduler.config;

import java.util.Date;

/** Stand-in for atlassian-scheduler's interval Schedule. No first-run time means at once. */
public record Schedule(long intervalInMillis, Date firstRunTime) {
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(intervalInMillis, firstRunTime);
    }
}
