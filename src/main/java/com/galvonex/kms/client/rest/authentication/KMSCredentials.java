package com.galvonex.kms.client.rest.authentication;

import com.galvonex.com.squareup.okhttp.Authenticator;
import com.galvonex.com.squareup.okhttp.OkHttpClient;
import com.galvonex.com.squareup.okhttp.Request;
import com.galvonex.com.squareup.okhttp.Response;
import com.galvonex.kms.client.rest.credentials.ServiceClientCredentials;

import java.net.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the KMS's Bearer challenge: on a 401 it asks doAuthenticate for a token, with the
 * challenge's authorization URL and resource, and sends the request once more carrying it. A
 * request that already carried a token is not sent again.
 */
public abstract class KMSCredentials implements ServiceClientCredentials {
	private static final Pattern CHALLENGE_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	public abstract String doAuthenticate(String authorizationurl, String resource, String scope);

	@Override
	public void applyCredentialsFilter(OkHttpClient client) {
		client.setAuthenticator(new Authenticator() {
			@Override
			public Request authenticate(Proxy proxy, Response response) {
				String challenge = response.header("WWW-Authenticate");
				if (response.request().header("Authorization") != null || challenge == null || !challenge.startsWith("Bearer")) {
					return null;
				}

				Map<String, String> parameters = new HashMap<String, String>();
				Matcher matcher = CHALLENGE_PARAMETER.matcher(challenge);
				while (matcher.find()) {
					parameters.put(matcher.group(1), matcher.group(2));
				}

				String token = doAuthenticate(parameters.get("authorization"), parameters.get("resource"), parameters.get("scope"));
				return response.request().newBuilder().header("Authorization", "Bearer " + token).build();
			}

			@Override
			public Request authenticateProxy(Proxy proxy, Response response) {
				return null;
			}
		});
	}
}
