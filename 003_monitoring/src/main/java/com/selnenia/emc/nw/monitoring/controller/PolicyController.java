/*
 * Serves policy monitoring data. POST /policies returns a list of unique policies, a page based on
 * last runs, or a general page, depending on the request flags. GET /policies/{name} returns one
 * policy's details within a date range.
 */
package com.selnenia.emc.nw.monitoring.controller;

import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.PolicyDetails;
import com.selnenia.emc.nw.model.RestResponse;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.PolicyService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PolicyController {

	@Autowired
	private PolicyService policyService;

	@PostMapping(path = "/policies", produces = "application/json")
	public RestResponse<?> getPolicy(@RequestBody MonitoringRequest req) throws RestException {

		// noRun takes precedence over lastRun when both are set, and its branch returns a
		// List<String> instead of a PageDetails. Policies have no selectedJobId branch.
		if (req.isNoRun()) {
			List<String> policies = policyService.getUniquePolicies(req);
			return new RestResponse<>(policies);
		} else if (req.isLastRun()) {
			PageDetails policies = policyService.getPoliciesBasedOnLastRun(req);
			return new RestResponse<>(policies);
		} else {
			PageDetails policies = policyService.getPolicies(req);
			return new RestResponse<>(policies);
		}
	}

	/**
	 * Policies are addressed by name, not by a numeric id. Both fromDate and toDate are required
	 * query parameters, so Spring rejects a call missing either one before the service is reached.
	 * The dates are passed on as unparsed strings.
	 */
	@GetMapping(path = "/policies/{name}", produces = "application/json")
	public RestResponse<?> getPolicyDetails(@PathVariable(name = "name", required = true) String policyName,
			@RequestParam(name = "fromDate", required = true) String fromDate,
			@RequestParam(name = "toDate", required = true) String toDate) throws RestException {
		PolicyDetails details = policyService.getPolicyDetails(policyName, fromDate, toDate);
		return new RestResponse<PolicyDetails>(details);
	}

}
