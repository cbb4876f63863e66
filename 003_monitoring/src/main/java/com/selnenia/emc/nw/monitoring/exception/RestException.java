/*
 * Every constructor leads to the two-argument one, which stores the same text both as the
 * Exception message and as errMsg, so getMessage and getErrMsg agree.
 */
package com.selnenia.emc.nw.monitoring.exception;

import com.selnenia.emc.nw.monitoring.utils.MessageUtils;

import javax.ws.rs.core.Response;

/**
 * The checked exception of the REST services. It carries the HTTP status that
 * ExceptionHandlingController answers with (500 when none is given) and the error text; a message
 * key (a MessageCode code) is resolved in the request's language.
 */
public class RestException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Final fields, so the status and text never change once the exception is built.
   */
  private final Response.Status status;
  private final String errMsg;

  public RestException(String message) {
    this(message, Response.Status.INTERNAL_SERVER_ERROR);
  }

  public RestException(String message, Response.Status status) {
    super(message);
    this.errMsg = message;
    this.status = status;
  }

  /**
   * The key is resolved before this() runs, so only the resolved text is kept and the key itself
   * is lost.
   */
  public RestException(String messageKey, Object[] messageArgs, Response.Status status) {
    this(MessageUtils.getLocaleMsg(messageKey, messageArgs), status);
  }

  public Response.Status getStatus() {
    return status;
  }

  public String getErrMsg() {
    return errMsg;
  }
}
