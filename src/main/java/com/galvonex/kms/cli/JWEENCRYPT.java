/*
 * Encrypts one plaintext string from the command line into a JWE and prints its compact
 * serialization. main parses the flags into the instance fields with JCommander, then calls run.
 * run builds a KMSClient from the connection flags and passes it to JWKSet.load together with the
 * keystore file and the optional key id. The resulting key set is kept in the store field, which
 * doEncrypt reads, so run must set it before doEncrypt is called. Header values are applied only
 * for the optional flags that were actually given.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.jose.JWEObject;
import com.galvonex.kms.client.jose.JWKSet;
import com.galvonex.kms.client.rest.KMSClient;

import java.io.File;

public class JWEENCRYPT {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-clientId", description = "credentials for KMS", required = true)
	private String clientId;
	@Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
	private String clientSecret;
	/**
	 * Optional; when -keyId is omitted this stays null and null is what JWKSet.load receives.
	 */
	@Parameter(names = "-keyId", description = "the identifier for the key encryption key")
	private String keyId;
	@Parameter(names = "-keystore", description = "the file from which the keystore is loaded", converter = FileConverter.class, required = true)
	private File ksfile;
	@Parameter(names = "-plaintext", description = "the data to encrypt", required = true)
	private String plaintext;
	/**
	 * The -alg, -enc, -zip and -iv flags are optional; each stays null when absent, and doEncrypt
	 * then skips the matching setter.
	 */
	@Parameter(names = "-alg", description = "the key management algorithm used to encrypt the value of the CEK")
	private String alg;
	@Parameter(names = "-enc", description = "the content encryption algorithm to use")
	private String enc;
	@Parameter(names = "-zip", description = "the compression algorithm applied to the plaintext before encryption")
	private String zip;
	@Parameter(names = "-iv", description = "the algorithm parameters (base64string)")
	private String iv;
	@Parameter(names = "-help", help = true)
	private boolean help;
	private JWKSet store;

	/**
	 * @param args the command line arguments
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		// When -help is present, JCommander does not enforce the required flags, so usage prints
		// without connection details and run is never reached.
		final JWEENCRYPT main = new JWEENCRYPT();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("JWEENCRYPT");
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
		this.store = JWKSet.load(this.ksfile, new KMSClient(this.baseUrl, this.clientId, this.clientSecret), this.keyId);
		this.doEncrypt();
	}

	/**
	 *
	 * @throws Exception
	 */
	private void doEncrypt() throws Exception {
		// The object is built from the loaded key set first; the header setters below are called
		// on it afterwards, and only for flags that were given.
		JWEObject jweObject = new JWEObject.Builder(store).build();
		
		if(alg != null) {
			jweObject.setAlgorithmHeaderValue(alg);
		}
		if(enc != null) {
			jweObject.setEncryptionMethodHeaderParameter(enc);
		}
		if(zip != null) {
			jweObject.setCompressionAlgorithmHeaderParameter(zip);
		}
		if(iv != null) {
			jweObject.setEncodedIv(iv);
		}
		// The plaintext is set after the headers, and the serialization is read last and written
		// to standard output as one line.
		jweObject.setPlaintext(plaintext);

		System.out.println(jweObject.getCompactSerialization());
	}
}
