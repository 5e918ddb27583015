package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for atlassian-scheduler's SchedulerService on a ScheduledExecutorService: a job first
 * runs at its first-run time, or at once without one, then every interval.
 */
public class SchedulerService {
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<JobRunnerKey, JobRunner> jobRunners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

    public void registerJobRunner(JobRunnerKey key, JobRunner jobRunner) {
        jobRunners.put(key, jobRunner);
    }

    public void unregisterJobRunner(JobRunnerKey key) {
        jobRunners.remove(key);
    }

    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        JobRunner jobRunner = jobRunners.get(jobConfig.jobRunnerKey());
        if (jobRunner == null) {
            throw new SchedulerServiceException("No job runner registered for " + jobConfig.jobRunnerKey());
        }
        unscheduleJob(jobId);
        Schedule schedule = jobConfig.schedule();
        long delay = schedule.firstRunTime() == null ? 0 : Math.max(0, schedule.firstRunTime().getTime() - System.currentTimeMillis());
        // Each run gets a null request here, unlike atlassian-scheduler, which hands the runner a
        // request describing the job.
        Runnable run = () -> jobRunner.runJob(null);
        jobs.put(jobId, schedule.intervalInMillis() > 0
                ? executor.scheduleAtFixedRate(run, delay, schedule.intervalInMillis(), TimeUnit.MILLISECONDS)
                : executor.schedule(run, delay, TimeUnit.MILLISECONDS));
    }

    public void unscheduleJob(JobId jobId) {
        ScheduledFuture<?> job = jobs.remove(jobId);
        if (job != null) {
            job.cancel(false);
        }
    }
}
