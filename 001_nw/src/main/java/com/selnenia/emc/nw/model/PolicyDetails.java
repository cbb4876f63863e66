package com.selnenia.emc.nw.model;

import com.selnenia.emc.nw.common.NetworkerJobStatus;

import java.util.Map;

/**
 * The Class PolicyDetails.
 */
//No @Entity class
public class PolicyDetails {
	
	/** The name. */
	private String name;
	
	/** The status. */
	private NetworkerJobStatus.JobStatus status;
	
	/** The workflow status count. */
	private Map<String,  Long> workflowStatusCount;
	
	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public NetworkerJobStatus.JobStatus getStatus() {
		return status;
	}
	
	/**
	 * Gets the workflow status count.
	 *
	 * @return the workflow status count
	 */
	public Map<String, Long> getWorkflowStatusCount() {
		return workflowStatusCount;
	}
	
	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	public void setStatus(NetworkerJobStatus.JobStatus status) {
		this.status = status;
	}
	
	/**
	 * Sets the workflow status count.
	 *
	 * @param workflowStatusCount the workflow status count
	 */
	public void setWorkflowStatusCount(Map<String, Long> workflowStatusCount) {
		// Keeps the caller's map itself, not a copy, so later changes to it show through
		// getWorkflowStatusCount. Until set, the field is null rather than an empty map, so
		// readers must check for null first.
		this.workflowStatusCount = workflowStatusCount;
	}
	
}
