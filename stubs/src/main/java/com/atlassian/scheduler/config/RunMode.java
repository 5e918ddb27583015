package com.atlassian.scheduler.config;

/** Stand-in for atlassian-scheduler's RunMode: the stand-in has one node, so every job runs locally. */
public enum RunMode {
    RUN_LOCALLY
}
