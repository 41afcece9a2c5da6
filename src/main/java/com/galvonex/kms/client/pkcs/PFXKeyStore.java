/*
 * Wraps a PKCS#12 key store file and binds the wrapper to one alias that holds a private key. load
 * reads the file, picks that alias and builds the instance. Every instance method then works on
 * that single entry in the in-memory KeyStore: generateCertreq signs a PKCS#10 request with its
 * key, and importCert swaps in a certificate chain. Changes reach disk only when a store method is
 * called. changePassword works on its own: it loads the file, copies the entry into a fresh store
 * under the new password and overwrites the file.
 */
package com.galvonex.kms.client.pkcs;

import com.galvonex.kms.client.util.PEMWriter;
import com.galvonex.org.bouncycastle.asn1.DERNull;
import com.galvonex.org.bouncycastle.asn1.DERPrintableString;
import com.galvonex.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.galvonex.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.galvonex.org.bouncycastle.asn1.x500.X500Name;
import com.galvonex.org.bouncycastle.asn1.x500.X500NameBuilder;
import com.galvonex.org.bouncycastle.asn1.x500.style.BCStyle;
import com.galvonex.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.galvonex.org.bouncycastle.asn1.x509.Extension;
import com.galvonex.org.bouncycastle.asn1.x509.ExtensionsGenerator;
import com.galvonex.org.bouncycastle.asn1.x509.KeyUsage;
import com.galvonex.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.galvonex.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.galvonex.org.bouncycastle.crypto.util.PrivateKeyFactory;
import com.galvonex.org.bouncycastle.operator.ContentSigner;
import com.galvonex.org.bouncycastle.operator.OperatorCreationException;
import com.galvonex.org.bouncycastle.operator.bc.BcECContentSignerBuilder;
import com.galvonex.org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import com.galvonex.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.galvonex.org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Enumeration;

public class PFXKeyStore {

	/**
	 * Path the store was loaded from; store(char[]) writes back here, and storing to another path
	 * does not change it.
	 */
	private String storefile;
	/**
	 * In-memory PKCS12 store; importCert edits it and only the store methods persist those edits.
	 */
	private KeyStore ks;
	/**
	 * Alias chosen by load; every instance method reads or replaces only this entry, and the
	 * others in the file are never touched.
	 */
	private String alias;

	/**
	 * Rejects any KeyStore whose type is not PKCS12, compared without case, so every instance
	 * wraps a PKCS12 store; the alias is taken as given, and load is what ensures it holds a
	 * private key.
	 */
	protected PFXKeyStore(String _storefile, KeyStore _ks, String _alias)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {

        String keyStoreType = _ks.getType();
        if (!keyStoreType.equalsIgnoreCase("PKCS12"))
            throw new UnsupportedOperationException(keyStoreType + " KeyStore not available");

		storefile = _storefile;
        ks = _ks;
        alias = _alias;

	}

	public static PFXKeyStore load(String storefile, char[] storepass)
			throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeySpecException {

		FileInputStream is = null;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");

			is = new FileInputStream(storefile);
			// A wrong store password makes this throw, and the finally block still closes the
			// stream.
			ks.load(is, storepass);

			String alias = null;

			// use the first alias that holds a private key
			for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
				String _alias = (String) e.nextElement();

				// The store password is also used as the key password, so an entry protected by a
				// different password throws here rather than being skipped; certificate-only
				// entries give null, which fails the instanceof test.
				Key key = ks.getKey(_alias, storepass);
				if (key instanceof PrivateKey) {
					alias = _alias;
					break;
				}
			}

			// A store with no private key entry yields no instance at all.
			if (alias == null)
				throw new UnrecoverableKeyException("PrivateKey not found");

