/*
 * Command-line tool that imports a certificate file into an existing PFX keystore and saves it.
 * doMerge loads the store from its absolute path with the password and turns the -cert file into a
 * certificate through CryptoUtil. It imports that certificate using the same password, then writes
 * the store back.
 */
package com.galvonex.kms.cli.pfx;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.pkcs.PFXKeyStore;
import com.galvonex.kms.client.util.CryptoUtil;

import java.io.File;

public class MERGECERT {
	@Parameter(names = "-keystore", description = "the input file from which the PFX is loaded", converter = FileConverter.class, required = true)
	private File ksfile;

	@Parameter(names = "-storepass", description = "connection password", password = true, required = true)
	private String storePass;
	private char[] cstorePass;
	
	@Parameter(names = "-cert", description = "the file to merge", converter = FileConverter.class, required = true)
	private File certFile;
	
	
	@Parameter(names = "-help", help = true)
	private boolean help;

	public static void main(String[] args) throws Exception {
		MERGECERT main = new MERGECERT();
		 JCommander jCommander = new JCommander(main, args);
		 jCommander.setProgramName(MERGECERT.class.getSimpleName());
		 
		if (main.help) {
			jCommander.usage();
			return;
		}

		main.run();
	}

	public void run() throws Exception {
		cstorePass = storePass.toCharArray();
		storePass = "";
		
		doMerge();
	}

	private void doMerge() throws Exception {
		// One char array serves for load, import and store, so the keystore keeps its password.
		// Load must come first because importCert and store act on the loaded instance.
		PFXKeyStore store = PFXKeyStore.load(ksfile.getAbsolutePath(), cstorePass);
		store.importCert(cstorePass, CryptoUtil.generateCertificateFromFile(certFile));
		store.store(cstorePass);
	}
}
