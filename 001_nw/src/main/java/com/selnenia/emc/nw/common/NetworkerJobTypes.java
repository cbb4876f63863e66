/*
 * Defines text labels for job types and three lookup tables that turn one label into another. The
 * string constants are the raw job type labels. ActionJobTypes and DisplayActionJobTypes pair some
 * of these labels with short display names, and UtilityJobTypes pairs a binary name with a utility
 * job label. The lookups chain: a binary name goes through UtilityJobTypes.getDisplayJobType to a
 * utility label, and DisplayActionJobTypes.getEnum then turns that label into a display name.
 * Every lookup is a case-insensitive linear scan that throws IllegalArgumentException when nothing
 * matches.
 */
package com.selnenia.emc.nw.common;

/**
 * <p>
 * This class represents the various types of job associated with Networker.
 */
public class NetworkerJobTypes {

	/**
	 * These labels mix letter case. The enums below reuse several of them as lookup keys and
	 * compare them ignoring case, so editing the text here changes which inputs those lookups
	 * accept.
	 */
	public static final String JOBTYPE_POLICY_JOB = "policy job";
	public static final String JOBTYPE_PRE_JOB = "pre job";
	public static final String JOBTYPE_ACTION_JOB = "action job";
	public static final String JOBTYPE_SSC_JOB = "synthetic full job";
	public static final String JOBTYPE_BACKUP_ACTION_JOB = "backup action job";
	public static final String JOBTYPE_PROBE_ACTION_JOB = "probe action job";
	public static final String JOBTYPE_PROBE_JOB = "probe job";
	public static final String JOBTYPE_WORKFLOW_JOB = "workflow job";
	public static final String JOBTYPE_NOTIFICATION_JOB = "notification job";
	public static final String JOBTYPE_DEVICE_JOB = "device job";
	public static final String JOBTYPE_TASK_JOB = "task job";
	public static final String JOBTYPE_CPMASTER_JOB = "Client push master job";
	public static final String JOBTYPE_CPCLIENT_JOB = "Client push client job";
	public static final String JOBTYPE_CPWORKER_JOB = "Client push worker job";
	public static final String JOBTYPE_BMR_JOB = "BMR job";
	public static final String JOBTYPE_CLONE_JOB = "clone job";
	public static final String JOBTYPE_POST_JOB = "post job";
	public static final String JOBTYPE_VBAUPGRADE_JOB = "vbaupgrade job";
	public static final String JOBTYPE_BOOTSTRAP_JOB = "bootstrap save job";
	public static final String JOBTYPE_RECOPY_JOB = "recover pipe to save job";
	public static final String JOBTYPE_RCMD_JOB = "generic remote command";
	public static final String JOBTYPE_SAVE_JOB = "save job";
	public static final String JOBTYPE_SAVEFS_JOB = "savefs job";
	public static final String JOBTYPE_SAVEGRP_JOB = "savegroup job";
	public static final String JOBTYPE_VPROXY_RECOVER_JOB = "vproxy recover job";
	public static final String JOBTYPE_VPROXY_MANAGEMENT_JOB = "vproxy management job";
	public static final String JOBTYPE_VPROXYFLR_RECOVER_JOB = "vproxyflr recover job";
	public static final String JOBTYPE_VPROXYFLR_MOUNT_JOB = "vproxyflr mount job";
	public static final String JOBTYPE_VPROXYFLR_BROWSE_JOB = "vproxyflr browse job";
	public static final String JOBTYPE_REHYD_JOB = "rehydrate job";
	public static final String JOBTYPE_SNAP_JOB = "snapshot job";
	public static final String JOBTYPE_SAVEINDEX_JOB = "index save job";
	public static final String JOBTYPE_ARCHIVE_JOB = "archive job";
	public static final String JOBTYPE_RECOVER_JOB = "recover job";
	public static final String JOBTYPE_VPROXYSAVE_JOB = "vproxysave job";
	public static final String JOBTYPE_VSS_JOB = "VSS job";
	public static final String JOBTYPE_VBASAVE_JOB = "vbasave job";

	public static final String JOBTYPE_DISCOVER_ACTION_JOB = "discover action job";
	public static final String JOBTYPE_GENERATE_INDEX_ACTION_JOB = "generate index action job";
	public static final String JOBTYPE_UTILITY_JOB = "utility job";
	public static final String JOBTYPE_CHECK_CONNECTIVITY_ACTION_JOB = "check connectivity action job";

