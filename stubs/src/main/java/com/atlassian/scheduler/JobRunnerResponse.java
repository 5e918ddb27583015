package com.atlassian.scheduler;

/** Stand-in for atlassian-scheduler's JobRunnerResponse: how a run ended, and why. */
public record JobRunnerResponse(String status, String message) {
    /**
     * The status is a string, not the library's RunOutcome enum.
     */
    private static final JobRunnerResponse SUCCESS = new JobRunnerResponse("SUCCESS", null);

    public static JobRunnerResponse success() {
        return SUCCESS;
    }

    public static JobRunnerResponse aborted(String message) {
        return new JobRunnerResponse("ABORTED", message);
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse("FAILED", cause.toString());
    }
}
