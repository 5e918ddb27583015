/*
 * Runs each scheduled user-processing pass by checking the licence through the settings and, only
 * if that passes, handing the work to CommonUserUtils.doActionOnUser. The outcome becomes a
 * scheduler response: success after the action, aborted when the licence check fails, and failed
 * with the exception when anything throws.
 */
package com.lanvirio.usermanagement.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDeactivateTask implements JobRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserDeactivateTask.class);

    public CommonUserUtils commonUserUtils;
    public UserManagementPluginSettings settings;

    public UserDeactivateTask(CommonUserUtils commonUserUtils, UserManagementPluginSettings settings) {
        this.commonUserUtils = commonUserUtils;
        this.settings = settings;

    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            LOGGER.debug("Running the job.....");
            if (settings.checkLicenseValidation(null)){
                commonUserUtils.doActionOnUser();
            } else {
                LOGGER.error("License validation failed: An error occurred during the validation process.");
                return JobRunnerResponse.aborted("License validation failed");
            }
        } catch (Exception e) {
            LOGGER.error("An error occurred while executing the process", e);
            return JobRunnerResponse.failed(e);
        }
        return JobRunnerResponse.success();
    }
}
