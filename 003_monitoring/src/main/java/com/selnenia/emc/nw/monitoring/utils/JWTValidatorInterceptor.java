/*
 * Lets a request through only with three headers: a bearer token, the AuthC base URL as host:port,
 * and a session id. The URL must exactly match an allowed entry. It is then split at its last
 * colon and passed with the token to AuthenticationService.validateJWT. Successful checks are
 * cached in the static tokenMap, keyed by session and token with a time in seconds, so repeat
 * requests within 60 seconds skip the remote call. Any missing or rejected input returns false,
 * and a RestException from validation becomes an UnauthorizedException.
 */
package com.selnenia.emc.nw.monitoring.utils;

import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.exception.UnauthorizedException;
import com.selnenia.emc.nw.monitoring.services.AuthenticationService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@EnableScheduling
@Component
public class JWTValidatorInterceptor extends HandlerInterceptorAdapter {

    @Autowired
    AuthenticationService authService;

    // Only these AuthC servers (host:port) may be named by the request header.
    @Value("${monitoring.authc.allowed.urls:${monitor.messaging.networker.server:localhost}:9090}")
    private String[] allowedAuthcUrls;

    /**
     * Maps session id plus token to the epoch second stored at validation; it is static, so every
     * instance shares it.
     */
    private static Map<String, Long> tokenMap = null;

    private static final String AUTHORIZATION = "Authorization";
    private static final String SESSION_ID = "SESSION_ID";
    private static final String AUTHC_BASE_URL = "X-NW-AUTHC-BASE-URL";
    private static final String BEARER = "Bearer ";
    private static final String COLON = ":";

    private static final Logger logger = LogManager.getLogger("monitoring");

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws ServletException, IOException, RestException {
        String jwt = request.getHeader(AUTHORIZATION);
        //get the authC URL sent in header.
        String authcURL = request.getHeader(AUTHC_BASE_URL);
        String sessionId = request.getHeader(SESSION_ID);
        // Returning false ends the request before the handler runs; nothing is written to the
        // response here.
        if (jwt == null || jwt.trim().isEmpty()) {
            logger.error("JWT token is empty");
            return false;
        }
        if (authcURL == null || authcURL.trim().isEmpty()) {
            logger.error("AuthC URL is empty");
            return false;
        }
        if (sessionId == null || sessionId.trim().isEmpty()) {
            logger.error("Session Id is empty");
            return false;
        }
        if (!Arrays.asList(allowedAuthcUrls).contains(authcURL.trim())) {
            logger.error("AuthC URL is not allowed");
            return false;
        }
        // Splits at the last colon, e.g. server1:9090 gives host server1 and port 9090.
        String authcServer = authcURL.substring(0, authcURL.lastIndexOf(COLON));
        String authcPort = authcURL.substring(authcURL.lastIndexOf(COLON) + 1);
        boolean toValidate = false;
        boolean valid = false;
        if (tokenMap == null) {
            tokenMap = new ConcurrentHashMap<>();
        }
        Long creationTime = null;
        // a session is cached together with its token, so another token is validated anew
        String sessionKey = sessionId + " " + jwt;
        if (tokenMap.get(sessionKey) != null) {
            Long curTime = System.currentTimeMillis() / 1000;
            creationTime = tokenMap.get(sessionKey);
            // Cache age in seconds: an entry stored at 1000 and seen at 1061 is 61 old, over 60,
            // so it is dropped and the token is checked again; at 1060 it is still accepted.
            if (curTime - creationTime > 60) {
                toValidate = true;
                tokenMap.remove(sessionKey);
            }
        } else {
            creationTime = System.currentTimeMillis() / 1000;
            toValidate = true;
        }
        if (toValidate) {
            try {
                if (!jwt.startsWith(BEARER)) {
                    logger.error("Invalid JWT token format.");
                    return false;
                }
                // Only the text after the first space is sent, e.g. Bearer abc sends abc.
                valid = authService.validateJWT(jwt.split(" ")[1], authcServer, authcPort);
                // only a successfully validated session is cached
                if (valid) {
                    tokenMap.put(sessionKey, creationTime);
                }
            } catch (RestException re) {
                throw new UnauthorizedException(re.getMessage());
            }
        } else
            valid = true;
        jwt = null;
        return valid;
    }

    /**
     * Every 9,000,000 ms, which is 150 minutes, all cached sessions are dropped, so every token
     * must be validated again.
     */
    @Scheduled(fixedRate = 9000000)
    private void cleanUp() {
        if (tokenMap != null)
            tokenMap.clear();
    }

}
