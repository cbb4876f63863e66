/*
 * Persists one client-level job record as a JPA entity. Each record is keyed by jobId and tagged
 * with the policy, workflow, action and group it ran under. It also holds the status, size, rate,
 * duration, start and end times. Jackson omits null fields and writes dates as strings in a fixed
 * pattern; the same pattern on the date setters governs parsing.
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

import org.springframework.data.annotation.LastModifiedDate;

/**
 * NON_NULL omits only null reference fields; the primitives adhoc, clientLevelRate,
 * clientLevelTotalSize and duration are always written, as false or 0 when unset.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@Entity
public class Client {
	
	/**
	 * jobId is the primary key, stored in the column named id; two objects with the same jobId
	 * refer to the same row.
	 */
	@Id
	@Column(name = "id")
	private String jobId;
	@Column(name = "clientname")
	private String clientName;
	@Column(name = "policyname")
	private String policyName;
	@Column(name = "workflowname")
	private String workflowName;
	@Column(name = "actionname")
	private String actionName;
	@Column(name = "groupname")
	private String groupName;
	@Column(name = "actionjobid")
	private String actionJobId;
	/**
	 * Saved as the enum constant's name, so renaming a constant in NetworkerJobStatus.JobStatus
	 * would no longer match the values already stored.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "status")
	private NetworkerJobStatus.JobStatus status;
	@Column(name = "adhoc")
	private boolean adhoc;
	/**
	 * The Java names carry a clientLevel prefix but the columns are named rate and size; queries
	 * against the table must use the column names.
	 */
	@Column(name = "rate")
	private long clientLevelRate;
	@Column(name = "size")
	private long clientLevelTotalSize;
	@Column(name = "duration")
	private long duration;
	/**
	 * The trailing 'Z' is a quoted literal, so the pattern prints the letter Z while the actual
	 * zone comes from Jackson's configured time zone, not from the pattern.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	@Column(name = "starttime")
	private Date startTime;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	@Column(name = "endtime")
	private Date endTime;
	@LastModifiedDate
	@Column(name = "lastupdated")
	private Date lastUpdated;

	/**
	 * Includes only id, clientName and status, so log lines show no times, sizes or policy names.
	 */
	@Override
	public String toString() {
		return "Client [id=" + jobId + ", clientName=" + clientName + ", status=" + status + "]";
	}

	/**
	 * Takes every field in declaration order, including lastUpdated, and assigns each one without
	 * checks.
	 */
	public Client(String jobId, String clientName, String policyName, String workflowName, String actionName,
			String groupName, String actionJobId, NetworkerJobStatus.JobStatus status, boolean adhoc, long clientLevelRate,
			long clientLevelTotalSize, long duration, Date startTime, Date endTime, Date lastUpdated) {
		super();
		this.jobId = jobId;
		this.clientName = clientName;
		this.policyName = policyName;
		this.workflowName = workflowName;
		this.actionName = actionName;
		this.groupName = groupName;
		this.actionJobId = actionJobId;
		this.status = status;
		this.adhoc = adhoc;
		this.clientLevelRate = clientLevelRate;
		this.clientLevelTotalSize = clientLevelTotalSize;
		this.duration = duration;
		this.startTime = startTime;
		this.endTime = endTime;
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Required by JPA and Jackson; all references start null and the primitives start at false or
	 * zero.
	 */
	public Client() {
	}
	
	public String getJobId() {
		return jobId;
	}

	public String getClientName() {
		return clientName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public String getActionName() {
		return actionName;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getActionJobId() {
		return actionJobId;
	}

	public NetworkerJobStatus.JobStatus getStatus() {
		return status;
	}

	public boolean isAdhoc() {
		return adhoc;
	}

	public long getClientLevelRate() {
		return clientLevelRate;
	}

	public long getClientLevelTotalSize() {
		return clientLevelTotalSize;
	}

	public long getDuration() {
		return duration;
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
	
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setActionJobId(String actionJobId) {
		this.actionJobId = actionJobId;
	}

	public void setStatus(NetworkerJobStatus.JobStatus status) {
		this.status = status;
	}

	public void setAdhoc(boolean adhoc) {
		this.adhoc = adhoc;
	}

	public void setClientLevelRate(long clientLevelRate) {
		this.clientLevelRate = clientLevelRate;
	}

	public void setClientLevelTotalSize(long clientLevelTotalSize) {
		this.clientLevelTotalSize = clientLevelTotalSize;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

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
}
