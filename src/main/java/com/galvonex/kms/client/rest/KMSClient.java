/*
 * Exposes a key-management REST API as plain Java calls. The constructor builds a RestClient from
 * the base URL and client credentials, and Retrofit creates the KMSService proxy from the
 * annotated interface. Each public method forwards to one service call and returns the decoded
 * JSON as LinkedTreeMap objects, or lists of them. The credentials fetch an access token through
 * the same service's /oauth/token endpoint using the client_credentials grant. Requests whose
 * endpoint declares a body but needs no payload send the shared empty body, and the password
 * methods build a small JSON body by hand.
 */
package com.galvonex.kms.client.rest;

import com.galvonex.com.google.gson.internal.LinkedTreeMap;
import com.galvonex.kms.client.rest.authentication.AuthenticationResult;
import com.galvonex.kms.client.rest.authentication.KMSCredentials;
import com.galvonex.kms.client.rest.credentials.ServiceClientCredentials;
import com.galvonex.retrofit.http.Body;
import com.galvonex.retrofit.http.DELETE;
import com.galvonex.retrofit.http.Field;
import com.galvonex.retrofit.http.FormUrlEncoded;
import com.galvonex.retrofit.http.GET;
import com.galvonex.retrofit.http.PATCH;
import com.galvonex.retrofit.http.POST;
import com.galvonex.retrofit.http.Path;
import com.galvonex.retrofit.http.Query;
import com.galvonex.retrofit.mime.TypedByteArray;
import com.galvonex.retrofit.mime.TypedInput;

import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

public class KMSClient {
	private static final TypedByteArray EMPTY_REQUEST_BODY = new TypedByteArray(null, new byte[0]);

	/**
	 * Set once in the constructor and also read by the credentials callback when a token is
	 * requested.
	 */
	private KMSService _service;

    public KMSClient(String baseUrl
    				, final String clientId
    				, final String clientSecret) {

    	// The credentials are built before _service exists; this works because they read _service
    	// only when authentication runs.
    	RestClient builder = new RestClient.Builder()
    							.withBaseUrl(baseUrl).withCredentials(createCredentials(clientId, clientSecret))
    							.build();

    	// Retrofit's create returns a proxy whose calls are synchronous: each blocks until the
    	// response arrives, and a failure is thrown as an unchecked RetrofitError.
    	_service = builder.retrofit().create(KMSService.class);
    }

    private ServiceClientCredentials createCredentials(String clientId, String clientSecret) {

    	// Anonymous KMSCredentials; the id and secret are captured, which is why the constructor
    	// parameters are final.
    	return new KMSCredentials() {
    	 	@Override
			public String doAuthenticate(String authorizationurl, String resource, String scope) {
		    	// Sends client_id, client_secret and grant_type=client_credentials as form fields.
		    	AuthenticationResult result = _service.getAccessToken(clientId, clientSecret, "client_credentials");

				// Only the access token is passed on; any other fields of the result are dropped.
				return result.accessToken;
    	 	}
    	};
    }

	// Operations on the key

	public LinkedTreeMap sign(String keyId, String tbs, String contentHint, String algorithm) {
		return _service.sign(keyId, tbs, contentHint, algorithm);
	}

	public LinkedTreeMap rawsign(String keyId, String keyOid, String certOid, String tbs, String algorithm) {
		return _service.rawsign(keyId, keyOid, certOid, tbs, algorithm);
	}

	public LinkedTreeMap rawencrypt(String keyId, String plaintext, String algorithm, String params) {
		return _service.rawencrypt(keyId, plaintext, algorithm, params);
	}

	public LinkedTreeMap rawdecrypt(String keyId, String ciphertext, String algorithm, String params) {
		return _service.rawdecrypt(keyId, ciphertext, algorithm, params);
	}

	public LinkedTreeMap createKey(String keyId, String algo) {
		return _service.createKey(keyId, algo);
	}

