/*
 * Exception for REST errors carrying HTTP 404 Not Found. It is built either from a ready message
 * or from a message key with arguments.
 */
package com.selnenia.emc.nw.monitoring.exception;

import javax.ws.rs.core.Response;

public class NotFoundException extends RestException {

  private static final long serialVersionUID = 1L;
  private static Response.Status status = Response.Status.NOT_FOUND;

  public NotFoundException(String message) {
    super(message, status);
  }

  public NotFoundException(String messageKey, Object[] messageArgs) {
    super(messageKey, messageArgs, status);
  }

}
