/*
 * Holds stateless file and key operations, each one opening and closing its own streams through
 * the two buffered-stream helpers and copying with write. sign hashes a file locally and has the
 * KMS sign the digest, then writes the returned CMS signature armored beside the file. verify
 * checks a CMS signature against certificates gathered from a key store. encrypt and decrypt wrap
 * a file in enveloped data under a secret key from a key store, and unwrap it again.
 * loadKeyFromFile reads the first PEM object of a file, decrypts it if needed and turns it into a
 * JCA key.
 */
package com.galvonex.kms.client.util;

import com.galvonex.com.google.gson.internal.LinkedTreeMap;
import com.galvonex.kms.client.cms.ArmoredOutputStream;
import com.galvonex.kms.client.cms.PKCS7EnvelopedDataGenerator;
import com.galvonex.kms.client.cms.PKCS7EnvelopedDataParser;
import com.galvonex.kms.client.cms.PKCS7SignedDataParser;
import com.galvonex.kms.client.cms.PKCS7SignerInformation;
import com.galvonex.kms.client.openssl.PEMEncryptedKeyPair;
import com.galvonex.kms.client.openssl.PEMKeyPair;
import com.galvonex.kms.client.openssl.PEMParser;
import com.galvonex.kms.client.openssl.jcajce.JcaPEMKeyConverter;
import com.galvonex.kms.client.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import com.galvonex.kms.client.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import com.galvonex.kms.client.pkcs.PFXKeyStore;
import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import com.galvonex.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.galvonex.org.bouncycastle.cert.X509CertificateHolder;
import com.galvonex.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import com.galvonex.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.galvonex.org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * The file and key work behind the command-line tools.
 */
public class CryptoUtil {
	/**
	 * AES-256-CBC, the content encryption of ENCRYPT.
	 */
	private static final String AES256_CBC = "2.16.840.1.101.3.4.1.42";

	/**
	 * A file that does not exist yet gives an empty key store.
	 */
	public static KeyStore loadKeyStoreFromFile(File file, char[] password, String type) throws Exception {
		KeyStore store = KeyStore.getInstance(type);
		if (!file.exists()) {
			// Loading from null initialises an empty store of the type, and nothing is written to
			// disk here.
			store.load(null, password);
			return store;
		}

		// The file is closed once load returns or throws.
		try (InputStream in = openBufferedInputStream(file)) {
			store.load(in, password);
		}
		return store;
	}

