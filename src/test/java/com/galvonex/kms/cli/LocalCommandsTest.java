/*
 * Tests the commands that need no server. Each command runs through Commands.run, whose first
 * argument holds the answers for the prompts, one per line, such as an -storepass option given
 * with no value. Afterwards the test reads the files the command wrote and checks them with JCA
 * and the bundled Bouncy Castle classes. The PFX tests build a PKCS12 file with createPfx and then
 * request a certificate for it, merge one in and change its password. The secret-key tests make
 * JCEKS stores with GENSECKEY and pass content through ENCRYPT and DECRYPT, and the JWT test signs
 * with an encrypted PEM key.
 */
package com.galvonex.kms.cli;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvonex.kms.client.openssl.PEMParser;
import com.galvonex.kms.client.openssl.jcajce.JcaPEMWriter;
import com.galvonex.kms.client.openssl.jcajce.JcaPKCS8Generator;
import com.galvonex.kms.client.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import com.galvonex.kms.client.openssl.jcajce.JcePEMEncryptorBuilder;
import com.galvonex.org.bouncycastle.asn1.x500.X500Name;
import com.galvonex.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.galvonex.org.bouncycastle.cert.X509CertificateHolder;
import com.galvonex.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import com.galvonex.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.galvonex.org.bouncycastle.cms.CMSException;
import com.galvonex.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.galvonex.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import com.galvonex.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import com.galvonex.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.galvonex.org.bouncycastle.util.encoders.Hex;
import com.galvonex.org.jose4j.jwt.consumer.InvalidJwtException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The commands that work on local files alone: PFX files, secret-key stores, CMS enveloping and
 * JWTs.
 */
public class LocalCommandsTest {
	/**
	 * A new empty directory before each test, deleted after it, so file names such as keys.jceks
	 * never collide between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A wrong password makes KeyStore.load throw IOException, and the password test relies on
	 * that.
	 */
	private static KeyStore load(File file, String type, String password) throws Exception {
		KeyStore store = KeyStore.getInstance(type);
		try (FileInputStream in = new FileInputStream(file)) {
			store.load(in, password.toCharArray());
		}
		return store;
	}

	/**
	 * The PFX is protected by "pfxpass", and its -dname is the bare name. The tests show this
	 * becomes subject "CN=<name>" and alias "<name>": createPfx("carol", "RSA") gives CN=carol
	 * under alias carol.
	 */
	private File createPfx(String name, String algorithm) throws Exception {
		File pfx = new File(folder.getRoot(), name + ".pfx");
		Commands.run("pfxpass\n", com.galvonex.kms.cli.pfx.CREATEPFX.class,
				"-keystore", pfx.getPath(), "-storepass", "-dname", name, "-algorithm", algorithm);
		return pfx;
	}

	@Test
	public void createPfxMakesAnRsaOrEcKeyWithASelfSignedCertificate() throws Exception {
		// The names differ by algorithm (aliceRSA.pfx, aliceEC.pfx), so the two rounds write
		// separate files.
		for (String algorithm : new String[] { "RSA", "EC" }) {
			KeyStore store = load(createPfx("alice" + algorithm, algorithm), "PKCS12", "pfxpass");
			// Reads the entry under the first alias the store lists, for both the certificate and
			// the key.
			X509Certificate certificate = (X509Certificate) store.getCertificate(store.aliases().nextElement());
			assertEquals(algorithm, store.getKey(store.aliases().nextElement(), "pfxpass".toCharArray()).getAlgorithm());
			assertEquals("CN=alice" + algorithm, certificate.getSubjectX500Principal().getName());
			// Verifying with the certificate's own public key proves it is self-signed, and a
			// mismatch throws and fails the test.
			certificate.verify(certificate.getPublicKey());
			// ECDSA identifiers carry no parameters; RSA ones carry NULL.
			assertEquals("RSA".equals(algorithm), new X509CertificateHolder(certificate.getEncoded()).getSignatureAlgorithm().getParameters() != null);
		}
	}

