package com.atlassian.scheduler;

/** Stand-in for atlassian-scheduler's JobRunnerRequest: the plug-in reads nothing from it. */
public interface JobRunnerRequest {
}
