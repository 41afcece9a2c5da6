/*
 * Prints the grant list that KMSClient.listGrants returns for one required key id. main parses the
 * connection flags and the key id, and it skips run when -help is given. run builds the client
 * from the base URL, client id and secret, then makes the single call.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.google.gson.internal.LinkedTreeMap;
import com.galvonex.kms.client.rest.KMSClient;

import java.util.List;

public class LISTGRANTS {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
	@Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
	private String clientSecret;
	/**
	 * Required; this value is passed unchanged as the only argument of listGrants.
	 */
	@Parameter(names = "-keyId", description = "the unique identifier for the key that the grant applies to", required = true)
	private String keyId;
	@Parameter(names = "-help", help = true)
	private boolean help;
	private KMSClient client;

	/**
	 * @param args the command line arguments
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		final LISTGRANTS main = new LISTGRANTS();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("LISTGRANTS");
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
		List<LinkedTreeMap> response = this.client.listGrants(keyId);
		// The list's toString writes each map entry as key=value; an empty list prints as [].
		System.out.println(response);
	}
}