	@Test
	public void certreqThenMergecertOfACertificateIssuedForThePfxKey() throws Exception {
		File pfx = createPfx("bob", "EC");
		File csrFile = new File(folder.getRoot(), "bob.csr");
		// CERTREQ writes the request for the PFX key as PEM to the -file path.
		Commands.run("pfxpass\n", com.galvonex.kms.cli.pfx.CERTREQ.class,
				"-keystore", pfx.getPath(), "-storepass", "-file", csrFile.getPath());

		PKCS10CertificationRequest csr;
		// PEMParser returns the first PEM object in the file, and the cast expects a PKCS#10
		// request.
		try (PEMParser parser = new PEMParser(new FileReader(csrFile))) {
			csr = (PKCS10CertificationRequest) parser.readObject();
		}
		assertEquals("CN=bob", csr.getSubject().toString());
		// bob's key is EC, so the request must be signed with ECDSA and its algorithm identifier
		// must have no parameters.
		assertNull(csr.getSignatureAlgorithm().getParameters());
		// The request must verify under the public key it carries, which shows the PFX private key
		// signed it.
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(new BouncyCastleProvider()).build(csr.getSubjectPublicKeyInfo())));

		File cer = new File(folder.getRoot(), "bob.cer");
		// issue() signs a certificate for the request's own key and subject, written as DER.
		Files.write(cer.toPath(), issue(csr.getSubjectPublicKeyInfo(), csr.getSubject()).getEncoded());
		// After the merge, the entry "bob" must hold the certificate from Test CA in place of the
		// self-signed one, and the issuer check below shows this.
		Commands.run("pfxpass\n", com.galvonex.kms.cli.pfx.MERGECERT.class,
				"-keystore", pfx.getPath(), "-storepass", "-cert", cer.getPath());

		X509Certificate merged = (X509Certificate) load(pfx, "PKCS12", "pfxpass").getCertificate("bob");
		assertEquals("CN=Test CA", merged.getIssuerX500Principal().getName());
	}

	/**
	 * A certificate for the given public key, signed by a CA of the test's own.
	 */
	static X509Certificate issue(SubjectPublicKeyInfo publicKey, X500Name subject) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// Each call makes a new CA key pair that is never returned, so only the issuer name
		// "CN=Test CA" ties the certificates together.
		KeyPair ca = generator.generateKeyPair();
		Date now = new Date();
		// The serial is fixed at 10. The certificate is valid from now for 86400000 ms, that is 24
		// hours.
		return new JcaX509CertificateConverter().getCertificate(new X509v3CertificateBuilder(new X500Name("CN=Test CA"),
				BigInteger.TEN, now, new Date(now.getTime() + 86400000L), subject, publicKey)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
	}

	@Test
	public void passwdLeavesOnlyTheNewPasswordOpeningTheFile() throws Exception {
		File pfx = createPfx("carol", "RSA");
		try {
			// The answers are the old password "pfxpass", the new "new1" and the confirmation
			// "new2". Because the last two differ, the command must throw
			// IllegalArgumentException.
			Commands.run("pfxpass\nnew1\nnew2\n", com.galvonex.kms.cli.pfx.PASSWD.class,
					"-keystore", pfx.getPath(), "-oldPassword", "-newPassword", "-confirmPassword");
			fail("a confirmation that differs must be refused");
		} catch (IllegalArgumentException expected) {
			// The file must still open with the old password, so a refused change leaves the PFX
			// as it was.
			load(pfx, "PKCS12", "pfxpass");
		}

		Commands.run("pfxpass\nnewpass\nnewpass\n", com.galvonex.kms.cli.pfx.PASSWD.class,
				"-keystore", pfx.getPath(), "-oldPassword", "-newPassword", "-confirmPassword");
		// The key entry must survive the change under the new password.
		assertTrue(load(pfx, "PKCS12", "newpass").isKeyEntry("carol"));
		try {
			// The old password must now make KeyStore.load throw IOException.
			load(pfx, "PKCS12", "pfxpass");
			fail("the old password must no longer open the file");
		} catch (IOException expected) {
		}
	}

	/**
	 * The key check value. It encrypts one 16-byte block of zero bytes with AES in ECB mode
	 * without padding and keeps the first 6 hex digits (3 bytes) of the 32-digit result.
	 */
	private static String kcv(byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Hex.toHexString(cipher.doFinal(new byte[16])).substring(0, 6);
	}

	@Test
	public void genseckeyCreatesAKeyOrJoinsTwoComponentsAndPrintsItsKcv() throws Exception {
		File store = new File(folder.getRoot(), "keys.jceks");
		// The answers are the store password and a "Y" at the second prompt, and the command
		// prints a line containing "KCV = " and the value.
		String printed = Commands.run("kspass\nY\n", GENSECKEY.class, "-alias", "kek1", "-keystore", store.getPath(), "-storepass");
		byte[] key = load(store, "JCEKS", "kspass").getKey("kek1", "kspass".toCharArray()).getEncoded();
		// 32 bytes is an AES-256 key.
		assertEquals(32, key.length);
		assertTrue(printed, printed.contains("KCV = " + kcv(key)));

		String component1 = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f";
		String component2 = "ffeeddccbbaa99887766554433221100ffeeddccbbaa99887766554433221100";
		printed = Commands.run("kspass\nY\n", GENSECKEY.class, "-alias", "kek2", "-keystore", store.getPath(), "-storepass",
				"-component1", component1, "-component2", component2);
		key = load(store, "JCEKS", "kspass").getKey("kek2", "kspass".toCharArray()).getEncoded();
		// The joined key is the byte-wise XOR of the two components. For example, 00^ff=ff,
		// 01^ee=ef, 02^dd=df, 03^cc=cf, which is the expected "ffefdfcf…".
		assertEquals("ffefdfcfbfaf9f8f7f6f5f4f3f2f1f0fefffcfdfafbf8f9f6f7f4f5f2f3f0f1f", Hex.toHexString(key));
		assertTrue(printed, printed.contains("KCV = " + kcv(key)));

		try {
			// kek1 is already in keys.jceks from the first run, so the command must fail with a
			// message containing "already exists".
			Commands.run("kspass\nY\n", GENSECKEY.class, "-alias", "kek1", "-keystore", store.getPath(), "-storepass");
			fail("an alias already in the keystore must be refused");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("already exists"));
		}
	}

	@Test
	public void encryptThenDecryptWithTheKeystoreKey() throws Exception {
		File store = new File(folder.getRoot(), "keys.jceks");
		Commands.run("kspass\nY\n", GENSECKEY.class, "-alias", "kek", "-keystore", store.getPath(), "-storepass");
		File plain = folder.newFile("plain.txt");
		Files.write(plain.toPath(), "the content to hide".getBytes(StandardCharsets.UTF_8));
		File enveloped = new File(folder.getRoot(), "plain.p7m");
		File decrypted = new File(folder.getRoot(), "decrypted.txt");

		// ENCRYPT names no alias, so the command finds the key in the store itself. The output
		// must be PEM-armored PKCS#7 that does not show the plaintext.
		Commands.run("kspass\n", ENCRYPT.class, "-keystore", store.getPath(), "-storepass", "-from", plain.getPath(), "-to", enveloped.getPath());
		String armored = new String(Files.readAllBytes(enveloped.toPath()), StandardCharsets.US_ASCII);
		assertTrue(armored.startsWith("-----BEGIN PKCS7-----\n"));
		assertFalse(armored.contains("the content"));
		Commands.run("kspass\n", DECRYPT.class, "-keystore", store.getPath(), "-storepass", "-from", enveloped.getPath(), "-to", decrypted.getPath());
		// The round trip must give back the original bytes exactly.
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(decrypted.toPath()));
	}

	@Test
	public void decryptWithAKeystoreThatLacksTheKeyFails() throws Exception {
		File store = new File(folder.getRoot(), "keys.jceks");
		File other = new File(folder.getRoot(), "other.jceks");
		Commands.run("kspass\nY\n", GENSECKEY.class, "-alias", "kek", "-keystore", store.getPath(), "-storepass");
		// The second store holds only "another", a different key, under the same password.
		Commands.run("kspass\nY\n", GENSECKEY.class, "-alias", "another", "-keystore", other.getPath(), "-storepass");
		// newFile creates an empty file, so the content enveloped here is zero bytes long.
		File plain = folder.newFile("plain.txt");
		File enveloped = new File(folder.getRoot(), "plain.p7m");
		File decrypted = new File(folder.getRoot(), "decrypted.txt");
		Commands.run("kspass\n", ENCRYPT.class, "-keystore", store.getPath(), "-storepass", "-from", plain.getPath(), "-to", enveloped.getPath());

		try {
			// The enveloped data names its key-encryption key. Decrypting with a store that lacks
			// "kek" must throw CMSException mentioning that name and must write no output file.
			Commands.run("kspass\n", DECRYPT.class, "-keystore", other.getPath(), "-storepass", "-from", enveloped.getPath(), "-to", decrypted.getPath());
			fail("a keystore without the key-encryption key must not decrypt");
		} catch (CMSException expected) {
			assertTrue(expected.getMessage().contains("kek"));
			assertFalse(decrypted.exists());
		}
	}

	/**
	 * Writes the key pair's private key encrypted under a passphrase, in OpenSSL 3's form
	 * (ENCRYPTED PRIVATE KEY) or the older Proc-Type form, and its public key in PEM.
	 */
	private File[] writeKeys(KeyPair pair, boolean pkcs8) throws Exception {
		// newFile gives each call uniquely named files, so the two rounds of the JWT test never
		// overwrite each other.
		File privateKey = folder.newFile();
		File publicKey = folder.newFile();
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(privateKey))) {
			if (pkcs8) {
				// Writes the private key as PKCS#8 encrypted with AES-256-CBC under "phrase".
				writer.writeObject(new JcaPKCS8Generator(pair.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC)
						.setProvider(new BouncyCastleProvider()).setPasssword("phrase".toCharArray()).build()));
			} else {
				// Writes the private key in the traditional form, encrypted with AES-256-CBC under
				// the same passphrase.
				writer.writeObject(pair.getPrivate(), new JcePEMEncryptorBuilder("AES-256-CBC")
						.setProvider(new BouncyCastleProvider()).build("phrase".toCharArray()));
			}
		}
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(publicKey))) {
			writer.writeObject(pair.getPublic());
		}
		// Index 0 holds the private key and index 1 the public key, as the JWT test expects.
		return new File[] { privateKey, publicKey };
	}

	@Test
	public void jwtsignWithAnEncryptedKeyThenJwtverifyWithItsPublicKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// One RSA key pair serves both private-key formats.
		KeyPair pair = generator.generateKeyPair();
		for (boolean pkcs8 : new boolean[] { true, false }) {
			File[] keys = writeKeys(pair, pkcs8);
			// The answer "phrase" decrypts the key for -pass. JWTSIGN prints a line with the token
			// after a label.
			String jwt = Commands.run("phrase\n", JWTSIGN.class, "-file", keys[0].getPath(), "-pass",
					"-iss", "issuer", "-sub", "alice", "-aud", "audience", "-exp", "10").trim();
			// After trimming the trailing newline, the token is the last space-separated word of
			// the output.
			jwt = jwt.substring(jwt.lastIndexOf(' ') + 1);

			// With the matching issuer and audience, JWTVERIFY prints exactly the subject line.
			assertEquals("subject = alice\n", Commands.run("", JWTVERIFY.class,
					"-file", keys[1].getPath(), "-jwt", jwt, "-iss", "issuer", "-aud", "audience"));
			try {
				// The token's issuer is "issuer", so asking for "someone else" must throw
				// InvalidJwtException.
				Commands.run("", JWTVERIFY.class, "-file", keys[1].getPath(), "-jwt", jwt, "-iss", "someone else", "-aud", "audience");
				fail("a token of another issuer must be refused");
			} catch (InvalidJwtException expected) {
			}
		}
	}
}