			return new PFXKeyStore(storefile, ks, alias);
		}
		finally {
			if (is != null)
				is.close();
		}

	}

	public String generateCertreq(char[] storepass) throws IOException,
			OperatorCreationException, UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, InvalidKeySpecException {

		// The public half comes from the entry's certificate, so the request carries whatever key
		// that certificate holds.
		KeyPair kp = getKey(storepass);

		X500NameBuilder x500NameBuilder =
			new X500NameBuilder(BCStyle.INSTANCE);
		// The subject is just one RDN, CN set to the alias, encoded as a PrintableString.
		x500NameBuilder.addRDN(BCStyle.CN, new DERPrintableString(alias));

		X500Name x500Name = x500NameBuilder.build();
		// Parses the public key's X.509 encoding into the ASN.1 structure that the request builder
		// needs.
		SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded());
            		 
		PKCS10CertificationRequestBuilder  requestBuilder =
			new PKCS10CertificationRequestBuilder(x500Name, subPubKeyInfo);

		ExtensionsGenerator extGen = new ExtensionsGenerator();
		// false marks the keyUsage extension as non-critical; it asks only for digitalSignature.
		extGen.addExtension(Extension.keyUsage,false,new KeyUsage(KeyUsage.digitalSignature));

		// The extensions travel as a PKCS#9 extensionRequest attribute, which is where a CA reads
		// requested extensions from a PKCS#10 request.
		requestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

		ContentSigner contentSigner;
		// RSA keys are signed with SHA256withRSA, whose identifiers carry explicit NULL
		// parameters; any other key type goes to the ECDSA-with-SHA256 branch, whose identifiers
		// carry none.
		if (kp.getPublic() instanceof RSAPublicKey) {
			contentSigner =
				new BcRSAContentSignerBuilder(
					new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE),
					new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE)).
				build(PrivateKeyFactory.createKey(kp.getPrivate().getEncoded()));
		}
		else {
			contentSigner =
				new BcECContentSignerBuilder(
					new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256),
					new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)).
				build(PrivateKeyFactory.createKey(kp.getPrivate().getEncoded()));
		}

		// Signs the request body with the entry's private key.
		PKCS10CertificationRequest certificateSigningRequest = requestBuilder.build(contentSigner);

		return PEMWriter.writeObject(certificateSigningRequest);
	}

	public void importCert(char[] storepass, X509Certificate cert) throws UnrecoverableKeyException,
			KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
		importCert(storepass, new X509Certificate[] { cert });
	}

	public void importCert(char[] storepass, X509Certificate[] certs) throws UnrecoverableKeyException, 
			KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {

		// certs[0] must be the certificate for this entry's key; an empty array throws
		// ArrayIndexOutOfBoundsException here.
		PublicKey certPublicKey = certs[0].getPublicKey();
		PublicKey publicKey = ks.getCertificate(alias).getPublicKey();
		// The reply is checked against the public key of the certificate now stored under the
		// alias; on a mismatch the store is left unchanged.
		if (!publicKey.equals(certPublicKey))
			throw new KeyStoreException("Public keys in reply and keystore don't match");

		// Rewrites the entry under the same alias with the same private key and password but the
		// new chain; this changes memory only until store is called.
		ks.setKeyEntry(alias, ks.getKey(alias, storepass), storepass, certs);
	}
	
	public void store(char[] storepass)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		store(storefile, storepass);
	}

	/**
	 * The caller owns the stream, which is written but not closed.
	 */
	public void store(OutputStream os, char[] storepass)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		ks.store(os, storepass);
	}

	/**
	 * Writes to the given path; the instance keeps its original storefile.
	 */
	public void store(String storefile, char[] storepass)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		store(ks, storefile, storepass);
	}

	public KeyPair getKey(char[] storepass) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, InvalidKeySpecException {

		// The cast relies on load having picked an alias that holds a private key entry.
		PrivateKeyEntry pke = (PrivateKeyEntry) ks.getEntry(alias, new PasswordProtection(storepass));
		return new KeyPair(pke.getCertificate().getPublicKey(), pke.getPrivateKey());
	}

	public X509Certificate getCertificate() throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
		return (X509Certificate) ks.getCertificate(alias);
	}

	public Certificate[] getCertificateChain() throws KeyStoreException {
		return ks.getCertificateChain(alias);
	}

	public String getAlias() {
		return alias;
	}

	public Date getCreationDate() throws KeyStoreException {
		return ks.getCreationDate(alias);
	}

	public static void changePassword(
		String storefile,
		char[] oldpassword,
		char[] newpassword)
		throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeySpecException {

		// Loading with the old password fails here if it is wrong, before anything is written.
		PFXKeyStore ks = PFXKeyStore.load(storefile, oldpassword);
		KeyStore newks = KeyStore.getInstance("PKCS12");
		// load(null, null) initialises an empty store, which setKeyEntry requires.
		newks.load(null, null);
		// Only the chosen alias is copied, re-protected under the new password, with its full
		// chain; the rewritten file holds just that entry, with the new password for both store
		// and key.
		newks.setKeyEntry(ks.getAlias(), ks.ks.getKey(ks.getAlias(), oldpassword), newpassword, ks.getCertificateChain());
		PFXKeyStore.store(newks, storefile, newpassword);
	}

	static void store(
		KeyStore ks, String storefile, char[] storepass)
			throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {

		FileOutputStream os = null;
		try {
			// FileOutputStream truncates an existing file, and the finally block closes it even if
			// storing fails.
			os = new FileOutputStream(storefile);
			ks.store(os, storepass);
		}
		finally {
			if (os != null)
				os.close();
		}
	}
}
