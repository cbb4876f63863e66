/*
 * Exception for REST errors carrying HTTP 408 Request Timeout. It is built either from a ready
 * message or from a message key with arguments.
 */
package com.selnenia.emc.nw.monitoring.exception;

import javax.ws.rs.core.Response;

public class TimeoutException extends RestException {

  private static final long serialVersionUID = 1L;
  private static Response.Status status = Response.Status.REQUEST_TIMEOUT;

  public TimeoutException(String message) {
    super(message, status);
  }

  public TimeoutException(String messageKey, Object[] messageArgs) {
    super(messageKey, messageArgs, status);
  }
}
