/*
 * Exception for REST errors carrying HTTP 401 Unauthorized. It is built either from a ready
 * message or from a message key with arguments.
 */
package com.selnenia.emc.nw.monitoring.exception;

import javax.ws.rs.core.Response;

public class UnauthorizedException extends RestException {

  private static final long serialVersionUID = 1L;
  private static Response.Status status = Response.Status.UNAUTHORIZED;

  public UnauthorizedException(String message) {
    super(message, status);
  }

  public UnauthorizedException(String messageKey, Object[] messageArgs) {
    super(messageKey, messageArgs, status);
  }

}
