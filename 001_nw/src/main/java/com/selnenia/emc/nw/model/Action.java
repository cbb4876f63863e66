/*
 * JPA entity holding one action job record, keyed by jobId, with the ids of its workflow job and
 * previous job, plus names, type, status, output, command text, timing and server. The annotations
 * drive both storage and JSON: the table declares five non-unique indexes, large text goes to text
 * LOB columns, status is stored by name, and the two time fields read and write one fixed string
 * pattern. The no-argument constructor and setters let JPA and Jackson build instances field by
 * field, while the all-argument constructor fills everything at once.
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
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.springframework.data.annotation.LastModifiedDate;

/**
 * Null fields are left out of JSON. Every index here is non-unique, including the one on
 * uniqueaction, so the database accepts repeated values in that column.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Table(name = "action", indexes = { @Index(name = "action_name", columnList = "actionname", unique = false),
		@Index(name = "action_policy_name", columnList = "policyname", unique = false),
		@Index(name = "action_start_time", columnList = "starttime", unique = false),
		@Index(name = "action_end_time", columnList = "endtime", unique = false),
		@Index(name = "unique_action", columnList = "uniqueaction", unique = false)})
@Entity
public class Action {

	// Identifies the row, so two Actions with the same jobId refer to one record.
	@Id
	@Column(name="jobid")
	private String jobId;

	@Column(name="workflowjobid")
	private String workflowJobId;

	@Column(name="actionname")
	private String actionName;

	@Column(name="policyname")
	private String policyName;

	@Column(name="workflowname")
	private String workflowName;

	@Column(name="groupName")
	private String groupName;

	@Column(name="jobtype")
	private String jobType;

	// Stored as the constant's name, so renaming a JobStatus constant leaves existing rows
	// unreadable as that value.
	@Enumerated(EnumType.STRING)
	private NetworkerJobStatus.JobStatus status;

	// Mapped with the Hibernate text type rather than a length-limited varchar column.
	@Lob
	@Type(type="text")
	@Column(name="joboutput")
	private String jobOutput;

	@Lob
	@Type(type="text")
	@Column(name="jobcmd")
	private String jobCmd;

	@Column(name="joblogpath")
	private String jobLogPath;

	@Column(name="previousjobid")
	private String previousJobId;

	// The 'Z' in the pattern is a quoted literal, so the written text carries no offset of its
	// own; the zone used is the one the Jackson mapper is configured with.
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	@Column(name="starttime")
	private Date startTime;

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	@Column(name="endtime")
	private Date endTime;

	// Marked for Spring Data auditing, but the constructor and setter also write it directly.
	@LastModifiedDate
	@Column(name="lastupdated")
	private Date lastUpdated;

	@Column(name="serverid")
	private String serverId;

	// This is a primitive long, so a new Action() holds 0, and a NULL in this column cannot be
	// assigned to it when loading.
	@Column(name = "duration")
	private long duration;

	@Column(name = "uniqueAction")
	private String uniqueAction;

	// Carries no mapping annotation, so how JPA stores it depends on how ActionJobData is
	// declared.
	private ActionJobData jobData;
	
	// Lists only the identifying fields and status, leaving out the LOB output and command text.
	@Override
	public String toString() {
		return "Action [id=" + jobId + ", actionName=" + actionName + ", workflowName=" + workflowName
				+ ", policyName=" + policyName + ", type=" + jobType + ", status=" + status + "]";
	}

	// Assigns every argument as given, in field order, with no checks. The Date arguments are kept
	// by reference, so later changes to those Date objects show through this entity.
	public Action(String jobId, String workflowJobId, String actionName, String policyName, String workflowName,
			String groupName, String jobType, NetworkerJobStatus.JobStatus status, String jobOutput, String jobCmd,
			String jobLogPath, String previousJobId, Date startTime, Date endTime, Date lastUpdated, String serverId,
			long duration, String uniqueAction, ActionJobData jobData) {
		this.jobId = jobId;
		this.workflowJobId = workflowJobId;
		this.actionName = actionName;
		this.policyName = policyName;
		this.workflowName = workflowName;
		this.groupName = groupName;
		this.jobType = jobType;
		this.status = status;
		this.jobOutput = jobOutput;
		this.jobCmd = jobCmd;
		this.jobLogPath = jobLogPath;
		this.previousJobId = previousJobId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.lastUpdated = lastUpdated;
		this.serverId = serverId;
		this.duration = duration;
		this.uniqueAction = uniqueAction;
		this.jobData = jobData;
	}

	// JPA and Jackson need this no-argument constructor to create an instance before filling its
	// fields.
	public Action() {

	}

	public String getJobId() {
		return jobId;
	}

	public String getWorkflowJobId() {
		return workflowJobId;
	}

	public String getActionName() {
		return actionName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getJobType() {
		return jobType;
	}

	public NetworkerJobStatus.JobStatus getStatus() {
		return status;
	}

	public String getJobOutput() {
		return jobOutput;
	}

	public String getJobCmd() {
		return jobCmd;
	}

	public String getJobLogPath() {
		return jobLogPath;
	}

	public String getPreviousJobId() {
		return previousJobId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public String getServerId() {
		return serverId;
	}

	public long getDuration() {
		return duration;
	}

	public String getUniqueAction() {
		return uniqueAction;
	}

	public ActionJobData getJobData() {
		return jobData;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setWorkflowJobId(String workflowJobId) {
		this.workflowJobId = workflowJobId;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public void setStatus(NetworkerJobStatus.JobStatus status) {
		this.status = status;
	}

	public void setJobOutput(String jobOutput) {
		this.jobOutput = jobOutput;
	}

	public void setJobCmd(String jobCmd) {
		this.jobCmd = jobCmd;
	}

	public void setJobLogPath(String jobLogPath) {
		this.jobLogPath = jobLogPath;
	}

	public void setPreviousJobId(String previousJobId) {
		this.previousJobId = previousJobId;
	}

	// Carries the same pattern as the field, so JSON input is parsed from the same text shape that
	// is written on output.
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setUniqueAction(String uniqueAction) {
		this.uniqueAction = uniqueAction;
	}

	public void setJobData(ActionJobData jobData) {
		this.jobData = jobData;
	}
}