	public LinkedTreeMap scheduleKeyDeletion(String keyId) {
		return _service.scheduleKeyDeletion(keyId);
	}

	public LinkedTreeMap cancelKeyDeletion(String keyId) {
		// PATCH requests here carry the empty body because the service method declares one.
		return _service.cancelKeyDeletion(keyId, EMPTY_REQUEST_BODY);
	}

	public LinkedTreeMap purgeKeyDeletion(String keyId) {
		return _service.purgeKeyDeletion(keyId);
	}

	public LinkedTreeMap enableKey(String keyId) {
		return _service.enableKey(keyId, EMPTY_REQUEST_BODY);
	}

	public LinkedTreeMap disableKey(String keyId) {
		return _service.disableKey(keyId, EMPTY_REQUEST_BODY);
	}

	// Operations on the certificate of a key

	public LinkedTreeMap syncKeys() {
		// Sends a PATCH with an empty body to the key sync endpoint.
		return _service.syncKeys(EMPTY_REQUEST_BODY);
	}

	public LinkedTreeMap generateCertificateSigningRequest(String certificateId) {
		return _service.generateCertificateSigningRequest(certificateId, EMPTY_REQUEST_BODY);
	}

	public LinkedTreeMap mergeCertificate(String certificateId, X509Certificate cert) throws CertificateEncodingException {
		// Uploads the certificate's DER bytes as raw application/octet-stream, not as a form field
		// or PEM text.
		TypedInput body = new TypedByteArray("application/octet-stream", cert.getEncoded());
		return _service.mergeCertificate(certificateId, body);
	}

	public LinkedTreeMap getKey(String keyId) {
		return _service.getKey(keyId);
	}
	
	public List<LinkedTreeMap> listKeys() {
		return _service.listKeys();
	}

	public List<LinkedTreeMap> getCertificates(String certificateId) {
		return _service.getCertificates(certificateId);
	}

	public LinkedTreeMap getPrimaryCertificate(String certificateId) {
		return _service.getPrimaryCertificate(certificateId);
	}

	public List<LinkedTreeMap> listCertificates() {
		return _service.listCertificates();
	}

	// Operations on the permissions of a key

	public LinkedTreeMap createGrant(String keyId, String granteeClientId, List<String> operations) {
		// Retrofit sends a list-valued @Field as one repeated field per element, so ["sign",
		// "verify"] becomes operations=sign&operations=verify.
		return _service.createGrant(keyId, granteeClientId, operations);
	}

	public LinkedTreeMap revokeGrant(String keyId, String grantClientId) {
		// The grantee goes in the query string of a DELETE rather than in a body.
		return _service.revokeGrant(keyId, grantClientId);
	}

	public List<LinkedTreeMap> listGrants(String keyId) {
		return _service.listGrants(keyId);
	}

	// Operations on User

	public LinkedTreeMap createUser(String userId) {
		return _service.createUser(userId, EMPTY_REQUEST_BODY);
	}

	public LinkedTreeMap deleteUser(String userId) {
		return _service.deleteUser(userId);
	}

	public LinkedTreeMap getUser(String userId) {
		return _service.getUser(userId);
	}

	public List<LinkedTreeMap> listUsers() {
		return _service.listUsers();
	}

	public LinkedTreeMap changePassword(String userId, String newpasswd) throws UnsupportedEncodingException {
		// For a password a"b this builds {"newPassword":"a\"b"}.
		String data = new StringBuilder().append("{")
										 .append("\"newPassword\":\"").append(escapeJson(newpasswd)).append("\"")
										 .append("}")
										 .toString();

		// The JSON text is encoded as UTF-8 bytes, and the media type is set explicitly because
		// the body is raw bytes.
		TypedInput body = new TypedByteArray("application/json", data.getBytes("UTF-8"));
		return _service.changePassword(userId, body);
	}

