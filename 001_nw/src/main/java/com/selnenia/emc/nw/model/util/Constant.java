/*
 * Collects shared string keys, sort-direction words, a resource-type enum and a status-to-rank
 * table used by the monitoring model. Every member is static, so values are read without creating
 * an instance. The rank table is filled by a static block when the class is first loaded.
 */
package com.selnenia.emc.nw.model.util;

import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;

import java.util.HashMap;
import java.util.Map;

public final class Constant {
    public static final class OPTIONS {
        public static String IGNORE_CASE = "i";
    }

    public enum RESOURCE_TYPE {policy, workflow, actions, jobs}


    /**
     * Filled once by the static block below. A status that was not put there returns null from
     * get, so callers reading a rank should allow for that.
     */
    public static Map<JobStatus, Integer> jobStatusPriority = new HashMap<JobStatus, Integer>();

    public static String SORTING_DIRECTION_ASC = "ASC";
    public static String SORTING_DIRECTION_DESC = "DESC";
    public static String UNDERSCORE = "_";
    public static String TOTAL_COUNTS ="Total";

    /**
     * static block to initialize the job status priorities
     */
    static {
        // Ranks run from 0 for Running to 6 for Unknown. For example, sorting by ascending rank
        // places Failed (2) ahead of Success (4).
        jobStatusPriority.put(JobStatus.Running, 0);
        jobStatusPriority.put(JobStatus.Pending, 1);
        jobStatusPriority.put(JobStatus.Failed, 2);
        jobStatusPriority.put(JobStatus.Interrupted, 3);
        jobStatusPriority.put(JobStatus.Success, 4);
        jobStatusPriority.put(JobStatus.DidNotRun, 5);
        jobStatusPriority.put(JobStatus.Unknown, 6);
    }


    /**
     * Class which holds constants for common columns in various entities
     */
    public static final class EntityColumn {
        // Common fields for workflow,action,clients,jobs
        public static String STATUS = "status";
        public static String START_TIME = "startTime";
        public static String END_TIME = "endTime";
        public static String DURATION = "duration";
        public static String POLICY_NAME = "policyName";
        public static String JOB_ID = "jobId";
        public static String JOB_CMD = "jobCmd";
        public static String JOB_OUTPUT = "jobOutput";
        public static String LAST_RUN = "lastRun";
        public static String JOB_TYPE = "jobType";

        public static final class Workflow {
            public static String WORKFLOW_NAME = "workflowName";
            public static String WORKFLOW_UNIQUE_NAME = "uniqueWorkflow";
        }

        public static final class Action {
            public static String ACTION_NAME = "actionName";
            public static String ACTION_UNIQUE_NAME = "uniqueAction";
            public static String WORKFLOW_JOB_ID = "workflowJobId";
        }

        /**
         * Here ACTION_JOB_ID holds "actionClientId", while Client.ACTION_JOB_ID holds
         * "actionJobId", so the nested class that is named decides which key is used.
         */
        public static final class Job {
            public static String ACTION_JOB_ID = "actionClientId";
        }

        public static final class Client {
            public static String CLIENT_NAME = "clientName";
            public static String ACTION_JOB_ID = "actionJobId";
        }
    }
}
