/*
 * Reads a certificate from a file and passes it to KMSClient.mergeCertificate under the given
 * certificate id. main parses the flags and skips run when -help is given. run builds the client
 * from the connection flags, converts the file with CryptoUtil.generateCertificateFromFile and
 * makes the call. Nothing is printed, so finishing without an exception is the only sign that the
 * call returned.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.kms.client.util.CryptoUtil;

import java.io.File;

public class MERGECERT {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
	@Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
	private String clientSecret;
	@Parameter(names = "-certificateId", description = "the identifier for the certificate", required = true)
	private String certificateId;
	/**
	 * FileConverter only wraps the argument in a File; the file's content is first read inside
	 * run.
	 */
	@Parameter(names = "-cert", description = "the file to merge", converter = FileConverter.class, required = true)
	private File certFile;
	@Parameter(names = "-help", help = true)
	private boolean help;
	private KMSClient client;

	/**
	 * @param args the command line arguments
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		final MERGECERT main = new MERGECERT();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("MERGECERT");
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
		// The argument is evaluated before mergeCertificate runs, so a file that cannot be
		// converted stops the command before that call is made.
		this.client.mergeCertificate(this.certificateId, CryptoUtil.generateCertificateFromFile(this.certFile));
	}
}
