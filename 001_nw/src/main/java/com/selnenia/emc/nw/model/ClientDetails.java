/*
 * Holds one client run's values for the JSON answer. The values are filled through the setters and
 * read by Jackson through the getters, whose names become the property names. itemStatusCount
 * splits the client's items by NetworkerJobStatus.JobStatus; the service test reads Success as 1
 * for client 2001_c2.
 */
package com.selnenia.emc.nw.model;

import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.Map;

/**
 * The details of one client of an action, as GET /clients/{id} answers them.
 * Not an entity; null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientDetails {

	private String clientName;
	private String actionName;
	private String workflowName;
	private String policyName;
	private String groupName;
	private String status;
	/**
	 * Dates go out as text in this pattern, and its quoted 'Z' is printed as a fixed letter, not
	 * taken from the zone.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date startTime;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date endTime;
	/**
	 * duration, rate and size are primitives, so they always appear in the JSON, as 0 when never
	 * set; the service test expects size 4096 for client 2001_c2.
	 */
	private long duration;
	private long rate;
	private long size;
	/**
	 * Always present too, false unless set.
	 */
	private boolean adhoc;
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	private Date lastSuccessfulRun;
	/**
	 * Keyed by the JobStatus constants, which appear as their names in the JSON. A status with no
	 * entry is simply absent, as the exact {"Success":1} that the service test reads for client
	 * 1001_c4 shows.
	 */
	private Map<NetworkerJobStatus.JobStatus, Long> itemStatusCount;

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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public boolean isAdhoc() {
		return adhoc;
	}

	public void setAdhoc(boolean adhoc) {
		this.adhoc = adhoc;
	}

	public Date getLastSuccessfulRun() {
		return lastSuccessfulRun;
	}

	public void setLastSuccessfulRun(Date lastSuccessfulRun) {
		this.lastSuccessfulRun = lastSuccessfulRun;
	}

	public Map<NetworkerJobStatus.JobStatus, Long> getItemStatusCount() {
		return itemStatusCount;
	}

	public void setItemStatusCount(Map<NetworkerJobStatus.JobStatus, Long> itemStatusCount) {
		this.itemStatusCount = itemStatusCount;
	}
}
