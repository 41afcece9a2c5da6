/*
 * Command-line tool that writes a certificate signing request for a local PFX keystore. After
 * parsing, run converts the store password to a char array and blanks the string field.
 * CryptoUtil.generateCertificateSigningRequest then receives the keystore file, that char array
 * and the -file output path.
 */
package com.galvonex.kms.cli.pfx;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.util.CryptoUtil;

import java.io.File;

public class CERTREQ {
	@Parameter(names = "-keystore", description = "the input file from which the PFX is loaded", converter = FileConverter.class, required = true)
	private File ksfile;

	@Parameter(names = "-storepass", description = "connection password", password = true, required = true)
	private String storePass;
	private char[] cstorePass;
	
	@Parameter(names = "-file", description = "output file", converter = FileConverter.class, required = true)
	private File outFile;
	
	@Parameter(names = "-help", help = true)
	private boolean help;

	public static void main(String[] args) throws Exception {
		CERTREQ main = new CERTREQ();
		 JCommander jCommander = new JCommander(main, args);
		 jCommander.setProgramName(CERTREQ.class.getSimpleName());
		 
		if (main.help) {
			jCommander.usage();
			return;
		}

		main.run();
	}

	public void run() throws Exception {
		// The char array must be taken before the string field is blanked, so these two lines
		// cannot swap.
		cstorePass = storePass.toCharArray();
		storePass = "";
		
		doGenerateCertificateSigningRequest();
	}

	private void doGenerateCertificateSigningRequest() throws Exception {
		CryptoUtil.generateCertificateSigningRequest(ksfile, cstorePass, outFile);
	}
}