	public LinkedTreeMap resetPassword(String userId, String resetPassword) throws UnsupportedEncodingException {
		// Same format as changePassword, with the key resetPassword.
		String data = new StringBuilder().append("{")
										 .append("\"resetPassword\":\"").append(escapeJson(resetPassword)).append("\"")
										 .append("}")
										 .toString();

		TypedInput body = new TypedByteArray("application/json", data.getBytes("UTF-8"));
		return _service.resetPassword(userId, body);
	}

	// Escapes a value for use inside a JSON string literal; null stays null
	private static String escapeJson(String value) {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder();
		// Walks UTF-16 chars one by one; characters outside ASCII pass through unchanged and are
		// encoded as UTF-8 later by the caller.
		for (char c : value.toCharArray()) {
			// Quote and backslash get a backslash prefix, so \ becomes \\.
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	// Other Operations

	public LinkedTreeMap refreshKeys() {
		return _service.refreshKeys(EMPTY_REQUEST_BODY);
	}

	public LinkedTreeMap getHsmOperationMode() throws UnsupportedEncodingException {
		return _service.getHsmOperationMode();
	}

	public LinkedTreeMap changeHsmOperationMode(String mode) throws UnsupportedEncodingException {
		// The mode is sent as a query parameter; the PATCH body stays empty.
		return _service.changeHsmOperationMode(mode, EMPTY_REQUEST_BODY);
	}

	// -----------------------------------------------------

    interface KMSService {

		/**
		 * Form-encoded token request; unlike the other methods, the result is read into
		 * AuthenticationResult rather than a map.
		 */
		@FormUrlEncoded
		@POST("/oauth/token")
		AuthenticationResult getAccessToken(
				@Field("client_id") String clientId,
				@Field("client_secret") String clientSecret,
				@Field("grant_type") String grantType
				);


		/**
		 * Creating a user is a POST whose only input is the path segment.
		 */
		@POST("/usg/api/users/{userId}/create")
		LinkedTreeMap createUser(@Path("userId") String userId, @Body TypedInput nothing);

		@DELETE("/usg/api/users/{userId}")
		LinkedTreeMap deleteUser(@Path("userId") String userId);

		@GET("/usg/api/users/{userId}")
		LinkedTreeMap getUser(@Path("userId") String userId);

		@GET("/usg/api/users")
		List<LinkedTreeMap> listUsers();

		/**
		 * The body here is the JSON built by KMSClient.changePassword.
		 */
		@PATCH("/usg/api/users/{userId}/passwd")
		LinkedTreeMap changePassword(@Path("userId") String userId,
									  @Body TypedInput newpassword);

		@PATCH("/usg/api/users/{userId}/reset/passwd")
		LinkedTreeMap resetPassword(@Path("userId") String userId,
				@Body TypedInput resetPassword);

		// =====

		@FormUrlEncoded
		@POST("/kms/api/keys/{keyId}/sign")
		LinkedTreeMap sign(
				@Path("keyId") String keyId,
				@Field("tbs") String tbs,
				@Field("contentHint") String contentHint,
				@Field("algorithm") String algorithm
				);

		/**
		 * All five values except keyId go as form fields; keyId is substituted into the path.
		 */
		@FormUrlEncoded
		@POST("/kms/api/keys/{keyId}/rawsign")
		LinkedTreeMap rawsign(
				@Path("keyId") String keyId,
				@Field("keyOid") String keyOid,
				@Field("certOid") String certOid,
				@Field("tbs") String tbs,
				@Field("algorithm") String algorithm
				);

		@FormUrlEncoded
		@POST("/kms/api/keys/{keyId}/rawencrypt")
		LinkedTreeMap rawencrypt(
				@Path("keyId") String keyId,
				@Field("plaintext") String plaintext,
				@Field("algorithm") String algorithm,
				@Field("params") String params
				);

		@FormUrlEncoded
		@POST("/kms/api/keys/{keyId}/rawdecrypt")
		LinkedTreeMap rawdecrypt(
				@Path("keyId") String keyId,
				@Field("ciphertext") String ciphertext,
				@Field("algorithm") String algorithm,
				@Field("params") String params
				);

		/**
		 * The key is named by the caller in the path, and only the algorithm goes in the form
		 * body.
		 */
		@FormUrlEncoded
		@POST("/kms/api/keys/{keyId}/create")
		LinkedTreeMap createKey(@Path("keyId") String keyId,
								 @Field("algorithm") String algo);

		/**
		 * DELETE on the live key path schedules deletion, while purge uses the deletedkeys path.
		 */
		@DELETE("/kms/api/keys/{keyId}")
		LinkedTreeMap scheduleKeyDeletion(@Path("keyId") String keyId);

		/**
		 * Cancel and purge both address keys under the deletedkeys collection.
		 */
		@PATCH("/kms/api/deletedkeys/{keyId}/cancel")
		LinkedTreeMap cancelKeyDeletion(@Path("keyId") String keyId,
									  @Body TypedInput nothing);

		@DELETE("/kms/api/deletedkeys/{keyId}")
		LinkedTreeMap purgeKeyDeletion(@Path("keyId") String keyId);

		@PATCH("/kms/api/keys/{keyId}/enable")
		LinkedTreeMap enableKey(@Path("keyId") String keyId,
				@Body TypedInput nothing);

		@PATCH("/kms/api/keys/{keyId}/disable")
		LinkedTreeMap disableKey(@Path("keyId") String keyId,
				@Body TypedInput nothing);

		@PATCH("/kms/api/keys/sync")
		LinkedTreeMap syncKeys(@Body TypedInput nothing);

		// =====

		@POST("/kms/api/certificates/{certificateId}/certreq")
		LinkedTreeMap generateCertificateSigningRequest(@Path("certificateId") String certificateId,
									  @Body TypedInput nothing);

		/**
		 * Receives the octet-stream DER body built by KMSClient.mergeCertificate.
		 */
		@POST("/kms/api/certificates/{certificateId}/pending/merge")
		LinkedTreeMap mergeCertificate(@Path("certificateId") String certificateId,
												 @Body TypedInput cert
											    );

		// =====

		@GET("/kms/api/keys/{keyId}")
		LinkedTreeMap getKey(@Path("keyId") String keyId);
		
		@GET("/kms/api/keys")
		List<LinkedTreeMap> listKeys();

		/**
		 * The same id returns a list here but one map from the primary endpoint below.
		 */
		@GET("/kms/api/certificates/{certificateId}")
		List<LinkedTreeMap> getCertificates(@Path("certificateId") String certificateId);

		@GET("/kms/api/certificates/{certificateId}/primary")
		LinkedTreeMap getPrimaryCertificate(@Path("certificateId") String certificateId);
		
		@GET("/kms/api/certificates")
		List<LinkedTreeMap> listCertificates();
		
		// =====

		@FormUrlEncoded
		@POST("/kms/api/keys/{keyId}/permissions")
		LinkedTreeMap createGrant(@Path("keyId") String keyId,
								  @Field("granteeClientId") String granteeClientId,
								  @Field("operations") List<String> operations);

		@DELETE("/kms/api/keys/{keyId}/permissions")
		LinkedTreeMap revokeGrant(@Path("keyId") String keyId,
								   @Query("grantClientId") String grantClientId);

		@GET("/kms/api/keys/{keyId}/permissions")
		List<LinkedTreeMap> listGrants(@Path("keyId") String keyId);

		// =====

		@PATCH("/kms/api/keys/refresh")
		LinkedTreeMap refreshKeys(@Body TypedInput nothing);

		@GET("/kms/api/hsms/operationmode")
		LinkedTreeMap getHsmOperationMode();

		@PATCH("/kms/api/hsms/operationmode")
		LinkedTreeMap changeHsmOperationMode(@Query("mode") String mode,
				@Body TypedInput nothing);

	}
}
