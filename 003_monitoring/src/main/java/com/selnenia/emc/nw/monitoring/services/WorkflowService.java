package com.selnenia.emc.nw.monitoring.services;

import com.selnenia.emc.nw.model.ActivityCountByStatus;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.ResourceCountRequest;
import com.selnenia.emc.nw.model.WorkflowDetails;
import com.selnenia.emc.nw.monitoring.exception.RestException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Workflow lookups use int ids. Every method declares RestException except getWorkflowActions.
 */
@Service
public interface WorkflowService {
	/**
	 * Interface to get list of workflows
	 *
	 * @param monRequest Filtering/search request details
	 * @return Paginates response with filtered search result
	 */
	PageDetails getWorkflows(MonitoringRequest monRequest) throws RestException;

	/**
	 * Interface to get list of workflows which were executed earlier in specified period
	 *
	 * @param monRequest Filtering/search request details
	 * @return Paginates response with filtered search result
	 */
	PageDetails getLastRunWorkflows(MonitoringRequest monRequest) throws RestException;
	
	/**
	 * Gets the workflow count details by status
	 *
	 * @param req
	 * @param activityCountByStatus
	 */
	void getCountByStatus(ResourceCountRequest req, ActivityCountByStatus activityCountByStatus)
			throws RestException;
	
	/**
	 * Gets the workflow details based on the workflow ID
	 * 
	 * @param workflowId
	 */
	WorkflowDetails getWorkflowDetails(int workflowId) throws RestException;
	
	/**
	 * Get the list of unique workflows for the given request.
	 * 
	 * @param monRequest
	 * @throws RestException
	 */
	List<String> getUniqueWorkflows(MonitoringRequest monRequest) throws RestException;

	/**
	 * Unlike the other methods here, this one declares no RestException, so implementations can
	 * only signal failure with unchecked exceptions.
	 */
	PageDetails getWorkflowActions(int workflowId);

}
