/*
 * Builds one combined status-count result for the activity view. A single ActivityCountByStatus is
 * created per request and passed to the service for each fetch flag that is set. The return values
 * of those calls are not used, so results come back only through that shared object. The flags are
 * independent, so one call can ask for any mix of workflow, policy, action, client, job and
 * action-detail counts. With no flag set, the empty object is returned.
 */
package com.selnenia.emc.nw.monitoring.controller;

import com.selnenia.emc.nw.model.ActivityCountByStatus;
import com.selnenia.emc.nw.model.ResourceCountRequest;
import com.selnenia.emc.nw.model.RestResponse;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.ActionService;
import com.selnenia.emc.nw.monitoring.services.ClientService;
import com.selnenia.emc.nw.monitoring.services.JobsService;
import com.selnenia.emc.nw.monitoring.services.PolicyService;
import com.selnenia.emc.nw.monitoring.services.WorkflowService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ActivityCountController {

	@Autowired
	private WorkflowService workflowService;

	@Autowired
	private ActionService actionService;

	@Autowired
	private PolicyService policyService;

	@Autowired
	private JobsService jobsService;

	@Autowired
	private ClientService clientService;

	@PostMapping(path = "/activity/counts", produces = "application/json")
	public RestResponse<?> getStatusCounts(@RequestBody ResourceCountRequest resourceCountRequest)
			throws RestException {

		// The object is created fresh for each request, so counts from different calls never mix.
		// Services receive it in the order of the checks below.
		ActivityCountByStatus activityCountByStatus = new ActivityCountByStatus();

		if (resourceCountRequest.isWorkflowsCountFetch()) {
			workflowService.getCountByStatus(resourceCountRequest, activityCountByStatus);
		}
		if (resourceCountRequest.isPoliciesCountFetch()) {
			policyService.getCountByStatus(resourceCountRequest, activityCountByStatus);
		}
		if (resourceCountRequest.isActionsCountFetch()) {
			actionService.getCountByStatus(resourceCountRequest, activityCountByStatus);
		}
		if (resourceCountRequest.isClientsCountFetch()) {
			clientService.getCountByStatus(resourceCountRequest, activityCountByStatus);
		}
		if (resourceCountRequest.isJobsCountFetch()) {
			jobsService.getCountByStatus(resourceCountRequest, activityCountByStatus);
		}
		// Detail counts use a separate ActionService method from the actions count, so a request
		// can ask for action counts, detail counts, or both.
		if (resourceCountRequest.isDetailsCountFetch()) {
			actionService.getActionDetailsStatusCount(resourceCountRequest, activityCountByStatus);
		}

		return new RestResponse<>(activityCountByStatus);
	}

}
