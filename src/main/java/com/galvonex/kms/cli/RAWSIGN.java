/*
 * Passes data to KMSClient.rawsign with a key id and an optional algorithm, then prints the
 * result. main parses the flags and skips run on -help. run builds the client from the base URL,
 * client id and secret and makes the single call.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

public class RAWSIGN {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
	@Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
	private String clientSecret;
	@Parameter(names = "-keyId", description = "the encryption key", required = true)
	private String keyId;
	/**
	 * The text is passed to rawsign as given, with no base64 check in this class.
	 */
	@Parameter(names = "-tbs", description = "the data to sign (base64string)", required = true)
	private String tbs;
	@Parameter(names = "-algorithm", description = "algorithm to use")
	private String algorithm;
	@Parameter(names = "-help", help = true)
	private boolean help;
	private KMSClient client;

	/**
	 * @param args the command line arguments
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		final RAWSIGN main = new RAWSIGN();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("RAWSIGN");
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
		// The second and third arguments are always null here; only the key id, the data and the
		// optional algorithm come from the flags.
		System.out.println(this.client.rawsign(this.keyId, null, null, this.tbs, this.algorithm));
	}
}
