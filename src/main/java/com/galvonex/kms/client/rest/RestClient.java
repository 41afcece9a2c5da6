package com.galvonex.kms.client.rest;

import com.galvonex.com.google.gson.internal.LinkedTreeMap;
import com.galvonex.com.squareup.okhttp.OkHttpClient;
import com.galvonex.kms.client.models.KMSError;
import com.galvonex.kms.client.models.KMSErrorException;
import com.galvonex.kms.client.rest.credentials.ServiceClientCredentials;
import com.galvonex.retrofit.ErrorHandler;
import com.galvonex.retrofit.RestAdapter;
import com.galvonex.retrofit.RetrofitError;
import com.galvonex.retrofit.client.OkClient;
import com.galvonex.retrofit.client.Response;

import java.util.Map;

/**
 * The Retrofit adapter over the KMS's base URL, with an OkHttp client that the credentials sign
 * in. A failed HTTP reply becomes a KMSErrorException with the status and the server's message.
 */
public class RestClient {
	private final RestAdapter retrofit;

	private RestClient(RestAdapter retrofit) {
		this.retrofit = retrofit;
	}

	public RestAdapter retrofit() {
		return retrofit;
	}

	private static Throwable handleError(RetrofitError cause) {
		// A KMS error met while signing in comes back wrapped as an unexpected error.
		if (cause.getCause() instanceof RestException) {
			return cause.getCause();
		}

		Response response = cause.getResponse();
		if (response == null) {
			return cause;
		}

		String message = response.getReason();
		try {
			Map error = (Map) ((Map) cause.getBodyAs(LinkedTreeMap.class)).get("error");
			message = (String) error.get("message");
		} catch (RuntimeException notAKMSError) {
			// The body is not the KMS's error object; the reason phrase stands.
		}

		return new KMSErrorException(response.getStatus() + ": " + message, response, new KMSError(message));
	}

	public static class Builder {
		private String baseUrl;
		private ServiceClientCredentials credentials;

		public Builder withBaseUrl(String baseUrl) {
			this.baseUrl = baseUrl;
			return this;
		}

		public Builder withCredentials(ServiceClientCredentials credentials) {
			this.credentials = credentials;
			return this;
		}

		public RestClient build() {
			OkHttpClient httpClient = new OkHttpClient();
			credentials.applyCredentialsFilter(httpClient);

			return new RestClient(new RestAdapter.Builder()
					.setEndpoint(baseUrl)
					.setClient(new OkClient(httpClient))
					.setErrorHandler(new ErrorHandler() {
						@Override
						public Throwable handleError(RetrofitError cause) {
							return RestClient.handleError(cause);
						}
					})
					.build());
		}
	}
}
