package com.selnenia.emc.nw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * ResourceCountRequest Class wrap the input to the fetch count api 
 **/

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceCountRequest {
	
	/**
	 * Each count type has a boolean flag and, except for clients, a filter map beside it. Flags
	 * are primitives, so a flag missing from the request JSON reads as false.
	 */
	private boolean policiesCountFetch;
	/**
	 * A filter map missing from the request stays null, not empty. Jackson fills Object values
	 * with plain types such as String, Integer, List or LinkedHashMap, so check the type before
	 * casting.
	 */
	private Map<String, Object> policyFilters;
	
	private boolean workflowsCountFetch;
	private Map<String, Object> workflowFilters;
	
	private boolean actionsCountFetch;
	private Map<String, Object> actionFilters;
	
	/**
	 * clientFilters is declared further down, after the job fields. Field order has no effect on
	 * JSON binding.
	 */
	private boolean clientsCountFetch;
	
	private boolean jobsCountFetch;
	private Map<String, Object> jobFilters;

	private Map<String , Object> clientFilters;
	
	private boolean detailsCountFetch;
	private Map<String, Object> detailsFilters;
	
	/**
	 * @return the policiesCountFetch
	 */
	public boolean isPoliciesCountFetch() {
		// Jackson maps an "is" getter to the name without the prefix, e.g. isPoliciesCountFetch to
		// policiesCountFetch. Renaming a getter therefore renames the JSON property.
		return policiesCountFetch;
	}
	/**
	 * @return the policyFilters
	 */
	public Map<String, Object> getPolicyFilters() {
		return policyFilters;
	}
	/**
	 * @return the workflowsCountFetch
	 */
	public boolean isWorkflowsCountFetch() {
		return workflowsCountFetch;
	}
	/**
	 * @return the workflowFilters
	 */
	public Map<String, Object> getWorkflowFilters() {
		return workflowFilters;
	}
	
	/**
	 * @return the actionsCountFetch
	 */
	public boolean isActionsCountFetch() {
		return actionsCountFetch;
	}
	/**
	 * @return the actionFilters
	 */
	public Map<String, Object> getActionFilters() {
		return actionFilters;
	}
	
	/**
	 * @return the clientsCountFetch
	 */
	public boolean isClientsCountFetch() {
		return clientsCountFetch;
	}
	/**
	 * @return the jobsCountFetch
	 */
	public boolean isJobsCountFetch() {
		return jobsCountFetch;
	}
	/**
	 * @return the jobFilters
	 */
	public Map<String, Object> getJobFilters() {
		return jobFilters;
	}
	/**
	 * @return the clientFilters
	 */
	public Map<String, Object> getClientFilters() {
		return clientFilters;
	}
	
	/**
	 * @return the detailsCountFetch
	 */
	public boolean isDetailsCountFetch() {
		return detailsCountFetch;
	}
	/**
	 * @return the detailsFilters
	 */
	public Map<String, Object> getDetailsFilters() {
		return detailsFilters;
	}
	/**
	 * @param policiesCountFetch the policiesCountFetch to set
	 */
	public void setPoliciesCountFetch(boolean policiesCountFetch) {
		this.policiesCountFetch = policiesCountFetch;
	}
	/**
	 * @param policyFilters the policyFilters to set
	 */
	public void setPolicyFilters(Map<String, Object> policyFilters) {
		// Stores the given map itself, not a copy. The same holds for every filter setter here.
		this.policyFilters = policyFilters;
	}
	/**
	 * @param workflowsCountFetch the workflowsCountFetch to set
	 */
	public void setWorkflowsCountFetch(boolean workflowsCountFetch) {
		this.workflowsCountFetch = workflowsCountFetch;
	}
	/**
	 * @param workflowFilters the workflowFilters to set
	 */
	public void setWorkflowFilters(Map<String, Object> workflowFilters) {
		this.workflowFilters = workflowFilters;
	}
	
	/**
	 * @param actionsCountFetch the actionsCountFetch to set
	 */
	public void setActionsCountFetch(boolean actionsCountFetch) {
		this.actionsCountFetch = actionsCountFetch;
	}
	/**
	 * @param actionFilters the actionFilters to set
	 */
	public void setActionFilters(Map<String, Object> actionFilters) {
		this.actionFilters = actionFilters;
	}
	/**
	 * @param clientsCountFetch the client Count Fetch to set
	 */
	public void setClientsCountFetch(boolean clientsCountFetch) {
		this.clientsCountFetch = clientsCountFetch;
	}
	
	/**
	 * @param jobsCountFetch the jobsCountFetch to set
	 */
	public void setJobsCountFetch(boolean jobsCountFetch) {
		this.jobsCountFetch = jobsCountFetch;
	}
	/**
	 * @param jobFilters the jobFilters to set
	 */
	public void setJobFilters(Map<String, Object> jobFilters) {
		this.jobFilters = jobFilters;
	}
	/**
	 * @param clientFilters the clientFilters to set
	 */
	public void setClientFilters(Map<String, Object> clientFilters) {
		this.clientFilters = clientFilters;
	}
	/**
	 * @param detailsCountFetch the detailsCountFetch to set
	 */
	public void setDetailsCountFetch(boolean detailsCountFetch) {
		this.detailsCountFetch = detailsCountFetch;
	}
	/**
	 * @param detailsFilters the detailsFilters to set
	 */
	public void setDetailsFilters(Map<String, Object> detailsFilters) {
		this.detailsFilters = detailsFilters;
	}
	

}