	public static final String JOBTYPE_INDICATION = "job indication";

	public static final String  JOBSESSION_INFO = "session info";

	/**
	 * Maps action job labels to short display names. Each constant's actionType is one of the
	 * labels above, and its eleven entries match the first eleven of DisplayActionJobTypes in name
	 * and text.
	 */
	public enum ActionJobTypes {

		JOBTYPE_BACKUP_ACTION_JOB(NetworkerJobTypes.JOBTYPE_BACKUP_ACTION_JOB, "Backup"),
		JOBTYPE_ACTION_JOB(NetworkerJobTypes.JOBTYPE_ACTION_JOB, "Action"),
		JOBTYPE_BOOTSTRAP_JOB(NetworkerJobTypes.JOBTYPE_BOOTSTRAP_JOB, "Server Backup"),
		JOBTYPE_CLONE_JOB(NetworkerJobTypes.JOBTYPE_CLONE_JOB, "Clone"),
		JOBTYPE_DISCOVER_ACTION_JOB(NetworkerJobTypes.JOBTYPE_DISCOVER_ACTION_JOB, "Discover"),
		JOBTYPE_GENERATE_INDEX_ACTION_JOB(NetworkerJobTypes.JOBTYPE_GENERATE_INDEX_ACTION_JOB, "Generate Index"),
		JOBTYPE_PROBE_ACTION_JOB(NetworkerJobTypes.JOBTYPE_PROBE_ACTION_JOB, "Probe"),
		JOBTYPE_UTILITY_JOB(NetworkerJobTypes.JOBTYPE_UTILITY_JOB, "Utility"),
		JOBTYPE_CHECK_CONNECTIVITY_ACTION_JOB(NetworkerJobTypes.JOBTYPE_CHECK_CONNECTIVITY_ACTION_JOB, "Check Connectivity"),
		JOBTYPE_VPROXYSAVE_JOB(NetworkerJobTypes.JOBTYPE_VPROXYSAVE_JOB, "VMware Backup"),
		JOBTYPE_VBASAVE_JOB(NetworkerJobTypes.JOBTYPE_VBASAVE_JOB, "VBA Backup");

		private String actionType;
		private String displayType;

		ActionJobTypes(String type, String display) {
			this.actionType = type;
			this.displayType = display;
		}

		public String getActionType() {
			return actionType;
		}
		
		public String getDisplayType() {
			return displayType;
		}
		
