package com.selnenia.emc.nw.monitoring.services;

import com.selnenia.emc.nw.model.ActionDetails;
import com.selnenia.emc.nw.model.ActivityCountByStatus;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.ResourceCountRequest;
import com.selnenia.emc.nw.monitoring.exception.RestException;

import java.util.List;

/**
 * Interface to get the action details
 *
 */
public interface ActionService {

	/**
	 * get the actions based on the provided monitoring request
	 * @param monRequest Filtering/search request details
	 * @return Paginates response with the filtered search result
	 */
	PageDetails getActions(MonitoringRequest monRequest) throws RestException;

	/**
	 * Gets the action count details by status
	 *
	 * @param req
	 * @param activityCountByStatus
	 */
	void getCountByStatus(ResourceCountRequest req, ActivityCountByStatus activityCountByStatus)
			throws RestException;

	/**
	 * Gets the action details count based on each action status
	 */
	void getActionDetailsStatusCount(ResourceCountRequest count, ActivityCountByStatus active) throws RestException;

	/**
	 * Gets the action details
	 */
	ActionDetails getActionDetails(int actionId, boolean summaryReq) throws RestException;

	/**
	 * get the unique action list for the provided monitoring request
	 * @param monRequest - Filtering/search request details
	 * @return List of unique values present in the system
	 */
	List<String> getUniqueActions(MonitoringRequest monRequest) throws RestException;

	/**
	 * get the last run actions for the provided monitoring request
	 * @param monitoringRequest - Filtering/search request details
	 * @return Paginates response with the filtered search result
	 */
	PageDetails getLastRunActions(MonitoringRequest monitoringRequest) throws RestException;

	/**
	 * Paginated like getActions and getLastRunActions. Every filter, including whatever selects
	 * the workflow, travels inside the MonitoringRequest, since there is no separate id parameter.
	 * Failures surface as RestException.
	 */
	PageDetails getActionsForWorkflowId(MonitoringRequest monRequest) throws RestException;
}
