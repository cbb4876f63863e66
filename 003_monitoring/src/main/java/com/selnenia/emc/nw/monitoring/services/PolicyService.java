package com.selnenia.emc.nw.monitoring.services;

import com.selnenia.emc.nw.model.ActivityCountByStatus;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.PolicyDetails;
import com.selnenia.emc.nw.model.ResourceCountRequest;
import com.selnenia.emc.nw.monitoring.exception.RestException;

import java.util.List;

/**
 * Policy lookups. Unlike jobs and workflows, a single policy needs three String keys together:
 * policy id, core id and core location. getCountByStatus reports through the ActivityCountByStatus
 * passed in, since it returns nothing.
 */
public interface PolicyService {

	/**
	 * Interface to get list of policies
	 *
	 * @param monRequest Filtering/search request details
	 * @return Filtered list of policies
	 */
	PageDetails getPolicies(MonitoringRequest monRequest) throws RestException;

	/**
	 * Interface to get list of policies based on their last run
	 *
	 * @param monRequest Filtering/search request details
	 * @return Filtered list of policies
	 */
	PageDetails getPoliciesBasedOnLastRun(MonitoringRequest monRequest) throws RestException;

	/**
	 * Interface for getting the policy details for a given policy
	 *
	 * @param policyId policy object ID
	 * @param coreId   Core id for the given policy ID
	 * @param location Location of the core
	 * @return policy details for the given policyID
	 */
	PolicyDetails getPolicyDetails(String policyId, String coreId, String location) throws RestException;

	/**
	 * Gets the policy activity count details by status
	 *
	 * @param req
	 * @param activityCountByStatus
	 */
	void getCountByStatus(ResourceCountRequest req, ActivityCountByStatus activityCountByStatus) throws RestException;

	/**
	 * Interface to get list of Policies
	 * for fetching the unique list of policies present in the system
	 *
	 * @return List of unique values present in the system
	 */
	List<String> getUniquePolicies(MonitoringRequest monitoringRequest) throws RestException;
}
