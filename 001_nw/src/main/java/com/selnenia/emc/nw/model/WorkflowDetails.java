/*
 * Holds one workflow run's values for the JSON answer, filled through the setters and read by
 * Jackson through the getters, whose names are the property names. Besides the run's own names,
 * times and output texts, it nests the list of the run's actions, so one answer carries the
 * workflow and its children.
 */
package com.selnenia.emc.nw.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

/**
 * The details of one workflow job, as GET /workflows/{id} answers them.
 * Not an entity; null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WorkflowDetails {

	private String jobId;
	private String workflowName;
	private String policyName;
	private String groupName;
	private String status;
	private String jobOutput;
	private String jobCmd;
	private String jobLogPath;
	/**
	 * The quoted 'Z' is a fixed letter in the output, not a zone computed from the date.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date startTime;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date endTime;
	/**
	 * A primitive, so it is always written, as 0 when never set.
	 */
	private long duration;
	/**
	 * Stays null when the run before this one is not known, and is then absent from the JSON.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date previousJobStartTime;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date lastSuccessfulRun;
	/**
	 * The run's actions; the service test expects three for workflow 2000.
	 */
	private List<Action> actions;

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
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

	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}
}
