/*
 * Calls refreshKeys on each KMS named in the -baseUrls list in turn, using the same client id and
 * secret for all of them. After each call returns it prints "<url>: OK".
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

import java.util.List;

/* 更新多個KMS Server金鑰 */
public class REFRESHKEYS {

	/**
	 * Repeating -baseUrls adds each value to the list in command-line order, which is the order
	 * run visits them.
	 */
	@Parameter(names = "-baseUrls", description = "base URL of the KMS", required = true)
	private List<String> baseUrls;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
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
		final REFRESHKEYS main = new REFRESHKEYS();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("REFRESHKEYS");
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
		int size = this.baseUrls.size();
        for (int i=0; i<size; i++) {
		// A new client is built for each URL and replaces the previous one in the field. If a call
		// throws, the loop stops there: earlier servers are already refreshed and reported OK, and
		// later ones are not tried.
		this.client = new KMSClient(this.baseUrls.get(i), this.clientId, this.clientSecret);
		this.client.refreshKeys();
		System.out.println(baseUrls.get(i) + ": OK");
	}
  }
}
