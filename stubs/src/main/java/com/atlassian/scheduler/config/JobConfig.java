package com.atlassian.scheduler.config;

/** Stand-in for atlassian-scheduler's JobConfig. */
public record JobConfig(JobRunnerKey jobRunnerKey, RunMode runMode, Schedule schedule) {
    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        // Defaults to RUN_LOCALLY here; atlassian-scheduler defaults to RUN_ONCE_PER_CLUSTER.
        return new JobConfig(jobRunnerKey, RunMode.RUN_LOCALLY, null);
    }

    public JobConfig withRunMode(RunMode runMode) {
        return new JobConfig(jobRunnerKey, runMode, schedule);
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, runMode, schedule);
    }
}
