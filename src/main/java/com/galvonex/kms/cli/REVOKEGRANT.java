/*
 * Calls KMSClient.revokeGrant with a required key id and an optional grant client id, using a
 * client built from the base URL, client id and secret. main parses the flags and skips run when
 * -help is given. Nothing is printed on success.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

public class REVOKEGRANT {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
	@Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
	private String clientSecret;
	@Parameter(names = "-keyId", description = "the unique identifier for the key that the grant applies to", required = true)
	private String keyId;
	/**
	 * Optional; when -grantClientId is omitted the field stays null, and revokeGrant receives
	 * null.
	 */
	@Parameter(names = "-grantClientId", description = "identifier of the grant to be revoked")
	private String grantClientId;
	@Parameter(names = "-help", help = true)
	private boolean help;
	private KMSClient client;

	/**
	 * @param args the command line arguments
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		final REVOKEGRANT main = new REVOKEGRANT();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("REVOKEGRANT");
		if (main.help) {
			jCommander.usage();
			return;
		}

		main.run();
	}

	/**
	 *
	 * @throws Exception
	 */
	public void run() throws Exception {
		this.client = new KMSClient(this.baseUrl, this.clientId, this.clientSecret);
		// Any return value is ignored; only an exception signals failure.
		client.revokeGrant(this.keyId, this.grantClientId);
	}
}
