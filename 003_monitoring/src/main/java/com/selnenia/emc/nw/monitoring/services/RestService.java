/*
 * Validates the JWT carried in an incoming request's jwt cookie. getConnInfo extracts the cookie
 * with getCookieValue and passes it to the injected AuthenticationService, with host and port left
 * null. A RestException from validation is logged and rethrown as UnauthorizedException with the
 * same message.
 */
package com.selnenia.emc.nw.monitoring.services;

import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.exception.UnauthorizedException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Validates the JWT carried by incoming requests
 *
 */
@Service
public class RestService {
	Logger logger = LoggerFactory.getLogger("monitoring");
	
	protected static final String JWT = "jwt";

	/**
	 * The bean named AuthService is injected, so an implementation must be registered under that
	 * qualifier.
	 */
	@Autowired
	@Qualifier("AuthService")
	AuthenticationService authService;

	/**
	 * Validates the JWT taken from the request's cookies
	 */
	public boolean getConnInfo(HttpServletRequest req) throws RestException {
		try {
			String jwt = this.getCookieValue(req, JWT);
			logger.info("Validating the JWT");
			return authService.validateJWT(jwt, null, null);
		} catch (RestException re) {
			logger.error(re.getErrMsg(), re);
			throw new UnauthorizedException(re.getMessage());
		}
	}
	
	private String getCookieValue(HttpServletRequest request, String cookieName) throws RestException {
	    Cookie[] cookies = request.getCookies();
	    // A request with no cookies at all fails here, before validation is attempted.
	    if (cookies == null || cookies.length == 0) {
	    	logger.warn("Request doesn't contain the access token");
	    	throw new UnauthorizedException("Request doesn't contain the access token");
	    }
	    for (int i = 0; i < cookies.length; i++) {
	        Cookie cookie = cookies[i];
	        // The comparison is case-sensitive, and if the name appears more than once the first
	        // matching cookie wins.
	        if (cookieName.equals(cookie.getName())) {
	            return (cookie.getValue());
	        }
	    }
	    // A request that has cookies but none named jwt gets null, which getConnInfo passes on to
	    // validateJWT unchanged.
	    return null;
	}

}
