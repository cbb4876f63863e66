/*
 * Checks a JWT against an AuthC server over HTTPS. validateAuthCWithJWT builds a fresh TLS 1.2
 * JAX-RS client, forms the base URL with getAuthCUrl, and sends a GET to api/sec/validateToken
 * with the token in the Authorization header. A 2xx response yields true. A null or non-2xx
 * response throws RestException, and any other exception is logged and surfaced as
 * WebApplicationException. The constants fix the scheme, the header name and the token prefix used
 * on every call.
 */
package com.selnenia.emc.nw.monitoring.nwrestapi.impl;

import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.nwrestapi.AuthApiif;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class AuthcApi implements AuthApiif {
	private static final Logger logger = LogManager.getLogger("monitoring");
	
	private static HostnameVerifier ignoreHostCheck;
	
	protected static final long DEFAULT_PORT = 9090L;
	
	protected static final String DEFAULT_PROTOCOL = "https";
	
	protected static final String AUTHORIZATION = "Authorization";
	
	/**
	 * The trailing space separates the prefix from the token, so a token abc yields the header
	 * value "JWTBearer abc".
	 */
	protected static final String JWT_BEARER = "JWTBearer ";
	
	protected static final String VALIDATE_PATH = "api/sec/validateToken";
	
	public AuthcApi() {
	}

	@Override
	public boolean validateAuthCWithJWT(String host, String port,
			String jwt) throws RestException {
		Response response = null;
		Client client = null;
		try {
			// A new client with its own TLS context is built on every call and closed, with its
			// response, at the end of the call.
			client = getJerseyHTTPSClient();

			String authcUrl = getAuthCUrl(host, port);
			URI baseUri = UriBuilder.fromUri(authcUrl).build();

			WebTarget target = client.target(baseUri).path(VALIDATE_PATH);
			String authHeader = JWT_BEARER + jwt;
			response = target.request().header(AUTHORIZATION, authHeader)
					.accept(MediaType.APPLICATION_JSON).get();
			// Only status codes 200 to 299 pass; for example, a 401 or 404 from the server, like a
			// missing response, becomes RestException.
			if (response == null || 
					response.getStatusInfo().getFamily() != Status.Family.SUCCESSFUL) {
				logger.error("JWT validation failed from AuthC.");
				throw new RestException("JWT validation failed from AuthC.");
			}
		} catch (RestException e) {
			// RestException is rethrown unchanged so the generic catch below does not turn it into
			// WebApplicationException.
			throw e;
		} catch (Exception e) {
			// Any other failure reaches the caller as a WebApplicationException.
			logger.error(e.getMessage(), e);
			throw new WebApplicationException();
		} finally {
			// client stays null if building the TLS context failed, and the null check keeps close
			// from replacing that exception with a NullPointerException.
			if (client != null) {
				client.close();
			}
		}
		return true;
	}
		
	private HostnameVerifier getApatheticHostnameVerifier() {
		if (ignoreHostCheck == null) {
			ignoreHostCheck = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};
		}
		return ignoreHostCheck;
	}

	private Client getJerseyHTTPSClient() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext sslContext = getSslContext();
		return ClientBuilder.newBuilder().sslContext(sslContext).build();
	}

	private static SSLContext getSslContext() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		// Passing null key and trust managers makes the context use the JDK's default ones, so the
		// server certificate is checked against the default trust store.
		sslContext.init(null, null, new SecureRandom());
		return sslContext;
	}
	
	/**
	 * Builds the AuthC base URL
	 * @param authServer - AuthC host
	 * @param authServerPort - AuthC port
	 * @return - URL
	 */
	public String getAuthCUrl(String authServer, String authServerPort) {
		return new StringBuilder().append(DEFAULT_PROTOCOL)
				.append("://").append(authServer).append(":")
				.append(authServerPort).append("/auth-server").toString();
	}
	
	/**
	 * Joins host and port with a colon and no scheme or path, for example authc1:9090.
	 */
	public String getAuthCHeader(String authServer, String authServerPort) {
		return authServer + ":" + authServerPort;
	}

}
