/*
 * Passes ciphertext to KMSClient.rawdecrypt with a key id and prints what it returns. The
 * -algorithm and -params flags are optional and reach the call as null when omitted. main parses
 * the flags and skips run on -help; run builds the client from the connection flags and makes the
 * single call.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

public class RAWDECRYPT {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
	@Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
	private String clientSecret;
	@Parameter(names = "-keyId", description = "the decryption key", required = true)
	private String keyId;
	/**
	 * The text is passed on as given; this class neither decodes nor checks the base64.
	 */
	@Parameter(names = "-ciphertext", description = "the data to decrypt (base64string)", required = true)
	private String ciphertext;
	/**
	 * Both this flag and -params stay null when they are not given.
	 */
	@Parameter(names = "-algorithm", description = "algorithm to use")
	private String algorithm;
	@Parameter(names = "-params", description = "the algorithm parameters (base64string)")
	private String params;
	@Parameter(names = "-help", help = true)
	private boolean help;
	private KMSClient client;

	/**
	 * @param args the command line arguments
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		final RAWDECRYPT main = new RAWDECRYPT();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("RAWDECRYPT");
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
		// println writes String.valueOf of the result, so a null return appears as "null".
		System.out.println(this.client.rawdecrypt(this.keyId, this.ciphertext, this.algorithm, this.params));
	}
}
