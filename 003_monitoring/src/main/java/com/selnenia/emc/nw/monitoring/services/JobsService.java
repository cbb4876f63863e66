/*
 * Declares the job queries of the monitoring service: paged job lists filtered by a
 * MonitoringRequest, details of one job by numeric id, per-status counts written into a
 * caller-supplied ActivityCountByStatus, and paged jobs narrowed to an action and client.
 */
package com.selnenia.emc.nw.monitoring.services;

import com.selnenia.emc.nw.model.ActivityCountByStatus;
import com.selnenia.emc.nw.model.JobsDetails;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.ResourceCountRequest;
import com.selnenia.emc.nw.monitoring.exception.RestException;

public interface JobsService {

	PageDetails getJobs(MonitoringRequest monRequest) throws RestException;

	JobsDetails getJobsDetails(int jobId, boolean isUIRequest) throws RestException;

	/**
	 * Gets the client job count details by status
	 * 
	 * @param req
	 * @param activityCountByStatus
	 */
	void getCountByStatus(ResourceCountRequest req, ActivityCountByStatus activityCountByStatus)
			throws RestException;

	PageDetails getJobsForActionClientId(MonitoringRequest monitoringRequest) throws RestException;
}
