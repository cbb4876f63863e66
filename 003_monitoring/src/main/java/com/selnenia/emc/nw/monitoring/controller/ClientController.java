/*
 * Exposes client monitoring data. POST /clients returns one of three results, depending on the
 * request: a list of unique clients, a page of clients for a selected id, or a general page. GET
 * /clients/{id} looks up one client by an identifier that arrives URL-encoded in the path.
 */
package com.selnenia.emc.nw.monitoring.controller;

import com.selnenia.emc.nw.model.ClientDetails;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.RestResponse;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.ClientService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ClientController {

	@Autowired
	private ClientService clientService;

	@PostMapping(path = "/clients", produces = "application/json")
	public RestResponse<?> getClients(@RequestBody MonitoringRequest req) throws RestException {
		// noRun is tested first and returns a List<String>, not a PageDetails page, so callers
		// must handle both shapes.
		if (req.isNoRun()) {
			List<String> clients = clientService.getUniqueClients(req);
			return new RestResponse<>(clients);

		} else if (req.getSelectedJobId() != null && !StringUtils.isEmpty(req.getSelectedJobId())) {
			PageDetails clients = clientService.getClientsForActionId(req);
			return new RestResponse<>(clients);
		} else {
			PageDetails clients = clientService.getClients(req);
			return new RestResponse<>(clients);
		}
	}

	@GetMapping(path = "/clients/{id}", produces = "application/json")
	public RestResponse<?> getClientDetails(@PathVariable(name = "id", required = true) String id) throws RestException {
		// The id starts as the raw path value, so a decoding failure still leaves a lookup key.
		String decodedUniqueClient = id;
		try {
			// Decoding turns escapes back into characters, so "host%3A1" becomes "host:1". A "+"
			// also becomes a space, so a client key with a literal plus must be sent as %2B.
			decodedUniqueClient = URLDecoder.decode(id, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported; the raw id is used otherwise
		}
		ClientDetails details = clientService.getClientDetails(decodedUniqueClient);
		return new RestResponse<ClientDetails>(details);
	}
}
