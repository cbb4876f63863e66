/*
 * Turns any RestException thrown from a controller into an ExceptionResponse body. The body
 * carries the exception's numeric status and message and is sent with the matching HTTP status.
 */
package com.selnenia.emc.nw.monitoring.controller;

import com.selnenia.emc.nw.monitoring.exception.ExceptionResponse;
import com.selnenia.emc.nw.monitoring.exception.RestException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class ExceptionHandlingController {

	@ExceptionHandler(RestException.class)
	public ResponseEntity<ExceptionResponse> exceptionResource(RestException ex) {

		// HttpStatus.valueOf throws IllegalArgumentException for a code with no HttpStatus
		// constant, so the exception's status must hold a standard HTTP code.
		HttpStatus status = HttpStatus.valueOf(ex.getStatus().getStatusCode());
		ExceptionResponse response = new ExceptionResponse();
		response.setErrorCode(ex.getStatus().getStatusCode());
		response.setErrorMessage(ex.getErrMsg());

		return new ResponseEntity<>(response, status);
	}
}
