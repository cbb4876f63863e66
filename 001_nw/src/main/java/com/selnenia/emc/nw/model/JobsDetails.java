/*
 * Holds one job's values for the JSON answer, filled through the setters and read by Jackson
 * through the getters, whose names become the JSON property names. Besides the names that place
 * the job under a policy, workflow, action and client, it carries its type, level, pool, device
 * and volume texts, its timings and sizes, and the counts and names of its items per
 * NetworkerJobStatus.JobStatus.
 */
package com.selnenia.emc.nw.model;

import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The details of one job, as GET /jobs/{id} answers them.
 * Not an entity; null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobsDetails {

	private String jobId;
	private String saveSetName;
	private String clientName;
	private String actionName;
	private String workflowName;
	private String policyName;
	private String groupName;
	/**
	 * Free text as stored; the service test reads "clone job" for job 2011.
	 */
	private String type;
	private String status;
	private String level;
	/**
	 * The 'Z' in the pattern is quoted, so it is always printed as that letter and never computed
	 * from an offset.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date startTime;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date endTime;
	/**
	 * duration, rate, size and pss are primitives, so NON_NULL never leaves them out and unset
	 * values appear as 0 or false; the service test expects size 2048 for clone job 2011.
	 */
	private long duration;
	private long rate;
	private long size;
	/**
	 * True for a parallel save stream job. The service test finds it true for job 1009, whose
	 * itemStatusCount then counts its sessions, with Success 2.
	 */
	private boolean pss;
	private String pool;
	private String device;
	private String volume;
	/**
	 * Enum keys serialize as their constant names, so the JSON shows keys such as Success.
	 */
	private Map<NetworkerJobStatus.JobStatus, Long> itemStatusCount;
	/**
	 * Per status, the item names. The service test asks for these with workItemDetail=true.
	 */
	private Map<NetworkerJobStatus.JobStatus, List<String>> itemDetails;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getSaveSetName() {
		return saveSetName;
	}

	public void setSaveSetName(String saveSetName) {
		this.saveSetName = saveSetName;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getRate() {
		return rate;
	}

	public void setRate(long rate) {
		this.rate = rate;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isPss() {
		return pss;
	}

	public void setPss(boolean pss) {
		this.pss = pss;
	}

	public String getPool() {
		return pool;
	}

	public void setPool(String pool) {
		this.pool = pool;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

	public Map<NetworkerJobStatus.JobStatus, Long> getItemStatusCount() {
		return itemStatusCount;
	}

	public void setItemStatusCount(Map<NetworkerJobStatus.JobStatus, Long> itemStatusCount) {
		this.itemStatusCount = itemStatusCount;
	}

	public Map<NetworkerJobStatus.JobStatus, List<String>> getItemDetails() {
		return itemDetails;
	}

	public void setItemDetails(Map<NetworkerJobStatus.JobStatus, List<String>> itemDetails) {
		this.itemDetails = itemDetails;
	}
}
