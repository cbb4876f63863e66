package com.selnenia.emc.nw.monitoring.services;

import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.monitoring.exception.RestException;

/**
 * Session lookups. Both methods return paginated results filtered by the MonitoringRequest. For
 * the second method, the action and client also come from that request.
 */
public interface SessionService {

	/**
	 * Interface to get list of sessions
	 *
	 * @param monRequest Filtering/search request details
	 * @return Paginates filtering/search result
	 */
	PageDetails getSessions(MonitoringRequest monRequest) throws RestException;

	/**
	 * Fetches the sessions based on the provided action and client
	 *
	 * @param monitoringRequest Filtering/search request details
	 */
	PageDetails getSessionsForActionClientId(MonitoringRequest monitoringRequest) throws RestException;
}
