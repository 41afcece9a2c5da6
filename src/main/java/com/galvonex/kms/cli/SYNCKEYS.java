/*
 * Command-line entry that tells the KMS to synchronise its keys and needs only the base URL and
 * client credentials. JCommander fills the fields from the arguments, and run then builds a client
 * and makes the single syncKeys call.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

public class SYNCKEYS {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
	@Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
	private String clientSecret;
	@Parameter(names = "-help", help = true)
	private boolean help;

	private KMSClient client;

	public static void main(String[] args) throws Exception {
		SYNCKEYS main = new SYNCKEYS();
		 JCommander jCommander = new JCommander(main, args);
		 jCommander.setProgramName(SYNCKEYS.class.getSimpleName());
		 

		// Help returns before any client exists, and JCommander skips the required-option checks
		// when it is set.
		if (main.help) {
			jCommander.usage();
			return;
		}

		main.run();
	}

	public void run() throws Exception {
		this.client = new KMSClient(baseUrl, clientId, clientSecret);
		client.syncKeys();
	}

}
