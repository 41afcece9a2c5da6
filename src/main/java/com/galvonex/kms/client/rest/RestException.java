package com.galvonex.kms.client.rest;

import com.galvonex.retrofit.client.Response;

/**
 * A failed HTTP reply. Unchecked, since Retrofit throws what its error handler returns.
 */
public class RestException extends RuntimeException {
	private final Object body;

	public RestException(String message, Response response) {
		this(message, response, null);
	}

	public RestException(String message, Response response, Object body) {
		super(message);
		this.body = body;
	}

	public Object body() {
		return body;
	}
}
