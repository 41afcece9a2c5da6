/*
 * Builds a JWT from command-line claims, signs it with a key read from a file and prints the
 * result. run copies the pass phrase into a char array, loads the signing key with it and keeps
 * the key in signingKey, which doSign then uses. doSign gives the token the current time as issue
 * and not-before time, an expiry exp minutes later and a random UUID as token id. It then signs
 * the claims with the RS256 generator.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.jwt.JwtClaimsSet;
import com.galvonex.kms.client.jwt.JwtSignedDataGenerator;
import com.galvonex.kms.client.util.CryptoUtil;
import com.galvonex.org.jose4j.jwt.JwtClaims;

import java.io.File;
import java.security.Key;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class JWTSIGN {
	@Parameter(names = "-file", description = "input key file", converter = FileConverter.class, required = true)
	private File file;
	/**
	 * Because password is true, JCommander asks for the pass phrase on the console instead of
	 * reading it from the argument list.
	 */
	@Parameter(names = "-pass", description = "pass phrase source", password = true, required = true)
	private String passphrase;
	/**
	 * Filled by run from the pass phrase string; this array, not the string, is what
	 * CryptoUtil.loadKeyFromFile receives.
	 */
	private char[] cpassphrase;
	@Parameter(names = "-iss", description = "the issuer identifier for the issuer of the response", required = true)
	private String iss;
	@Parameter(names = "-sub", description = "an identifier for the user", required = true)
	private String sub;
	/**
	 * Repeating -aud adds each value to this list, and the whole list becomes the audience claim.
	 */
	@Parameter(names = "-aud", description = "identifies the audience that this token is intended for", required = true)
	private List<String> aud;
	@Parameter(names = "-exp", description = "the time the token expires in the future (in minutes)", required = true)
	private int exp;
	@Parameter(names = "-help", help = true)
	private boolean help;
	private Key signingKey;

	/**
	 * @param args the command line arguments
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		final JWTSIGN main = new JWTSIGN();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("JWTSIGN");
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
		this.cpassphrase = this.passphrase.toCharArray();
		// After the copy the field is pointed at the empty string, so it no longer refers to the
		// entered text.
		this.passphrase = "";
		this.signingKey = CryptoUtil.loadKeyFromFile(this.file, cpassphrase);

		this.doSign();
	}

	/**
	 *
	 * @throws Exception
	 */
	private void doSign() throws Exception {
		// A single Date is shared, so issue and not-before times are equal and expiry counts from
		// the same instant; for example -exp 30 gives 30 * 60 = 1800, times 1000L = 1,800,000 ms
		// after now.
		Date now = new Date();
		JwtClaims claims = new JwtClaimsSet.Builder()
			.issuer(this.iss)
			.subject(this.sub)
			.audience(this.aud)
			.expirationTime(new Date(now.getTime() + this.exp * 60 * 1000L))
			.notBeforeTime(now)
			.issueTime(now)
			.jwtID(UUID.randomUUID().toString())
			.build();

		JwtSignedDataGenerator signedDataGenerator = new JwtSignedDataGenerator.RS256();
		signedDataGenerator.setSigningKey(this.signingKey);

		System.out.println(signedDataGenerator.sign(claims));
	}
}
