/*
 * Serves workflow monitoring data. POST /workflows returns unique workflows, the last-run page or
 * a general page, depending on the request flags. The two GET routes take a numeric workflow id
 * and return either that workflow's details or a page of its actions.
 */
package com.selnenia.emc.nw.monitoring.controller;

import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.RestResponse;
import com.selnenia.emc.nw.model.WorkflowDetails;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.WorkflowService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WorkflowController {

	@Autowired
	private WorkflowService workflowService;

	@PostMapping(path = "/workflows", produces = "application/json")
	public RestResponse<?> getWorkflows(@RequestBody MonitoringRequest req) throws RestException {

		// noRun is checked before lastRun, so with both set the response is a List<String> rather
		// than a PageDetails. There is no selectedJobId branch here.
		if (req.isNoRun()) {
			List<String> workflows = workflowService.getUniqueWorkflows(req);
			return new RestResponse<>(workflows);
		} else if (req.isLastRun()) {
			PageDetails workflows = workflowService.getLastRunWorkflows(req);
			return new RestResponse<>(workflows);
		} else {
			PageDetails workflows = workflowService.getWorkflows(req);
			return new RestResponse<>(workflows);
		}
	}

	/**
	 * The id is bound as an int, so a non-numeric id fails at binding time with a Spring error
	 * rather than a RestException. The exception advice in this package therefore does not format
	 * that failure.
	 */
	@GetMapping(path = "/workflows/{id}", produces = "application/json")
	public RestResponse<?> getWorkflowDetails(@PathVariable(name = "id", required = true) int jobID)
			throws RestException {
		WorkflowDetails details = workflowService.getWorkflowDetails(jobID);
		return new RestResponse<WorkflowDetails>(details);
	}

	/**
	 * The page of actions is built from the id alone, with no request body, so no filter or paging
	 * fields from a MonitoringRequest apply to it.
	 */
	@GetMapping(path = "/workflows/{id}/actions", produces = "application/json")
	public RestResponse<?> getWorkflowActions(@PathVariable(name = "id", required = true) int jobID)
			throws RestException {
		PageDetails actions = workflowService.getWorkflowActions(jobID);
		return new RestResponse<>(actions);
	}
}
