/*
 * Checks a JWT given on the command line against a key loaded from a file and prints the token's
 * subject. run loads the key with no pass phrase and limits the accepted signature algorithm to
 * RS256, the same algorithm JWTSIGN signs with. Both values are stored in fields before doVerify
 * uses them. doVerify builds a validation context from the expected issuer and audience, requires
 * an expiration time and a subject, and passes that context with the token to JwtSignedDataParser.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.jwt.JwtSignedDataParser;
import com.galvonex.kms.client.jwt.JwtValidateContext;
import com.galvonex.kms.client.util.CryptoUtil;
import com.galvonex.org.jose4j.jwa.AlgorithmConstraints;

import java.io.File;
import java.security.Key;

public class JWTVERIFY {
	@Parameter(names = "-file", description = "input key file", converter = FileConverter.class, required = true)
	private File file;
	@Parameter(names = "-jwt", description = "expected identifier of the issuer", required = true)
	private String jwt;
	@Parameter(names = "-iss", description = "expected identifier of the issuer", required = true)
	private String iss;
	@Parameter(names = "-aud", description = "expected identifier of the audience", required = true)
	private String aud;
	@Parameter(names = "-help", help = true)
	private boolean help;
	private Key verifierKey;
	private AlgorithmConstraints algorithmConstraints;

	/**
	 * @param args the command line arguments
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		final JWTVERIFY main = new JWTVERIFY();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("JWTVERIFY");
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
		// The pass phrase argument is null here, unlike JWTSIGN, which passes the entered pass
		// phrase.
		this.verifierKey = CryptoUtil.loadKeyFromFile(this.file, null);
		// A whitelist with the single entry RS256 means a token whose header names any other
		// algorithm does not satisfy the constraint.
		this.algorithmConstraints = new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, "RS256");

		this.doVerify();
	}

	/**
	 *
	 * @throws Exception
	 */
	private void doVerify() throws Exception {
		JwtSignedDataParser parser = new JwtSignedDataParser(new JwtValidateContext.Builder()
			.setExpectedIssuer(this.iss)
			.setVerificationKey(this.verifierKey)
			.setRequireExpirationTime()
			.setRequireSubject()
			.setExpectedAudience(new String[]{this.aud})
			.setJwsAlgorithmConstraints(this.algorithmConstraints)
			.build(), this.jwt);

		System.out.println("subject = " + parser.getSignedContent().getSubject());
	}
}
