/*
 * Declares one JWT-based check for a path that may throw RestException.
 */
package com.selnenia.emc.nw.monitoring.nwrestapi;

import com.selnenia.emc.nw.monitoring.exception.RestException;

public interface AuthApiif {

	boolean validateAuthCWithJWT(String path, String authManagerCode, String jwtToken) throws RestException;

}
