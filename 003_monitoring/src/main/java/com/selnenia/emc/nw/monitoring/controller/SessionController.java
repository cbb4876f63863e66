/*
 * Serves session monitoring data through POST /sessions. It returns a page of sessions, either
 * scoped by the request's selected id or unscoped.
 */
package com.selnenia.emc.nw.monitoring.controller;

import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.RestResponse;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.JobsService;
import com.selnenia.emc.nw.monitoring.services.SessionService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SessionController {

	@Autowired
	private SessionService sessionService;

	@Autowired
	private JobsService jobsService;

	private final static Logger logger = LogManager.getLogger("Monitoring");

	@PostMapping(path = "/sessions", produces = "application/json")
	public RestResponse<?> getSessions(@RequestBody MonitoringRequest req) throws RestException {

		// A null or empty selectedJobId selects the unscoped query. Sessions have no noRun or
		// lastRun branch, so this check alone picks the service method. Both branches return
		// PageDetails, so the response shape is the same either way.
		if (req.getSelectedJobId() != null && !StringUtils.isEmpty(req.getSelectedJobId())) {
			PageDetails sessions = sessionService.getSessionsForActionClientId(req);
			return new RestResponse<>(sessions);

		} else {
			PageDetails sessions = sessionService.getSessions(req);
			return new RestResponse<>(sessions);
		}

	}

}
