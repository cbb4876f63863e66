/*
 * Holds only public string constants. They cover field names for job records, job groupings,
 * counts and work-item lists, field names for session entries, two session mode codes and two
 * literal tokens. Each value is the exact spelling that code must match, and a constant's name is
 * not always a guide to its text.
 */
package com.selnenia.emc.nw.common;

public final class NetworkerConstants {

    public static final String ROOT_JOB = "rootJobs";

    public static final String ORPHAN_JOB = "orphanJobs";

    public static final String CHILD_JOB = "childJobs";

    public static final String JOB_DATA = "jobData";

    public static final String JOB_ID = "jobId";

    public static final String JOB_TYPE = "jobType";

    public static final String PARENT_JOB_ID = "parentJobId";

    public static final String ROOT_PARENT_JOB_ID = "rootParentJobId";

    /**
     * PREVIOUS_JOB_ID and JOB_PREVIOUS_JOB_ID hold the same text, so either matches the same key,
     * but editing one does not change the other.
     */
    public static final String PREVIOUS_JOB_ID = "previousJobId";

    public static final String NAME = "name";

    public static final String WORKFLOW_NAME = "workflowName";

    public static final String ACTION_NAME = "actionName";

    /**
     * The policy key's text is dataProtectionPolicyName and the group key's is protectionGroups,
     * longer than the constant names suggest.
     */
    public static final String POLICY_NAME = "dataProtectionPolicyName";

    public static final String GROUP_NAMES = "protectionGroups";

    public static final String CLIENT_NAME = "clientName";

    public static final String HOST = "host";

    public static final String JOB_STATE = "jobState";

    public static final String COMPLETION_STATUS = "completionStatus";

    public static final String JOB_OUTPUT = "jobOutput";

    public static final String JOB_PREVIOUS_JOB_ID = "previousJobId";

    public static final String JOB_CMD = "jobCmd";

    public static final String JOB_LOG_FILE = "jobLogfile";

    public static final String JOB_START_TIME = "startTime";

    public static final String JOB_END_TIME = "endTime";

    /**
     * Session times use the short keys start and end, which are distinct from the job keys
     * startTime and endTime.
     */
    public static final String SESSION_START_TIME = "start";

    public static final String SESSION_END_TIME = "end";

    /**
     * The text is spelled canceled with one l although the constant says CANCELLED, so use the
     * constant rather than retyping the key.
     */
    public static final String CANCELLED_COUNT = "canceledInputCount";

    public static final String FILTERED_COUNT = "filteredInputCount";

    public static final String WAITING_COUNT = "waitingInputCount";

    public static final String RUNNING_COUNT = "runningInputCount";

    public static final String SUCCESSFUL_COUNT = "successfulInputCount";

    public static final String FAILED_COUNT = "failedInputCount";

    public static final String COMPLETED_COUNT = "completedOutputCount";

    public static final String UNRESOLVED_CLIENT = "unresolvedClient";

    public static final String CANCELLED_INPUT_WORK_ITEMS = "canceledInputWI";

    public static final String FILTERED_INPUT_WORK_ITEMS = "filteredInputWI";

    public static final String WAITING_INPUT_WORK_ITEMS = "waitingInputWI";

    public static final String RUNNING_INPUT_WORK_ITEMS = "runningInputWI";

    public static final String FAILED_INPUT_WORK_ITEMS = "failedInputWI";

    public static final String SUCCESSFUL_INPUT_WORK_ITEMS = "successfulInputWI";

    public static final String COMPLETED_OUTPUT_WORK_ITEMS = "completedOutputWI";

    public static final String PARALLELISM = "parallelism";

    /**
     * Unlike most values here, this one is all lower case, so a case-sensitive match needs exactly
     * this spelling.
     */
    public static final String SOFT_LIMIT = "softlimit";

    public static final String ADHOC = "adhocJob";

    public static final String BACKUP_LEVEL = "backupLevel";

    public static final String SAVESET_NAME = "savesetName";

    /**
     * The child-job group key is groupName, separate from the protectionGroups key above.
     */
    public static final String CHILD_JOB_GROUP_NAME = "groupName";

    public static final String ACTIVE_SESSION_INFO = "activeSsnInfo";

    public static final String COMPLETED_SESSION_INFO = "completedSsnInfo";

    public static final String SESSIONID = "sessionid";

    public static final String SSID = "ssid";

    public static final String SSNAME = "ssname";

    /**
     * Session entries name the client under cname, not clientName.
     */
    public static final String SESSION_CLIENT_NAME = "cname";

    public static final String DEVICE = "device";

    public static final String DEVICE_FAMILY = "deviceFamily";

    public static final String DEVICE_TYPE = "deviceType";

    public static final String POOL = "pool";

    public static final String VOLUME_NAME = "volname";

    public static final String AMOUNT = "amount";

    public static final String RATE = "rate";

    public static final String TOTAL = "total";

    public static final String MODE = "mode";

    public static final String COMPLETED = "completed";

    /**
     * Mode codes are strings, so they must be compared with equals against a string value, not
     * with an int.
     */
    public static final String MODE_RECOVER_SESSION = "1";

    public static final String MODE_SAVE_SESSION = "0";
    
    public static final String NSRCLONE = "nsrclone";
    
    public static final String DOLLAR_SIGN = "$";
}
