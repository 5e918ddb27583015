package com.atlassian.scheduler;

/** Stand-in for atlassian-scheduler's JobRunnerResponse. */
public class JobRunnerResponse {
    private static final JobRunnerResponse SUCCESS = new JobRunnerResponse();

    public static JobRunnerResponse success() {
        return SUCCESS;
    }
}
