/*
 * Exception for REST errors carrying HTTP 503 Service Unavailable. It is built either from a ready
 * message or from a message key with arguments.
 */
package com.selnenia.emc.nw.monitoring.exception;

import javax.ws.rs.core.Response;

public class ConnectionException extends RestException {

  private static final long serialVersionUID = 1L;
  private static Response.Status status = Response.Status.SERVICE_UNAVAILABLE;

  public ConnectionException(String message) {
    super(message, status);
  }

  public ConnectionException(String messageKey, Object[] messageArgs) {
    super(messageKey, messageArgs, status);
  }

}
