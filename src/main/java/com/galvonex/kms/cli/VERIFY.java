/*
 * Command-line check of a PKCS#7 signature file against certificates from a local JKS keystore,
 * with no KMS call. run copies the store password into a char array and loads a CertStore from the
 * keystore. doVerify then passes that store, the optional signed content and the signature file to
 * CryptoUtil.verify. It prints the signer's subject, signing time and content hint.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.cms.PKCS7SignerInformation;
import com.galvonex.kms.client.util.CryptoUtil;

import java.io.File;
import java.security.cert.CertStore;

public class VERIFY {
	@Parameter(names = "-keystore", description = "the input file from which the certstore is loaded", converter = FileConverter.class, required = true)
	private File ksfile;

	@Parameter(names = "-storepass", description = "connection password", password = true, required = true)
	private String storePass;
	private char[] cstorePass;
	
	/**
	 * Optional; it is null when omitted and is passed to CryptoUtil.verify as null.
	 */
	@Parameter(names = "-signedContent", description = "the content that was signed", converter = FileConverter.class)
	private File signedContent;
	
	@Parameter(names = "-p7b", description = "signature of the hash to verify against", converter = FileConverter.class, required = true)
	private File p7b;
	
	@Parameter(names = "-help", help = true)
	private boolean help;

	private CertStore certStore;

	public static void main(String[] args) throws Exception {
		VERIFY main = new VERIFY();
		 JCommander jCommander = new JCommander(main, args);
		 jCommander.setProgramName(VERIFY.class.getSimpleName());
		 
		if (main.help) {
			jCommander.usage();
			return;
		}

		main.run();
	}

	public void run() throws Exception {
		// The keystore loader takes the password as a char array, and after this copy the string
		// field no longer holds it.
		cstorePass = storePass.toCharArray();
		storePass = "";
		
		this.certStore = CryptoUtil.getCertificatesFromStore(ksfile, cstorePass, "JKS");
		doVerify();
	}

	private void doVerify() throws Exception {
		PKCS7SignerInformation signerInfo = CryptoUtil.verify(certStore, signedContent, p7b);
		
		System.out.println("signingCertificate = " + signerInfo.getSigningCertificate().getSubjectDN());
		System.out.println("signingTime = " + signerInfo.getSigningTimeValue());
		System.out.println("contentHint = " + signerInfo.getContentHintValue());
	}
}
