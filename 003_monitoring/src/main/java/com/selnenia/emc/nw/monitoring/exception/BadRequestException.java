/*
 * Exception for REST errors carrying HTTP 400 Bad Request. It is built either from a ready message
 * or from a message key with arguments.
 */
package com.selnenia.emc.nw.monitoring.exception;

import javax.ws.rs.core.Response;

public class BadRequestException extends RestException {

  private static final long serialVersionUID = 1L;
  private static Response.Status status = Response.Status.BAD_REQUEST;

  public BadRequestException(String message) {
    super(message, status);
  }

  public BadRequestException(String messageKey, Object[] messageArgs) {
    super(messageKey, messageArgs, status);
  }

}
