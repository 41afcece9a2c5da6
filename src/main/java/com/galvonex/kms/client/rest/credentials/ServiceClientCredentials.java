package com.galvonex.kms.client.rest.credentials;

import com.galvonex.com.squareup.okhttp.OkHttpClient;

/**
 * Applies a way of signing in to the HTTP client that RestClient sends every request through.
 */
public interface ServiceClientCredentials {
	void applyCredentialsFilter(OkHttpClient client);
}
