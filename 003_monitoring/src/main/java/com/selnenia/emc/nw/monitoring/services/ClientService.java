package com.selnenia.emc.nw.monitoring.services;

import com.selnenia.emc.nw.model.ActivityCountByStatus;
import com.selnenia.emc.nw.model.ClientDetails;
import com.selnenia.emc.nw.model.Jobs;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.ResourceCountRequest;
import com.selnenia.emc.nw.monitoring.exception.RestException;

import java.util.List;

/**
 * Client lookups for monitoring. Every method declares RestException. getCountByStatus returns
 * nothing and reports through the ActivityCountByStatus it is given, so the caller must supply
 * that object.
 */
public interface ClientService {

	/**
	 * Interface for getting the clients details
	 *
	 * @param monRequest Filtering/search request details
	 * @return Filtering/search result
	 */
	PageDetails getClients(MonitoringRequest monRequest) throws RestException;

	/**
	 * Interface for getting the client details
	 *
	 * @param clientId Client Id from UI to fetch details
	 * @return Client details which matches the provided client Id
	 */
	ClientDetails getClientDetails(String clientId) throws RestException;

	/**
	 * Interface to get list of unique client value
	 * for fetching the unique values present in the system
	 *
	 * @return List of unique values present in the system
	 */
	List<String> getUniqueClients(MonitoringRequest monRequest) throws RestException;

	/**
	 * Gets the clients of the action given in the request
	 *
	 * @param monRequest Filtering/search request details
	 */
	PageDetails getClientsForActionId(MonitoringRequest monRequest) throws RestException;

	/**
	 * Gets the client count details by status
	 *
	 * @param req
	 * @param activityCountByStatus
	 */
	void getCountByStatus(ResourceCountRequest req, ActivityCountByStatus activityCountByStatus)
			throws RestException;
	
	/**
	 * Gets the jobs of the given client
	 *
	 * @param clientId
	 */
	List<Jobs> getJobByClientId(String clientId) throws RestException;
}