	public static CertStore getCertificatesFromStore(File file, char[] password, String type) throws Exception {
		KeyStore store = loadKeyStoreFromFile(file, password, type);
		List<Certificate> certificates = new ArrayList<Certificate>();
		// Entries with no certificate, such as secret keys, give null and are left out; for a
		// private key entry the certificate is the first of its chain.
		for (String alias : Collections.list(store.aliases())) {
			Certificate certificate = store.getCertificate(alias);
			if (certificate != null) {
				certificates.add(certificate);
			}
		}
		// The collection store is what verify hands to the signed-data parser to find the signer's
		// certificate.
		return CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates));
	}

	/**
	 * A null signedContent means the content is encapsulated in p7b. The signature is checked;
	 * a mismatch or an untrusted signer throws.
	 */
	public static PKCS7SignerInformation verify(CertStore certStore, File signedContent, File p7b) throws Exception {
		// A detached signature needs the content, which is read wholly into memory.
		byte[] content = (signedContent == null) ? null : Files.readAllBytes(signedContent.toPath());
		PKCS7SignerInformation signerInfo = new PKCS7SignedDataParser(certStore, content, p7b).getSignerInfo();
		// The signer information is returned only after this check has passed.
		signerInfo.verify();
		return signerInfo;
	}

	/**
	 * The KMS signs the SHA-256 of the file; the CMS signature it returns is written armored to
	 * the file's name with .p7b added.
	 */
	public static void sign(KMSClient client, String keyId, String contentHint, File tbs) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream in = openBufferedInputStream(tbs)) {
			// Sending the file into a null stream through the digest stream hashes it in pieces
			// without keeping the data.
			write(in, new DigestOutputStream(OutputStream.nullOutputStream(), digest));
		}

		// Only the 32-byte SHA-256 digest travels to the KMS, Base64-encoded, and the "signature"
		// member comes back in Base64 too.
		LinkedTreeMap reply = client.sign(keyId, Base64.getEncoder().encodeToString(digest.digest()), contentHint, "SHA-256");
		byte[] signature = Base64.getDecoder().decode((String) reply.get("signature"));

		// For example, report.pdf gives report.pdf.p7b; closing the armored stream writes the last
		// line and the footer and closes the file.
		try (OutputStream out = new ArmoredOutputStream(openBufferedOutputStream(new File(tbs.getPath() + ".p7b")))) {
			out.write(signature);
		}
	}

	public static void generateCertificateSigningRequest(KMSClient client, String certificateId, File out) throws IOException {
		// The KMS returns the request as text in the "csr" member, and it replaces whatever the
		// output file held.
		String csr = (String) client.generateCertificateSigningRequest(certificateId).get("csr");
		Files.write(out.toPath(), csr.getBytes(StandardCharsets.UTF_8));
	}

	public static void generateCertificateSigningRequest(File pfx, char[] storepass, File out) throws Exception {
		// The same store password opens the PFX and is passed on to generateCertreq.
		String csr = PFXKeyStore.load(pfx.getPath(), storepass).generateCertreq(storepass);
		Files.write(out.toPath(), csr.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads a certificate in PEM or DER.
	 */
	public static X509Certificate generateCertificateFromFile(File file) throws Exception {
		try (InputStream in = openBufferedInputStream(file)) {
			// Only the first certificate in the file is read.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/**
	 * The secret key created last in the store is the key-encryption key, and its alias the
	 * identifier that DECRYPT looks it up by.
	 */
	public static void encrypt(KeyStore store, char[] password, File from, File to) throws Exception {
		String kekAlias = null;
		Date created = null;
		for (String alias : Collections.list(store.aliases())) {
			// Entries that are not secret keys are skipped; because after is strict, a key created
			// at the same time as the one held does not replace it, so with keys created at 10:00
			// and 11:00 the 11:00 one wins.
			if (store.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)
					&& (created == null || store.getCreationDate(alias).after(created))) {
				kekAlias = alias;
				created = store.getCreationDate(alias);
			}
		}
		if (kekAlias == null) {
			// This check comes before any file is opened, so no output file is created for a store
			// without a secret key.
			throw new IllegalArgumentException("The keystore holds no secret key");
		}

		PKCS7EnvelopedDataGenerator generator = new PKCS7EnvelopedDataGenerator();
		// The alias bytes become the KEK identifier in the recipient information.
		generator.addKEKRecipient(kekAlias.getBytes(), (SecretKey) store.getKey(kekAlias, password));

		try (InputStream in = openBufferedInputStream(from);
			 OutputStream out = generator.open(openBufferedOutputStream(to), AES256_CBC)) {
			// write flushes but does not close, so closing both streams is left to the try.
			write(in, out);
		}
	}

	public static void decrypt(KeyStore store, char[] password, File from, File to) throws Exception {
		// The parser reads the envelope from the file, and the content stream gives the decrypted
		// data as it is read.
		try (InputStream in = new PKCS7EnvelopedDataParser(store, password, from).getRecipientInfo().getContentStream();
			 OutputStream out = openBufferedOutputStream(to)) {
			write(in, out);
		}
	}

	/**
	 * An encrypted key (OpenSSL's Proc-Type form or ENCRYPTED PRIVATE KEY), a key pair or a
	 * private key give the private key; a public key or a certificate give the public key.
	 */
	public static Key loadKeyFromFile(File file, char[] passphrase) throws Exception {
		Object object;
		// Only the first PEM object of the file is read, and anything after it is ignored.
		try (PEMParser parser = new PEMParser(new InputStreamReader(openBufferedInputStream(file), StandardCharsets.UTF_8))) {
			object = parser.readObject();
		}

		// The JDK's providers lack OpenSSL's key derivation and the AES parameters of PBES2.
		if (object instanceof PEMEncryptedKeyPair) {
			// The decryption steps come before the checks below, since they turn the encrypted
			// forms into the PEMKeyPair or PrivateKeyInfo that those checks handle.
			object = ((PEMEncryptedKeyPair) object).decryptKeyPair(
					new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(passphrase));
		}
		if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
			object = ((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(passphrase));
		}

		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		if (object instanceof PEMKeyPair) {
			// For a key pair, only the private half is returned.
			return converter.getKeyPair((PEMKeyPair) object).getPrivate();
		}
		if (object instanceof PrivateKeyInfo) {
			return converter.getPrivateKey((PrivateKeyInfo) object);
		}
		if (object instanceof SubjectPublicKeyInfo) {
			return converter.getPublicKey((SubjectPublicKeyInfo) object);
		}
		if (object instanceof X509CertificateHolder) {
			return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) object).getPublicKey();
		}
		// An empty file, which gives a null object, and any other PEM object, such as a
		// certificate request, end here.
		throw new IOException("No key found in " + file);
	}

	public static String read(File file, String charsetName) throws IOException {
		// An unknown charset name throws UnsupportedEncodingException.
		return new String(Files.readAllBytes(file.toPath()), charsetName);
	}

	public static InputStream openBufferedInputStream(File file) throws IOException {
		return new BufferedInputStream(new FileInputStream(file));
	}

	public static OutputStream openBufferedOutputStream(File file) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	/**
	 * Copies all of in to out and closes neither.
	 */
	public static void write(InputStream in, OutputStream out) throws IOException {
		// transferTo copies until in reaches its end, and the flush pushes any bytes held in a
		// buffering stream through to the stream under it.
		in.transferTo(out);
		out.flush();
	}
}
