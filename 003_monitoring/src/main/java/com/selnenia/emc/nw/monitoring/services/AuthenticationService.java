package com.selnenia.emc.nw.monitoring.services;

import com.selnenia.emc.nw.monitoring.exception.RestException;

/**
 * RestService looks up its implementation by the qualifier AuthService.
 */
public interface AuthenticationService {

	/**
	 * This method validates the JWT.
	 * 
	 * @param jwt
	 * @param authServer
	 * @param authServerPort
	 * @return boolean
	 */
	boolean validateJWT(String jwt, String authServer, String authServerPort) throws RestException;
}
