/*
 * Carries one action run's values from the code that fills them through the setters to Jackson,
 * which reads them back through the getters. Each getter's name becomes the JSON property, so
 * renaming a getter renames what callers receive. Next to the run's names, times and texts, two
 * maps split the run's work items by NetworkerJobStatus.JobStatus: one counts them and one lists
 * their names.
 */
package com.selnenia.emc.nw.model;

import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The details of one action job, as GET /actions/{id} answers them.
 * Not an entity; null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActionDetails {

	private String jobId;
	private String actionName;
	private String workflowName;
	private String policyName;
	private String jobType;
	private String status;
	private String jobOutput;
	private String jobCmd;
	private String jobLogPath;
	/**
	 * The quoted 'Z' is a literal letter, so the text always ends in Z whatever time zone the
	 * formatter applies. The same pattern is repeated on all four date fields and has to be
	 * changed on each of them together.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date startTime;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date endTime;
	/**
	 * duration and rpsEnable are primitives and are never null, so NON_NULL never drops them; a
	 * value that was never set is written as 0 or false.
	 */
	private long duration;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date previousJobStartTime;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date lastSuccessfulRun;
	private boolean rpsEnable;
	/**
	 * Enum keys are written by their constant names, so the JSON holds keys such as Success or
	 * Pending, which is how the service test reads them.
	 */
	private Map<NetworkerJobStatus.JobStatus, Long> itemStatusCount;
	/**
	 * Per status, the names of the items in that state. The service test finds this filled for GET
	 * /actions/2020?workItemDetail=true, with Pending holding c2 and c3.
	 */
	private Map<NetworkerJobStatus.JobStatus, List<String>> itemDetails;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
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

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getJobOutput() {
		return jobOutput;
	}

	public void setJobOutput(String jobOutput) {
		this.jobOutput = jobOutput;
	}

	public String getJobCmd() {
		return jobCmd;
	}

	public void setJobCmd(String jobCmd) {
		this.jobCmd = jobCmd;
	}

	public String getJobLogPath() {
		return jobLogPath;
	}

	public void setJobLogPath(String jobLogPath) {
		this.jobLogPath = jobLogPath;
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

	public Date getPreviousJobStartTime() {
		return previousJobStartTime;
	}

	public void setPreviousJobStartTime(Date previousJobStartTime) {
		this.previousJobStartTime = previousJobStartTime;
	}

	public Date getLastSuccessfulRun() {
		return lastSuccessfulRun;
	}

	public void setLastSuccessfulRun(Date lastSuccessfulRun) {
		this.lastSuccessfulRun = lastSuccessfulRun;
	}

	public boolean isRpsEnable() {
		return rpsEnable;
	}

	public void setRpsEnable(boolean rpsEnable) {
		this.rpsEnable = rpsEnable;
	}

	/**
	 * Returns the map object itself, so a change a caller makes to it also changes this object.
	 */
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
