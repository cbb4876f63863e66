/*
 * Stores one job record as a JPA entity in the jobs table, and the same object is the JSON shape
 * for that record. Each field maps to one column, and the string jobId is the primary key. Links
 * to other jobs (parent, root parent, previous) are plain id strings, not entity relations, so
 * loading a job never loads another one. An instance is filled either all at once through the
 * all-fields constructor, or field by field through setters after the no-argument constructor. No
 * field is checked against another or derived from another, so duration, endTime and status agree
 * only if the caller sets them to agree.
 */
package com.selnenia.emc.nw.model;

import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.data.annotation.LastModifiedDate;

/**
 * NON_NULL drops null fields from the JSON output. The primitive long and boolean fields are
 * always written, even when they still hold 0 or false. Every index is declared non-unique, so
 * many rows may share an action name, client id, start time, end time or pss value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Table(name = "jobs", indexes = { @Index(name = "jobs_action_name", columnList = "actionname", unique = false),
    @Index(name = "action_client_id", columnList = "actionclientid", unique = false),
    @Index(name = "jobs_start_time", columnList = "starttime", unique = false),
    @Index(name = "jobs_end_time", columnList = "endtime", unique = false),
    @Index(name = "jobs_pss", columnList = "pss", unique = false) })
@Entity
public class Jobs {

	// Networker Unique Job ID
	@Id
	@Column(name = "jobid")
	private String jobId;

	// Networker Action Client ID
	@Column(name = "actionclientid")
	private String actionClientId;

	// Networker Action Job ID
	@Column(name = "actionjobid")
	private String actionJobId;

	@Column(name = "name")
	private String jobName;

	@Column(name = "clientname")
	private String clientName;

	@Column(name = "actionname")
	private String actionName;

	@Column(name = "workflowname")
	private String workflowName;

	@Column(name = "policyname")
	private String policyName;

	@Column(name = "groupname")
	private String groupName;

	// Parent Job ID.
	@Column(name = "parentjobid")
	private String parentJobId;

	// Root Parent Job ID.
	@Column(name = "rootparentjobid")
	private String rootParentJobId;

	@Column(name = "previousjobid")
	private String previousJobId;

	@Column(name = "jobtype")
	private String jobType;

	// EnumType.STRING stores the constant's name rather than its ordinal. Reordering JobStatus
	// constants is therefore harmless, but renaming one leaves existing rows with a name the enum
	// can no longer read.
	@Column(name = "status")
	@Enumerated(EnumType.STRING)
	private NetworkerJobStatus.JobStatus status;

	// The command, log path, device and volume-name columns are widened to 2048 characters. The
	// other string columns use the JPA default length of 255.
	@Column(name = "jobcmd", length = 2048)
	private String jobCmd;

	@Column(name = "joblogpath", length = 2048)
	private String jobLogPath;

	// The quoted 'Z' is printed as a literal letter, not worked out from a zone. The text reads as
	// UTC only because of the mapper's time zone, which Jackson sets to UTC by default.
	// Milliseconds are always three digits, so 5 ms is written as .005.
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	@Column(name = "starttime")
	private Date startTime;

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	@Column(name = "endtime")
	private Date endTime;
	
	// Marked as the Spring Data last-modified audit field. The constructor and setLastUpdated also
	// write it directly. It has no JsonFormat, so it is serialized in the mapper's default date
	// form.
	@LastModifiedDate
	@Column(name = "lastupdated")
	private Date lastUpdated;

	// duration, rate and size are primitives, so an unset value reads as 0 and can never be null.
	// A missing measurement cannot be told apart from a real zero.
	@Column(name = "duration")
	private long duration;

	@Column(name = "rate")
	private long rate;

	@Column(name = "size")
	private long size;

	@Column(name = "level")
	private String level;

	// adhoc and pss default to false when they are not set. Only pss is indexed.
	@Column(name = "adhoc")
	private boolean adhoc;

	@Column(name = "pss")
	private boolean pss;

	@Column(name = "srcdevice", length = 2048)
	private String srcDevice;

	// Source Pool.
	@Column(name = "srcpool")
	private String srcPool;

	@Column(name = "srcvolname", length = 2048)
	private String srcVolName;

	@Column(name = "destdevice", length = 2048)
	private String destDevice;

	@Column(name = "destpool")
	private String destPool;

	@Column(name = "destvolname", length = 2048)
	private String destVolName;

	@Override
	public String toString() {
		// Lists only the identifying fields and the status. A null field prints as the word null.
		return "Jobs [id=" + jobId + ", name=" + jobName + ", actionName=" + actionName + ", workflowName="
				+ workflowName + ", policyName=" + policyName + ", client=" + clientName + ", type=" + jobType
				+ ", status=" + status + "]";
	}

	// Parameters follow field order, and many neighbouring ones are Strings, so swapping two
	// arguments compiles without error. Each Date is stored by reference, not copied, so changing
	// the caller's Date later changes this entity too.
	public Jobs(String jobId, String actionClientId, String actionJobId, String jobName, String clientName, String actionName,
			String workflowName, String policyName, String groupName, String parentJobId, String rootParentJobId,
			String previousJobId, String jobType, NetworkerJobStatus.JobStatus status, String jobCmd, String jobLogPath, Date startTime,
			Date endTime, Date lastUpdated, long duration, long rate, long size, String level, boolean adhoc, boolean pss, String srcDevice,
			String srcPool, String srcVolName, String destDevice, String destPool, String destVolName) {
		this.jobId = jobId;
		this.actionClientId= actionClientId;
		this.actionJobId= actionJobId;
		this.jobName = jobName;
		this.clientName = clientName;
		this.actionName = actionName;
		this.workflowName = workflowName;
		this.policyName = policyName;
		this.groupName = groupName;
		this.parentJobId = parentJobId;
		this.rootParentJobId = rootParentJobId;
		this.previousJobId = previousJobId;
		this.jobType = jobType;
		this.status = status;
		this.jobCmd = jobCmd;
		this.jobLogPath = jobLogPath;
		this.startTime = startTime;
		this.endTime = endTime;
		this.lastUpdated=lastUpdated;
		this.duration = duration;
		this.rate = rate;
		this.size = size;
		this.level = level;
		this.adhoc = adhoc;
		this.pss = pss;
		this.srcDevice = srcDevice;
		this.srcPool = srcPool;
		this.srcVolName = srcVolName;
		this.destDevice = destDevice;
		this.destPool = destPool;
		this.destVolName = destVolName;
	}

	// The no-argument constructor that JPA and Jackson need. Every String, Date and status field
	// starts as null, the longs as 0 and the booleans as false.
	public Jobs() {
	}

	public String getJobId() {
	    return jobId;
	}

	public String getActionClientId() {
	    return actionClientId;
	}

	public String getActionJobId() {
	    return actionJobId;
	}

	public String getJobName() {
	    return jobName;
	}

	public String getClientName() {
	    return clientName;
	}

	public String getActionName() {
	    return actionName;
	}

	public String getWorkflowName() {
	    return workflowName;
	}

	public String getPolicyName() {
	    return policyName;
	}

	public String getGroupName() {
	    return groupName;
	}

	public String getParentJobId() {
	    return parentJobId;
	}

	public String getRootParentJobId() {
	    return rootParentJobId;
	}

	public String getPreviousJobId() {
	    return previousJobId;
	}

	public String getJobType() {
	    return jobType;
	}

	public NetworkerJobStatus.JobStatus getStatus() {
	    return status;
	}

	public String getJobCmd() {
	    return jobCmd;
	}

	public String getJobLogPath() {
	    return jobLogPath;
	}

	// Returns the stored Date itself, so changing the returned object changes this entity's start
	// time.
	public Date getStartTime() {
	    return startTime;
	}

	public Date getEndTime() {
	    return endTime;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public long getDuration() {
	    return duration;
	}

	public long getRate() {
	    return rate;
	}

	public long getSize() {
	    return size;
	}

	public String getLevel() {
	    return level;
	}

	public boolean isAdhoc() {
	    return adhoc;
	}

	public boolean isPss() {
	    return pss;
	}

	public String getSrcDevice() {
	    return srcDevice;
	}

	public String getSrcPool() {
	    return srcPool;
	}

	public String getSrcVolName() {
	    return srcVolName;
	}

	public String getDestDevice() {
	    return destDevice;
	}

	public String getDestPool() {
	    return destPool;
	}

	public String getDestVolName() {
	    return destVolName;
	}

	public void setJobId(String jobId) {
	    this.jobId = jobId;
	}

	public void setActionClientId(String actionClientId) {
	    this.actionClientId = actionClientId;
	}

	public void setActionJobId(String actionJobId) {
	    this.actionJobId = actionJobId;
	}

	public void setJobName(String jobName) {
	    this.jobName = jobName;
	}

	public void setClientName(String clientName) {
	    this.clientName = clientName;
	}

	public void setActionName(String actionName) {
	    this.actionName = actionName;
	}

	public void setWorkflowName(String workflowName) {
	    this.workflowName = workflowName;
	}

	public void setPolicyName(String policyName) {
	    this.policyName = policyName;
	}

	public void setGroupName(String groupName) {
	    this.groupName = groupName;
	}

	public void setParentJobId(String parentJobId) {
	    this.parentJobId = parentJobId;
	}

	public void setRootParentJobId(String rootParentJobId) {
	    this.rootParentJobId = rootParentJobId;
	}

	public void setPreviousJobId(String previousJobId) {
	    this.previousJobId = previousJobId;
	}

	public void setJobType(String jobType) {
	    this.jobType = jobType;
	}

	public void setStatus(NetworkerJobStatus.JobStatus status) {
	    this.status = status;
	}

	public void setJobCmd(String jobCmd) {
	    this.jobCmd = jobCmd;
	}

	public void setJobLogPath(String jobLogPath) {
	    this.jobLogPath = jobLogPath;
	}

	// The same pattern on the setter means incoming JSON is parsed in the exact form that is
	// written out. Text in another layout fails to deserialize.
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	public void setStartTime(Date startTime) {
	    this.startTime = startTime;
	}

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	public void setEndTime(Date endTime) {
	    this.endTime = endTime;
	}
	
	// Overwrites whatever value the audit annotation or the constructor put there.
	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated=lastUpdated;
	}
	
	public void setDuration(long duration) {
	    this.duration = duration;
	}

	public void setRate(long rate) {
	    this.rate = rate;
	}

	public void setSize(long size) {
	    this.size = size;
	}

	public void setLevel(String level) {
	    this.level = level;
	}

	public void setAdhoc(boolean adhoc) {
	    this.adhoc = adhoc;
	}

	public void setPss(boolean pss) {
	    this.pss = pss;
	}

	public void setSrcDevice(String srcDevice) {
	    this.srcDevice = srcDevice;
	}

	public void setSrcPool(String srcPool) {
	    this.srcPool = srcPool;
	}

	public void setSrcVolName(String srcVolName) {
	    this.srcVolName = srcVolName;
	}

	public void setDestDevice(String destDevice) {
	    this.destDevice = destDevice;
	}

	public void setDestPool(String destPool) {
	    this.destPool = destPool;
	}

	public void setDestVolName(String destVolName) {
	    this.destVolName = destVolName;
	}
}
