/*
 * Command-line entry that signs a local file with a private key held by the KMS. After JCommander
 * parses the arguments, run builds a client from the base URL and credentials and hands it to
 * CryptoUtil.sign along with the key id, the optional content hint and the file.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.kms.client.util.CryptoUtil;

import java.io.File;

public class SIGN {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
	@Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
	private String clientSecret;
	@Parameter(names = { "-keyId"}, description = "handle to the private key to sign with", required = true)
	private String keyId;
	/**
	 * Optional; it stays null when the option is omitted and is passed on as null.
	 */
	@Parameter(names = "-contentHint", description = "content description")	
	private String contentHint;
	@Parameter(names = "-tbs", description = "the file to hash and sign", converter = FileConverter.class, required = true)
	private File tbs;
	@Parameter(names = "-help", help = true)
	private boolean help;

	private KMSClient client;

	public static void main(String[] args) throws Exception {
		SIGN main = new SIGN();
		 JCommander jCommander = new JCommander(main, args);
		 jCommander.setProgramName(SIGN.class.getSimpleName());
		 

		if (main.help) {
			jCommander.usage();
			return;
		}

		main.run();
	}

	public void run() throws Exception {
		// The client is built only after parsing succeeds, so -help or bad arguments never create
		// one.
		this.client = new KMSClient(baseUrl, clientId, clientSecret);
		CryptoUtil.sign(client, keyId,contentHint, tbs );
	}

}
