/*
 * Carries count summaries for policies, workflows, actions, clients and jobs, together with a
 * boolean flag per category and optional lists of unique names. The five String-keyed maps and the
 * status-keyed map start empty. The four name lists start null until a setter fills them. Nothing
 * here links a flag to its map, so a caller may set a flag without filling the matching counts, or
 * the reverse.
 */
package com.selnenia.emc.nw.model;

import com.selnenia.emc.nw.common.NetworkerJobStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityCountByStatus {
	
	/**
	 * The fetch flags default to false, and this class changes them only through the plain
	 * setters.
	 */
	private boolean policyCountFetch;
	private boolean workflowsCountFetch;
	private boolean actionsCountFetch;
	private boolean clientsCountFetch;
	private boolean jobsCountFetch;
	
	/**
	 * Plain HashMaps: iteration order is undefined, concurrent writes need outside
	 * synchronisation, and get on a missing key returns null rather than zero.
	 */
	private Map<String, Long> policyCount;
	private Map<String, Long> workflowsCount;
	private Map<String, Long> actionCount;
	private Map<String, Long> clientCount;
	private Map<String, Long> jobCount;
	/**
	 * Keyed by the job status enum rather than by a string name, unlike the other count maps.
	 */
	private Map<NetworkerJobStatus.JobStatus, Long> detailsCount;
	/**
	 * The constructor does not set the four name lists, so their getters return null until the
	 * matching setter has run; callers must check before iterating.
	 */
	private List<String> workflowUniqueNames;
	private List<String> policyUniqueNames;
	private List<String> actionUniqueNames;
	private List<String> clientUniqueNames;

	
	/**
	 * Only the maps are created here; a setter replaces the map outright, and passing null makes
	 * the matching getter return null.
	 */
	public ActivityCountByStatus() {
		policyCount = new HashMap<String, Long>();
		workflowsCount = new HashMap<String, Long>();
		actionCount = new HashMap<String, Long>();
		clientCount = new HashMap<String, Long>();
		jobCount = new HashMap<String, Long>();
		detailsCount = new HashMap<NetworkerJobStatus.JobStatus, Long>();
	}

	public boolean isPolicyCountFetch() {
		return policyCountFetch;
	}

	public boolean isWorkflowsCountFetch() {
		return workflowsCountFetch;
	}

	public boolean isActionsCountFetch() {
		return actionsCountFetch;
	}

	public boolean isClientsCountFetch() {
		return clientsCountFetch;
	}

	public boolean isJobsCountFetch() {
		return jobsCountFetch;
	}

	public Map<String, Long> getPolicyCount() {
		return policyCount;
	}

	public Map<String, Long> getWorkflowsCount() {
		return workflowsCount;
	}

	public Map<String, Long> getActionCount() {
		return actionCount;
	}

	public Map<String, Long> getClientCount() {
		return clientCount;
	}

	public Map<String, Long> getJobCount() {
		return jobCount;
	}

	public Map<NetworkerJobStatus.JobStatus, Long> getDetailsCount() {
		return detailsCount;
	}

	public List<String> getWorkflowUniqueNames() {
		return workflowUniqueNames;
	}

	public List<String> getPolicyUniqueNames() {
		return policyUniqueNames;
	}

	public List<String> getActionUniqueNames() {
		return actionUniqueNames;
	}

	public List<String> getClientUniqueNames() {
		return clientUniqueNames;
	}

	public void setPolicyCountFetch(boolean policyCountFetch) {
		this.policyCountFetch = policyCountFetch;
	}

	public void setWorkflowsCountFetch(boolean workflowsCountFetch) {
		this.workflowsCountFetch = workflowsCountFetch;
	}

	public void setActionsCountFetch(boolean actionsCountFetch) {
		this.actionsCountFetch = actionsCountFetch;
	}

	public void setClientsCountFetch(boolean clientsCountFetch) {
		this.clientsCountFetch = clientsCountFetch;
	}

	public void setJobsCountFetch(boolean jobsCountFetch) {
		this.jobsCountFetch = jobsCountFetch;
	}

	public void setPolicyCount(Map<String, Long> policyCount) {
		this.policyCount = policyCount;
	}

	public void setWorkflowsCount(Map<String, Long> workflowsCount) {
		this.workflowsCount = workflowsCount;
	}

	public void setActionCount(Map<String, Long> actionCount) {
		this.actionCount = actionCount;
	}

	public void setClientCount(Map<String, Long> clientCount) {
		this.clientCount = clientCount;
	}

	public void setJobCount(Map<String, Long> jobCount) {
		this.jobCount = jobCount;
	}

	public void setDetailsCount(Map<NetworkerJobStatus.JobStatus, Long> detailsCount) {
		this.detailsCount = detailsCount;
	}

	public void setWorkflowUniqueNames(List<String> workflowUniqueNames) {
		this.workflowUniqueNames = workflowUniqueNames;
	}

	public void setPolicyUniqueNames(List<String> policyUniqueNames) {
		this.policyUniqueNames = policyUniqueNames;
	}

	public void setActionUniqueNames(List<String> actionUniqueNames) {
		this.actionUniqueNames = actionUniqueNames;
	}

	public void setClientUniqueNames(List<String> clientUniqueNames) {
		this.clientUniqueNames = clientUniqueNames;
	}	
}
