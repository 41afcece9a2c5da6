/*
 * Command-line entry that asks the KMS to schedule deletion of one key. JCommander fills the
 * annotated fields from the arguments, then main either prints usage or calls run, which builds a
 * client from the base URL and credentials and sends the request for the given key id.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

public class SCHEDULEKEYDELETION {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
	@Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
	private String clientSecret;
	@Parameter(names = { "-keyId"}, description = "the identifier for the key", required = true)
	private String keyId;
	@Parameter(names = "-help", help = true)
	private boolean help;

	private KMSClient client;

	public static void main(String[] args) throws Exception {
		SCHEDULEKEYDELETION main = new SCHEDULEKEYDELETION();
		 JCommander jCommander = new JCommander(main, args);
		 jCommander.setProgramName(SCHEDULEKEYDELETION.class.getSimpleName());
		 

		// When -help is set, JCommander does not enforce the required options and no client is
		// built, so nothing reaches the KMS.
		if (main.help) {
			jCommander.usage();
			return;
		}

		main.run();
	}

	public void run() throws Exception {
		this.client = new KMSClient(baseUrl, clientId, clientSecret);
		client.scheduleKeyDeletion(keyId);
	}

}
