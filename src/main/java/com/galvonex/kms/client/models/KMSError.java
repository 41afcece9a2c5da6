package com.galvonex.kms.client.models;

/**
 * Stores error information about a KMS request.
 */
public class KMSError {
	private Error error;
	
	/**
	 * Holds only a message, wrapped once at construction.
	 */
	public KMSError(String message) {
		this.error = new Error(message);
	}

    /**
     * @return the error object
     */
    public Error error() {
        return error;
    }
}
