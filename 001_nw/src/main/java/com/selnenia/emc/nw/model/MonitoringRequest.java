/*
 * Carries the query parameters for a monitoring request, bound from JSON by Jackson: a type, a
 * time window, sorting, filters, paging, policy, workflow and action names, a selected job id, and
 * two flags. It only stores values; nothing here parses, checks or applies them.
 */
package com.selnenia.emc.nw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;

/**
 * Unknown JSON properties are dropped instead of failing the bind, so a client may send extra
 * fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MonitoringRequest {

	private String type;
	/**
	 * Start and end times are kept as raw strings. Their format is not parsed or checked here.
	 */
	private String startTime;
	private String endTime;
	/**
	 * filter is an array that stays null when the JSON has no filter. An empty JSON array gives a
	 * zero-length array instead.
	 */
	private KeyValue sort;
	private KeyValue[] filter;
	/**
	 * The paging ints default to 0 when absent and have no range check, so a request without
	 * pageLimit keeps a limit of 0.
	 */
	private int pageNumber;
	private int pageLimit;
	/**
	 * lastRun and noRun are false when the JSON leaves them out.
	 */
	private boolean lastRun;
	private String policyName;
	private String workflowName;
	private String actionName;
	private String selectedJobId;
	private boolean noRun;
	
	@Override
	public String toString() {
		// Arrays.toString prints each filter entry's own toString, or the word null when the array
		// is null.
		return "MonitoringRequest [type=" + type + ", startTime=" + startTime + ", endTime=" + endTime + ", sort="
				+ sort + ", filter=" + Arrays.toString(filter) + ", pageNumber=" + pageNumber + ", pageLimit="
				+ pageLimit + ", lastRun=" + lastRun + ", policyName=" + policyName
				+ ", actionName=" + actionName + ", selectedJobId=" + selectedJobId + "]";
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public KeyValue getSort() {
		return sort;
	}

	public void setSort(KeyValue sort) {
		this.sort = sort;
	}

	/**
	 * Returns the stored array itself, so changing an element changes this request.
	 */
	public KeyValue[] getFilter() {
		return filter;
	}

	public void setFilter(KeyValue[] filter) {
		this.filter = filter;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageLimit() {
		return pageLimit;
	}

	public void setPageLimit(int pageLimit) {
		this.pageLimit = pageLimit;
	}

	public boolean isLastRun() {
		return lastRun;
	}

	public void setLastRun(boolean lastRun) {
		this.lastRun = lastRun;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public String getActionName() {
		return actionName;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getSelectedJobId() {
		return selectedJobId;
	}

	public void setSelectedJobId(String selectedJobId) {
		this.selectedJobId = selectedJobId;
	}

	public boolean isNoRun() {
		return noRun;
	}

	public void setNoRun(boolean noRun) {
		this.noRun = noRun;
	}
	
}
