package com.galvonex.kms.client.models;

import com.galvonex.kms.client.rest.RestException;
import com.galvonex.retrofit.client.Response;

/**
 * Exception thrown for an invalid response with {@link KMSError} information.
 */
public class KMSErrorException extends RestException {
	/**
	 * Constructor.
	 * @param message A human-readable error message.
	 * @param response The HTTP response.
	 */
	public KMSErrorException(final String message, final Response response) {
		super(message, response);
	}

	/**
	 * Constructor.
	 * @param message A human readable error message.
	 * @param response The HTTP response.
	 * @param error The KMS error object.
	 */
	public KMSErrorException(final String message,
							 final Response response,
							 final KMSError error) {
		super(message, response, error);
	}

	@Override
	public KMSError body() {
		// The cast assumes the body is a KMSError or null. Any other type throws
		// ClassCastException.
		return (KMSError) super.body();
	}
}
