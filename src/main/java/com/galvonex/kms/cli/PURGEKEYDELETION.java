/*
 * Calls KMSClient.purgeKeyDeletion for one required key id, using a client built from the base
 * URL, client id and secret. main parses the flags and skips run when -help is given. Nothing is
 * printed on success.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

public class PURGEKEYDELETION {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
	@Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
	private String clientSecret;
	/**
	 * Required, and passed to purgeKeyDeletion exactly as given.
	 */
	@Parameter(names = "-keyId", description = "the identifier for the key", required = true)
	private String keyId;
	@Parameter(names = "-help", help = true)
	private boolean help;
	private KMSClient client;

	/**
	 * @param args the command line arguments
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		final PURGEKEYDELETION main = new PURGEKEYDELETION();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("PURGEKEYDELETION");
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
		// The call's result, if any, is not used; an exception is the only failure signal.
		client.purgeKeyDeletion(keyId);
	}
}
