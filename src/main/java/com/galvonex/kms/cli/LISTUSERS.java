/*
 * Prints the user list that KMSClient.listUsers returns, using a client built from the base URL,
 * client id and secret on the command line. main parses the flags and calls run unless -help was
 * given, in which case only usage is printed.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.google.gson.internal.LinkedTreeMap;
import com.galvonex.kms.client.rest.KMSClient;

import java.util.List;

public class LISTUSERS {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
	/**
	 * JCommander reads this value from the console because password is true.
	 */
	@Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
	private String clientSecret;
	@Parameter(names = "-help", help = true)
	private boolean help;
	private KMSClient client;

	/**
	 * @param args the command line arguments
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		final LISTUSERS main = new LISTUSERS();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("LISTUSERS");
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
		List<LinkedTreeMap> response = this.client.listUsers();
		// The list's toString is printed, so each LinkedTreeMap appears in key=value form and an
		// empty list prints as [].
		System.out.println(response);
	}
}
