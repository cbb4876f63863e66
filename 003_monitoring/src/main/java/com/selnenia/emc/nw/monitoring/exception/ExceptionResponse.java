/*
 * A plain bean that Jackson writes with errorCode and errorMessage properties; the service test
 * reads both from a 404 answer.
 */
package com.selnenia.emc.nw.monitoring.exception;

/**
 * The body of an error answer: the HTTP status code and the error text.
 */
public class ExceptionResponse {

  /**
   * A primitive, so it reads 0 until it is set.
   */
  private int errorCode;
  private String errorMessage;

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
