/*
 * Checks a JWT against a remote authentication server through AuthApiif and reduces every outcome
 * to a boolean.
 */
package com.selnenia.emc.nw.monitoring.services.impl;

import com.selnenia.emc.nw.monitoring.exception.BadRequestException;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.nwrestapi.AuthApiif;
import com.selnenia.emc.nw.monitoring.services.AuthenticationService;
import com.selnenia.emc.nw.monitoring.utils.MessageCode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AuthService")
public class AuthenticationServiceImpl implements AuthenticationService {
    private static final Logger logger = LogManager.getLogger("monitoring");

    @Autowired
    private AuthApiif authcApi;

    /**
     * Any exception, including the BadRequestException thrown here for a null token, is caught and
     * logged, so failures come back as false rather than being thrown.
     */
    @Override
    public boolean validateJWT(String jwt, String authcServer, String authcPort) throws RestException {
        boolean authenticate = false;
        try {

            if (jwt == null) {
                throw new BadRequestException(MessageCode.EMPTY_JWT, null);
            }

            authenticate = authcApi.validateAuthCWithJWT(authcServer, authcPort, jwt);

        } catch (Exception e) {
            logger.error("JWT validation failed: ", e);
        }

        return authenticate;

    }

}