		/**
		 * Returns the display name, not a constant. It scans values() in declaration order and
		 * stops at the first actionType equal to value ignoring case, so "BACKUP ACTION JOB"
		 * yields "Backup". A null value matches nothing, because equalsIgnoreCase(null) is false,
		 * so it ends in the exception below.
		 */
		public static String getEnum(String value) {

			for (ActionJobTypes v : values()) {
				if (v.getActionType().equalsIgnoreCase(value)) {
					return v.getDisplayType();
				}
			}
			// Thrown without a message, so any label outside this enum, such as "save job", ends
			// the call with an exception rather than a fallback value.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Holds the same eleven entries as ActionJobTypes plus five whose keys are UtilityJobTypes
	 * labels, so utility job labels also resolve to display names here.
	 */
	public enum DisplayActionJobTypes {

		JOBTYPE_BACKUP_ACTION_JOB(NetworkerJobTypes.JOBTYPE_BACKUP_ACTION_JOB, "Backup"),
		JOBTYPE_ACTION_JOB(NetworkerJobTypes.JOBTYPE_ACTION_JOB, "Action"),
		JOBTYPE_BOOTSTRAP_JOB(NetworkerJobTypes.JOBTYPE_BOOTSTRAP_JOB, "Server Backup"),
		JOBTYPE_CLONE_JOB(NetworkerJobTypes.JOBTYPE_CLONE_JOB, "Clone"),
		JOBTYPE_DISCOVER_ACTION_JOB(NetworkerJobTypes.JOBTYPE_DISCOVER_ACTION_JOB, "Discover"),
		JOBTYPE_GENERATE_INDEX_ACTION_JOB(NetworkerJobTypes.JOBTYPE_GENERATE_INDEX_ACTION_JOB, "Generate Index"),
		JOBTYPE_PROBE_ACTION_JOB(NetworkerJobTypes.JOBTYPE_PROBE_ACTION_JOB, "Probe"),
		JOBTYPE_UTILITY_JOB(NetworkerJobTypes.JOBTYPE_UTILITY_JOB, "Utility"),
		JOBTYPE_CHECK_CONNECTIVITY_ACTION_JOB(NetworkerJobTypes.JOBTYPE_CHECK_CONNECTIVITY_ACTION_JOB, "Check Connectivity"),
		JOBTYPE_VPROXYSAVE_JOB(NetworkerJobTypes.JOBTYPE_VPROXYSAVE_JOB, "VMware Backup"),
		JOBTYPE_VBASAVE_JOB(NetworkerJobTypes.JOBTYPE_VBASAVE_JOB, "VBA Backup"),
		/**
		 * These keys are read from UtilityJobTypes while this enum initializes, which forces that
		 * enum to initialize first. For example, JOBTYPE_EXPIRE_JOB gets the key "expire utility
		 * job", so getEnum("expire utility job") returns "Expire".
		 */
		JOBTYPE_EXPIRE_JOB(UtilityJobTypes.JOBTYPE_ACTION_UTILITY_EXPIRATION.getDisplayJobType(), "Expire"),
		JOBTYPE_ACTION_UTILITY_VBA_CPSAVE(UtilityJobTypes.JOBTYPE_ACTION_UTILITY_VBA_CPSAVE.getDisplayJobType(), "VBA Checkpoint Backup"),
		JOBTYPE_ACTION_UTILITY_DISCOVER(UtilityJobTypes.JOBTYPE_ACTION_UTILITY_DISCOVER.getDisplayJobType(), "VBA Checkpoint Discover"),
		JOBTYPE_ACTION_UTILITY_EXERCISE(UtilityJobTypes.JOBTYPE_ACTION_UTILITY_EXERCISE.getDisplayJobType(), "Exercise"),
		JOBTYPE_ACTION_UTILITY_AUTOSTAGE(UtilityJobTypes.JOBTYPE_ACTION_UTILITY_AUTOSTAGE.getDisplayJobType(), "Autostage");

		private String actionType;
		private String displayType;

		DisplayActionJobTypes(String type, String display) {
			this.actionType = type;
			this.displayType = display;
		}

		public String getActionType() {
			return actionType;
		}
		
		public String getDisplayType() {
			return displayType;
		}
		
		/**
		 * Performs the same lookup as ActionJobTypes.getEnum over the larger table. A utility
		 * label such as "autostage utility job" resolves to "Autostage" here but throws in
		 * ActionJobTypes.
		 */
		public static String getEnum(String value) {

			for (DisplayActionJobTypes v : values()) {
				if (v.getActionType().equalsIgnoreCase(value)) {
					return v.getDisplayType();
				}
			}
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Pairs a binary name with a utility job label. The labels are the keys DisplayActionJobTypes
	 * uses for its last five entries.
	 */
	public enum UtilityJobTypes {

		JOBTYPE_ACTION_UTILITY_EXPIRATION("nsrim", "expire utility job"),
		JOBTYPE_ACTION_UTILITY_VBA_CPSAVE("nsrvba_cpsave", "vba checkpoint backup utility job"),
		JOBTYPE_ACTION_UTILITY_DISCOVER("nsrdiscover", "vba checkpoint discover utility job"),
		JOBTYPE_ACTION_UTILITY_EXERCISE("exercise", "exercise utility job"),
		JOBTYPE_ACTION_UTILITY_AUTOSTAGE("autostage", "autostage utility job");

		private String binaryName;
		private String displayJobType;

		UtilityJobTypes(String bName,String jobDisplay) {
			this.binaryName = bName;
			this.displayJobType = jobDisplay;
		}

		public String getBinaryName() {
			return binaryName;
		}

		public String getDisplayJobType() {
			return displayJobType;
		}

		/**
		 * Scans by binary name ignoring case and returns the label. For example, "NSRIM" gives
		 * "expire utility job", which DisplayActionJobTypes.getEnum in turn maps to "Expire". A
		 * null or unlisted name reaches the exception below.
		 */
		public static String getDisplayJobType(String binaryName) {

			for (UtilityJobTypes v : values()) {
				if (v.getBinaryName().equalsIgnoreCase(binaryName)) {
					return v.getDisplayJobType();
				}
			}
			throw new IllegalArgumentException();
		}
	}

}
