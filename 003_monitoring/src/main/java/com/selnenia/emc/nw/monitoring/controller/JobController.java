/*
 * Serves job monitoring data. POST /jobs returns a page of jobs, scoped to a selected id when one
 * is given. GET /jobs/{id} returns one job's details, optionally with work item detail.
 */
package com.selnenia.emc.nw.monitoring.controller;

import com.selnenia.emc.nw.model.JobsDetails;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.RestResponse;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.JobsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class JobController {

	@Autowired
	private JobsService jobsService;

	@PostMapping(path = "/jobs", produces = "application/json")
	public RestResponse<?> getSaveSets(@RequestBody MonitoringRequest req) throws RestException {

		// A non-empty selectedJobId narrows the page through getJobsForActionClientId; otherwise
		// the unscoped query runs. There is no noRun or lastRun branch here, so those flags are
		// not checked at this level and only travel on inside the request.
		if (req.getSelectedJobId() != null && !StringUtils.isEmpty(req.getSelectedJobId())) {
			PageDetails jobs = jobsService.getJobsForActionClientId(req);
			return new RestResponse<>(jobs);

		} else {
			PageDetails saveSets = jobsService.getJobs(req);
			return new RestResponse<>(saveSets);
		}

	}

	/**
	 * The id is bound as an int, so a non-numeric path segment fails during binding, before this
	 * method runs.
	 */
	@GetMapping(path = "/jobs/{id}", produces = "application/json")
	public RestResponse<?> getSaveSetDetails(@PathVariable(name = "id", required = true) int jobId,
			@RequestParam(name = "workItemDetail", required = false) String workItemDetail) throws RestException {
		boolean detail = false;
		// Only "true", in any letter case, sets detail. Any other value, or a missing parameter,
		// leaves it false.
		if (workItemDetail != null && workItemDetail.equalsIgnoreCase("true")) {
			detail = true;
		}
		JobsDetails details = jobsService.getJobsDetails(jobId, detail);
		return new RestResponse<JobsDetails>(details);
	}

}
