package com.galvonex.kms.client.rest;

import com.galvonex.retrofit.client.Response;

/**
 * A failed HTTP reply. Unchecked, since Retrofit throws what its error handler returns.
 */
public class RestException extends RuntimeException {
	private final Response response;
	private final Object body;

	public RestException(String message, Response response) {
		this(message, response, null);
	}

	public RestException(String message, Response response, Object body) {
		super(message);
		this.response = response;
		this.body = body;
	}

	public Response response() {
		return response;
	}

	public Object body() {
		return body;
	}
}
