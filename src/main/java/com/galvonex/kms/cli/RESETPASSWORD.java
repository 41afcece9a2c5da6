/*
 * Resets another user's password using root credentials. run first compares the new password with
 * the confirmation and throws IllegalArgumentException if they differ, before any client is
 * created. Otherwise it builds a KMSClient from the base URL, root id and root password and calls
 * resetPassword with the user id and the new password.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

public class RESETPASSWORD {
	@Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
	private String baseUrl;
	@Parameter(names = "-rootId", description = "credentials for KMS", required = true)
	private String rootId;
	@Parameter(names = "-rootPassword", description = "root password", password = true, required = true)
	private String rootPassword;
	@Parameter(names = "-userId", description = "the identifier of the user to reset password", required = true)
	private String userId;
	/**
	 * All three secret flags set password to true, so JCommander prompts for each one on the
	 * console.
	 */
	@Parameter(names = "-newPassword", description = "new password", password = true, required = true)
	private String newPassword;
	@Parameter(names = "-confirmPassword", description = "confirm password", password = true, required = true)
	private String confirmPassword;
	@Parameter(names = "-help", help = true)
	private boolean help;
	private KMSClient client;

	/**
	 * @param args the command line arguments
	 * @throws java.lang.Exception
	 */
	public static void main(String[] args) throws Exception {
		final RESETPASSWORD main = new RESETPASSWORD();
		JCommander jCommander = new JCommander(main, args);
		jCommander.setProgramName("RESETPASSWORD");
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
		// String.equals is exact and case-sensitive, so "Secret" against "secret" counts as a
		// mismatch.
		if (!this.newPassword.equals(this.confirmPassword)) {
            throw new IllegalArgumentException("confirm password not match");
        }
		// The root id and root password fill the client id and secret positions of the
		// constructor.
		this.client = new KMSClient(this.baseUrl, this.rootId, this.rootPassword);
		client.resetPassword(this.userId, this.newPassword);
	}
}
