/*
 * The payload is set once in the constructor and has no setter, so a response cannot be changed
 * after it is built.
 */
package com.selnenia.emc.nw.model;

/**
 * The body of every answer of the REST service: the payload under "data".
 */
public class RestResponse<T> {

	private T data;

	public RestResponse(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}
}
