/*
 * Keeps a recurring, node-local user-processing job in step with the plugin settings. When the
 * plugin starts, onStart reads the configured action on users and either schedules the job or
 * removes it. onStop removes the job and then unregisters its runner. schedule registers the
 * runner under the same key before it submits the job config, and takes its interval from
 * getRefreshIntervalInMillis. The job ID and runner key are both built from the task class name,
 * so each schedule call replaces the same job and unschedule finds it.
 */
package com.lanvirio.usermanagement.scheduler;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserDeactivateService implements LifecycleAware, Serializable {

    private final static Logger LOGGER = LoggerFactory.getLogger(UserDeactivateService.class);
    private SchedulerService schedulerService;
    private CommonUserUtils commonUserUtils;
    private UserManagementPluginSettings settings;

    private static final JobId JOB_ID = JobId.of(UserDeactivateTask.class.getName());
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(UserDeactivateTask.class.getName());
    /**
     * Starts at 86400000 ms (24 hours) and is overwritten with the settings-derived value each
     * time schedule runs.
     */
    long refreshIntervalInMilliseconds = 86400000;
    private String actionOnUser;


    @Autowired
    public UserDeactivateService(CommonUserUtils commonUserUtils,
                                 UserManagementPluginSettings settings,
                                 final SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
        this.commonUserUtils = commonUserUtils;
        this.settings = settings;


    }

    public void schedule() {
        LOGGER.debug("Scheduling scheduler for deactivation task");
        // A new task is registered on every call, before scheduleJob, so the runner key in the job
        // config already has a runner when the job is stored.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY, new UserDeactivateTask(commonUserUtils, settings));

        refreshIntervalInMilliseconds = getRefreshIntervalInMillis();

        LOGGER.debug("Refresh Interval in millis="+refreshIntervalInMilliseconds);

        // RUN_LOCALLY keeps the job on this node instead of sharing it across a cluster, and it
        // repeats at the interval computed just above.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY).withRunMode(RunMode.RUN_LOCALLY)
                .withSchedule(Schedule.forInterval(refreshIntervalInMilliseconds,null));
        try {
            schedulerService.scheduleJob(JOB_ID, jobConfig);
        } catch (SchedulerServiceException e) {
            LOGGER.error("An error occurred while scheduling user deactivation task ", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        LOGGER.debug("On start called");

        actionOnUser = settings.getActionOnUser();
        // Only these three action values keep the job scheduled; any other value removes an
        // existing job, so a changed setting takes effect on the next start.
        if(actionOnUser.equals("autoDeactivateUser") || actionOnUser.equals("removeGroupsFromUsers") || actionOnUser.equals("removeGroupsAndAutoDeactivate")) {

            schedule();

        } else {
            unschedule();
        }
    }

    public void onStop() {
        LOGGER.debug("On stop called");
        unschedule();
        // Unscheduling first means no stored job is left pointing at the runner being removed.
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }

    public void unschedule() {

        LOGGER.debug("Initiating the unschedule operation " + JOB_ID);
        schedulerService.unscheduleJob(JOB_ID);
    }

    /**
     * Builds a minute count first and converts it to milliseconds at the end; preset names are
     * matched ignoring case and take precedence over the custom value. Example: "weekly" gives
     * 7*24*60 = 10080 minutes, which is 604,800,000 ms.
     */
    public long getRefreshIntervalInMillis() {
        String refreshInterval = settings.getRefreshInterval();
        int customRefreshInterval = settings.getCustomRefreshInterval();
        String customRefreshIntervalUnit = settings.getCustomRefreshIntervalUnit();
        LOGGER.debug("getRefreshIntervalInMillis called.");

        long interval = 0;

        if (StringUtils.equalsIgnoreCase(refreshInterval, "hourly")) {
            interval = 1 * 60;
        } else if (StringUtils.equalsIgnoreCase(refreshInterval, "twicedaily")) {
            interval = 12 * 60;
        } else if (StringUtils.equalsIgnoreCase(refreshInterval, "daily")) {
            interval = 24 * 60;
        } else if (StringUtils.equalsIgnoreCase(refreshInterval, "weekly")) {
            interval = 7 * 24 * 60;
        } else if (StringUtils.equalsIgnoreCase(refreshInterval, "monthly")) {
            interval = 30 * 24 * 60;
        } else {
            // Custom case: a unit of "hours" or "days" scales the number, and any other unit, or
            // none, treats it as minutes; 3 days gives 4320 minutes (259,200,000 ms), and a custom
            // value of 0 yields 0.
            if (StringUtils.equalsIgnoreCase(customRefreshIntervalUnit, "hours")) {
                interval = customRefreshInterval * 60;
            } else if (StringUtils.equalsIgnoreCase(customRefreshIntervalUnit, "days")) {
                interval = customRefreshInterval * 24 * 60;
            } else {
                interval = customRefreshInterval;
            }
        }

        return interval * 60 * 1000;
    }

}
