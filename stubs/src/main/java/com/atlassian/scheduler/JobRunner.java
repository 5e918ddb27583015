package com.atlassian.scheduler;

/** Stand-in for atlassian-scheduler's JobRunner. */
public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
