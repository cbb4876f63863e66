/*
 * Serves action listings over HTTP. A POST to /actions picks one ActionService query from the
 * flags in the MonitoringRequest body, and a GET on /actions/{id} returns one action's details.
 * Each route wraps the service result in a RestResponse. A RestException from the service is not
 * caught here, so it reaches ExceptionHandlingController, which turns it into an error response.
 */
package com.selnenia.emc.nw.monitoring.controller;

import com.selnenia.emc.nw.model.ActionDetails;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.RestResponse;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.ActionService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ActionController {

	@Autowired
	private ActionService actionService;

	@PostMapping(path = "/actions", produces = "application/json")
	public RestResponse<?> getActions(@RequestBody MonitoringRequest req) throws RestException {
		// noRun is checked first and wins over every other flag. Its branch returns a plain
		// List<String> of unique actions rather than a PageDetails page, so the shape of the
		// response body depends on the branch taken.
		if (req.isNoRun()) {
			List<String> actions = actionService.getUniqueActions(req);
			return new RestResponse<>(actions);
		}
		// An empty selectedJobId counts as no selection, so a request with "" falls through to the
		// lastRun or default branch. A non-empty id wins over lastRun.
		if (req.getSelectedJobId() != null && !StringUtils.isEmpty(req.getSelectedJobId())) {
			PageDetails actions = actionService.getActionsForWorkflowId(req);
			return new RestResponse<>(actions);
		} else if (req.isLastRun()) {
			PageDetails actions = actionService.getLastRunActions(req);
			return new RestResponse<>(actions);
		} else {

			// This branch runs when noRun and lastRun are both false and no job id is selected.
			PageDetails actions = actionService.getActions(req);
			return new RestResponse<>(actions);
		}

	}

	@GetMapping(path = "/actions/{id}", produces = "application/json")
	public RestResponse<?> getActionDetails(
			@PathVariable(name = "id", required = true) int jobID,
			@RequestParam(name = "workItemDetail", required = false) String workItemDetail) throws RestException {
		boolean detail=false;
		// Only the text "true", in any letter case, turns detail on. A missing parameter, "yes" or
		// "1" all leave it false.
		if (workItemDetail != null && workItemDetail.equalsIgnoreCase("true")) {
			detail = true;
		}
		ActionDetails details = actionService.getActionDetails(jobID,detail);
		return new RestResponse<>(details);
	}
}
