/*
 * Command-line tool that changes the password of a PFX keystore file. doChangePassword checks that
 * the new and confirm values match exactly. It then calls PFXKeyStore.changePassword with the
 * absolute path and the old and new passwords as char arrays.
 */
package com.galvonex.kms.cli.pfx;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.pkcs.PFXKeyStore;

import java.io.File;

public class PASSWD {
	@Parameter(names = "-keystore", description = "the input file from which the PFX is loaded", converter = FileConverter.class, required = true)
	private File ksfile;

	@Parameter(names = "-oldPassword", description = "old password", password = true, required = true)
	private String oldPassword;
	@Parameter(names = "-newPassword", description = "new password", password = true, required = true)
	private String newPassword;
	@Parameter(names = "-confirmPassword", description = "confirm password", password = true, required = true)
	private String confirmPassword;

	@Parameter(names = "-help", help = true)
	private boolean help;

	public static void main(String[] args) throws Exception {
		PASSWD main = new PASSWD();
		 JCommander jCommander = new JCommander(main, args);
		 jCommander.setProgramName(PASSWD.class.getSimpleName());
		 
		if (main.help) {
			jCommander.usage();
			return;
		}

		main.run();
	}

	public void run() throws Exception {
		doChangePassword();
	}

	private void doChangePassword() throws Exception {
		// String.equals is case-sensitive, so "Secret" and "secret" do not match; on a mismatch
		// the keystore is never touched and the IllegalArgumentException ends the program.
		if (!newPassword.equals(confirmPassword)) {
			throw new IllegalArgumentException("confirm password not match");
		}

		PFXKeyStore.changePassword(ksfile.getAbsolutePath(), oldPassword.toCharArray(), newPassword.toCharArray());
	}
}
