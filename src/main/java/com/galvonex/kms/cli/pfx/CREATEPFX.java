/*
 * Command-line tool that generates a new key pair into a PFX keystore file protected by the given
 * password, passing the -dname value through. run swaps the password into a char array. doCreate
 * then chooses a PFXBuilder generator from the algorithm option and calls generate with the file's
 * absolute path.
 */
package com.galvonex.kms.cli.pfx;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.pkcs.PFXBuilder;

import java.io.File;

public class CREATEPFX {
	@Parameter(names = "-keystore", description = "the input file from which the PFX is loaded", converter = FileConverter.class, required = true)
	private File ksfile;

	@Parameter(names = "-storepass", description = "connection password", password = true, required = true)
	private String storePass;
	private char[] cstorePass;
	
	@Parameter(names = "-dname", description = "connection password", required = true)
	private String dname;
	/**
	 * Optional; only a case-insensitive "EC" changes the key type, so omitting it gives RSA.
	 */
	@Parameter(names = "-algorithm", description = "the key generation algorithm identifier")
	private String algorithm;
	@Parameter(names = "-help", help = true)
	private boolean help;

	public static void main(String[] args) throws Exception {
		CREATEPFX main = new CREATEPFX();
		 JCommander jCommander = new JCommander(main, args);
		 jCommander.setProgramName(CREATEPFX.class.getSimpleName());
		 
		if (main.help) {
			jCommander.usage();
			return;
		}

		main.run();
	}

	public void run() throws Exception {
		cstorePass = storePass.toCharArray();
		storePass = "";
		
		doCreate();
	}

	private void doCreate() throws Exception {
		// "EC".equalsIgnoreCase returns false for null, so "ec" or "Ec" select the EC generator,
		// while null, "RSA" or any other text such as "DSA" fall through to the RSA generator.
		PFXBuilder builder = "EC".equalsIgnoreCase(algorithm) ?  new PFXBuilder.CKM_EC_KEY_PAIR_GEN() : new PFXBuilder.CKM_RSA_PKCS_KEY_PAIR_GEN() ;
		builder.generate(ksfile.getAbsolutePath(), cstorePass, dname);
	}
}
