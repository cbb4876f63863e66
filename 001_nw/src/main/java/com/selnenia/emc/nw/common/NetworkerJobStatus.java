/*
 * Turns a job's raw state text and completion status text into one JobStatus value, and offers
 * fixed groupings of those values. The string constants are the texts that calculateJobStatus and
 * isJobStateCompleted recognise, compared ignoring case. Completion texts that calculateJobStatus
 * does not name fall into its Failed branch when the state is COMPLETED. Each mapping is logged at
 * debug level on the Monitoring logger.
 */
package com.selnenia.emc.nw.common;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkerJobStatus {

    private static final Logger logger = LogManager.getLogger("Monitoring");

    public static final String JOB_STATE_UNKNOWN = "UNKNOWN";

    public static final String JOB_STATE_CREATED = "CREATED";

    public static final String JOB_STATE_QUEUED = "QUEUED";

    public static final String JOB_STATE_STARTED = "STARTED";

    public static final String JOB_STATE_ACTIVE = "ACTIVE";

    public static final String JOB_STATE_SACTIVE = "SESSION ACTIVE";

    public static final String JOB_STATE_CANCELLED = "CANCELLED";

    public static final String JOB_STATE_COMPLETED = "COMPLETED";

    public static final String COMPLETION_STATUS_UNKNOWN = "unknown";

    public static final String COMPLETION_STATUS_NEVER_STARTED = "never started";

    public static final String COMPLETION_STATUS_DIDNOTRUN = "did not run";

    public static final String COMPLETION_STATUS_SUCCEEDED = "succeeded";

    public static final String COMPLETION_STATUS_FAILED = "failed";

    public static final String COMPLETION_STATUS_ABANDONED = "abandoned";

    public static final String COMPLETION_STATUS_CANCELLED = "cancelled";

    public static final String COMPLETION_STATUS_COMMUNICATION_LOST = "Communication lost between job and nsrjobd";

    public static final String COMPLETION_STATUS_MISSED = "Missed the schedule";

    public enum JobStatus {
        Success, Failed, Running, Pending, DidNotRun, Interrupted, Unknown;

        /**
         * Every value other than Pending and Running counts as done, including Unknown, which
         * getCompletedJobStatuses does not list.
         */
        public boolean isDone() {
            return this != Pending && this != Running;
        }

    }

    /**
     * Returns the names of all seven values in declaration order, since EnumSet iterates in that
     * order.
     */
    public static List<String> getJobStatusList(){
        return EnumSet.allOf(JobStatus.class).stream().map(e->e.name()).collect(Collectors.toList());
    }

    /**
     * These are fixed-size lists from Arrays.asList, so adding to or removing from them throws.
     */
    public static List<JobStatus> getCompletedJobStatuses() {
        return Arrays.asList(JobStatus.Success, JobStatus.Failed, JobStatus.Interrupted, JobStatus.DidNotRun);
    }

    public static List<JobStatus> getInCompleteJobStatuses() {
        return Arrays.asList(JobStatus.Pending, JobStatus.Running);
    }
    
    /**
     * Null or empty input returns false, and the match ignores case.
     */
    public static boolean isJobStateCompleted(String jobState) {
        if (jobState != null && !jobState.isEmpty() && jobState.equalsIgnoreCase(JOB_STATE_COMPLETED)) {
            return true;
        }
        return false;
    }

    /**
     * The result starts at Pending and only moves off it for a recognised case.
     */
    public static JobStatus calculateJobStatus(String jobState, String completionStatus) {
        JobStatus status = JobStatus.Pending;

        // When both texts are present, only a COMPLETED state changes the result: succeeded gives
        // Success, cancelled gives Interrupted, and abandoned or any unlisted text gives Failed.
        // Any other state with a completion status, such as ACTIVE with failed, stays Pending.
        if (completionStatus != null && !completionStatus.isEmpty() && jobState != null && !jobState.isEmpty()) {
            if (jobState.equalsIgnoreCase(JOB_STATE_COMPLETED)) {
                if (completionStatus.equalsIgnoreCase(COMPLETION_STATUS_SUCCEEDED)) {
                    status = JobStatus.Success;
                } else if (completionStatus.equalsIgnoreCase(NetworkerJobStatus.COMPLETION_STATUS_DIDNOTRUN)) {
                    status = JobStatus.DidNotRun;
                } else if (completionStatus.equalsIgnoreCase(COMPLETION_STATUS_CANCELLED)) {
                    status = JobStatus.Interrupted;
                } else {
                    status = JobStatus.Failed;
                }
            }
        } else if (jobState != null && !jobState.isEmpty()) {
            // Here the completion status is null or empty. Active states map to Running and the
            // four early states to Pending. A state outside these lists that is not COMPLETED,
            // such as CANCELLED, keeps Pending.
            if (jobState.equalsIgnoreCase(JOB_STATE_ACTIVE) || jobState.equalsIgnoreCase(JOB_STATE_SACTIVE)) {
                status = JobStatus.Running;
            } else if (jobState.equalsIgnoreCase(JOB_STATE_UNKNOWN) || jobState.equalsIgnoreCase(JOB_STATE_CREATED)
                    || jobState.equalsIgnoreCase(JOB_STATE_QUEUED) || jobState.equalsIgnoreCase(JOB_STATE_STARTED)) {
                status = JobStatus.Pending;
            } else if (jobState.equalsIgnoreCase(JOB_STATE_COMPLETED)) {
                if (completionStatus != null && !completionStatus.isEmpty()) {
                    status = JobStatus.Success;
                } else {
                    status = JobStatus.Failed;
                }
                logger.debug("CompletionStatus Missing");
            }
        } else {
            // For a null or empty state, the result stays Pending and the inputs are logged as an
            // error.
            logger.error("Status could not be mapped retained state as pending, jobState: " + jobState
                    + " completionStatus: " + completionStatus);
        }

        logger.debug("Mapping Status, jobState: " + jobState + " completionStatus: " + completionStatus + " Final: "
                + status.toString());
        return status;
    }

}
