package com.galvonex.kms.client.rest.authentication;

import com.galvonex.com.google.gson.annotations.SerializedName;

/**
 * The reply of the KMS token endpoint.
 */
public class AuthenticationResult {
	@SerializedName("access_token")
	public String accessToken;
}
