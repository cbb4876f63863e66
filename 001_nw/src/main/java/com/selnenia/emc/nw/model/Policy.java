/*
 * Holds one policy's name, status, last run time, duration and workflows for display, with no
 * persistence mapping.
 */
package com.selnenia.emc.nw.model;

import com.selnenia.emc.nw.common.NetworkerJobStatus;

import java.util.Date;
import java.util.List;

public class Policy {

	private String name;
	private NetworkerJobStatus.JobStatus status;
	/**
	 * The field name lasrRunTime is used in getters and setters, so the JSON property is named
	 * lasrRunTime too.
	 */
	private Date lasrRunTime;
	private long duration;
	private List<Workflow> workflows;

	@Override
	public String toString() {
		// Labels lasrRunTime as startTime in the output, and leaves out duration and workflows.
		return "Policy [policyName=" + name + 
		", status=" + status + 
		", startTime=" + lasrRunTime + "]";
	}

	/**
	 * The workflow list and the Date are stored by reference, so later changes made by the caller
	 * show through this object.
	 */
	public Policy(String name, NetworkerJobStatus.JobStatus status, Date lasrRunTime, long duration, List<Workflow> workflows) {
		this.name = name;
		this.status = status;
		this.lasrRunTime = lasrRunTime;
		this.duration = duration;
		this.workflows = workflows;
	}
	
	public Policy(){}

	public String getName() {
		return name;
	}

	public NetworkerJobStatus.JobStatus getStatus() {
		return status;
	}

	public Date getLasrRunTime() {
		return lasrRunTime;
	}

	public long getDuration() {
		return duration;
	}

	public List<Workflow> getWorkflows() {
		return workflows;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(NetworkerJobStatus.JobStatus status) {
		this.status = status;
	}

	public void setLasrRunTime(Date lasrRunTime) {
		this.lasrRunTime = lasrRunTime;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setWorkflows(List<Workflow> workflows) {
		this.workflows = workflows;
	}

}
