/*
 * Runs the signing, CMS verification and JOSE commands against one KMSServer, started for the
 * whole class on a free local port. Every command signs in as root through the kms helpers, which
 * put the root secret ahead of the other prompt answers and add the server URL and user through
 * Commands.kms. Setup creates the keys "rsa", "ec" and "other" and exports certificates into a JKS
 * truststore under "trustpw", which verify() then opens for VERIFY. The keys and the truststore
 * are shared by all tests, while documents and JWK sets go into each test's own temporary folder.
 * Because the export happens once in setup, a key created later is missing from the truststore.
 */
package com.galvonex.kms.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvonex.com.beust.jcommander.ParameterException;
import com.galvonex.kms.server.KMSServer;
import com.galvonex.org.bouncycastle.cms.CMSException;
import com.galvonex.org.bouncycastle.cms.CMSSignedData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Signing, verifying and JOSE through keys held by the stand-in KMS.
 */
public class SigningCommandsTest {
	/**
	 * Static, because it is started once in startServer and shared by every test.
	 */
	private static KMSServer server;
	/**
	 * Kept outside the per-test TemporaryFolder because it must outlive single tests. stopServer
	 * deletes it.
	 */
	private static File truststore;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new KMSServer("root", "rootpw");
		// Port 0 lets the system choose a free port, and baseUrl() then reports it.
		server.start(0);
		// With no -algorithm, the KMSServer shown here creates an RSA key
		// (CKM_RSA_PKCS_KEY_PAIR_GEN).
		kms(CREATEKEY.class, "-keyId", "rsa");
		kms(CREATEKEY.class, "-keyId", "ec", "-algorithm", "CKM_EC_KEY_PAIR_GEN");
		// "other" serves only as the wrong key in the JWE decryption test.
		kms(CREATEKEY.class, "-keyId", "other");
		truststore = File.createTempFile("trust", ".jks");
		// "trustpw" answers -storepass once the root secret has been read.
		kms("trustpw\n", EXPORTCERT.class, "-file", truststore.getPath(), "-storepass");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		truststore.delete();
	}

	private static String kms(Class<?> command, String... options) throws Exception {
		return kms("", command, options);
	}

	/**
	 * Runs a command signed in as root; the answers follow the secret at the prompts.
	 */
	private static String kms(String answers, Class<?> command, String... options) throws Exception {
		// The root secret comes first because it is the first prompt. Commands.kms adds the server
		// URL and user id to the options.
		return Commands.run("rootpw\n" + answers, command, Commands.kms(server.baseUrl(), "root", options));
	}

	private static String verify(File truststore, File signedContent, File p7b) throws Exception {
		// Without signedContent, the signature must encapsulate its content, and VERIFY gets only
		// the p7b.
		return signedContent == null
				? Commands.run("trustpw\n", VERIFY.class, "-keystore", truststore.getPath(), "-storepass", "-p7b", p7b.getPath())
				: Commands.run("trustpw\n", VERIFY.class, "-keystore", truststore.getPath(), "-storepass",
						"-signedContent", signedContent.getPath(), "-p7b", p7b.getPath());
	}

	/**
	 * This overwrites any existing file, and verifyOfAChangedFileFails uses that to alter a signed
	 * document.
	 */
	private File file(String name, String content) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void signThenVerifyWithRsaAndEcKeys() throws Exception {
		for (String keyId : new String[] { "rsa", "ec" }) {
			File document = file(keyId + ".txt", "the document signed by " + keyId);
			kms(SIGN.class, "-keyId", keyId, "-tbs", document.getPath(), "-contentHint", "hint of " + keyId);

			File p7b = new File(document.getPath() + ".p7b");
			assertTrue(new String(Files.readAllBytes(p7b.toPath()), StandardCharsets.US_ASCII).startsWith("-----BEGIN PKCS7-----\n"));
			String printed = verify(truststore, document, p7b);
			// VERIFY prints the signer's subject, the signing time and the content hint, one per
			// line.
			assertTrue(printed, printed.contains("signingCertificate = CN=" + keyId + "\n"));
			assertTrue(printed, !printed.contains("signingTime = null"));
			assertTrue(printed, printed.contains("contentHint = [hint of " + keyId + ", 1.2.840.113549.1.7.1]"));
		}
	}

	@Test
	public void batchsignSignsEachFile() throws Exception {
		File first = file("first.txt", "one");
		File second = file("second.txt", "two");
		// -files takes a comma-separated list.
		kms(BATCHSIGN.class, "-keyId", "rsa", "-files", first.getPath() + "," + second.getPath());

		for (File signed : new File[] { first, second }) {
			String printed = verify(truststore, signed, new File(signed.getPath() + ".p7b"));
			// No -contentHint is given, so each signature's hint must start with the file's own
			// name.
			assertTrue(printed, printed.contains("contentHint = [" + signed.getName() + ","));
		}
	}

	@Test
	public void implicitp7signPrintsOrWritesAnEncapsulatedSignature() throws Exception {
		String printed = kms(IMPLICITP7SIGN.class, "-keyId", "ec", "-content", "inline content");
		// The signature is the text after the first ": " in the printed line.
		File fromPrinted = file("printed.p7b", printed.substring(printed.indexOf(": ") + 2));
		assertTrue(verify(truststore, null, fromPrinted).contains("signingCertificate = CN=ec\n"));
		// The MIME decoder skips the line breaks in the printed Base64.
		byte[] der = java.util.Base64.getMimeDecoder().decode(Files.readAllBytes(fromPrinted.toPath()));
		// The "ec" key signs with ECDSA, so the signer's algorithm identifier must have no
		// parameters.
		assertNull(new CMSSignedData(der).getSignerInfos().getSigners().iterator().next().getEncryptionAlgParams());

		File input = file("input.txt", "content in a file");
		File output = new File(folder.getRoot(), "input.p7b");
		kms(IMPLICITP7SIGN.class, "-keyId", "rsa", "-input", input.getPath(), "-output", output.getPath());
		assertTrue(verify(truststore, null, output).contains("signingCertificate = CN=rsa\n"));
	}

	@Test
	public void verifyOfAChangedFileFails() throws Exception {
		File document = file("changed.txt", "as signed");
		kms(SIGN.class, "-keyId", "rsa", "-tbs", document.getPath());
		// The content changes after signing, so verification must throw CMSException.
		file("changed.txt", "as changed");
		try {
			verify(truststore, document, new File(document.getPath() + ".p7b"));
			fail("a changed file must not verify");
		} catch (CMSException expected) {
		}
	}

	@Test
	public void verifyAgainstATruststoreWithoutTheSignerFailsAsUntrusted() throws Exception {
		File document = file("untrusted.txt", "signed by a key created after the export");
		// "late" is created after the truststore was exported, so its certificate is missing
		// there, and VERIFY must refuse it with this exact message.
		kms(CREATEKEY.class, "-keyId", "late");
		kms(SIGN.class, "-keyId", "late", "-tbs", document.getPath());
		try {
			verify(truststore, document, new File(document.getPath() + ".p7b"));
			fail("a signer missing from the truststore must not be trusted");
		} catch (CMSException expected) {
			assertEquals("Untrusted signing certificate", expected.getMessage());
		}
	}

	private void genjwkseckey(File keySet, String alias, String... options) throws Exception {
		// Six fixed arguments come first, then the caller's options. With "-alg", "RSA-OAEP",
		// "-enc", "A256GCM", this gives 10 arguments, and the options start at index 6.
		String[] args = new String[options.length + 6];
		args[0] = "-keyId";
		args[1] = "rsa";
		args[2] = "-alias";
		args[3] = alias;
		args[4] = "-keystore";
		args[5] = keySet.getPath();
		System.arraycopy(options, 0, args, 6, options.length);
		// "Y" answers the confirmation prompt.
		kms("Y\n", GENJWKSECKEY.class, args);
	}

	@Test
	public void genjwkseckeyTwiceThenJweencryptAndJwedecrypt() throws Exception {
		File keySet = new File(folder.getRoot(), "keys.jwe");
		genjwkseckey(keySet, "first", "-alg", "RSA-OAEP", "-enc", "A256GCM");
		// The second key goes into the same set file without -alg or -enc, yet the header must
		// still carry the values from the first call.
		genjwkseckey(keySet, "second");
		// The first dot-separated segment of the set file is a Base64url JSON header.
		String header = new String(java.util.Base64.getUrlDecoder().decode(
				new String(Files.readAllBytes(keySet.toPath()), StandardCharsets.US_ASCII).split("\\.")[0]), StandardCharsets.UTF_8);
		assertTrue(header, header.contains("\"alg\":\"RSA-OAEP\"") && header.contains("\"enc\":\"A256GCM\""));

		String jwe = kms(JWEENCRYPT.class, "-keyId", "rsa", "-keystore", keySet.getPath(), "-plaintext", "a message").trim();
		jwe = jwe.substring(jwe.lastIndexOf(' ') + 1);
		// The JWE header must name "second" as kid, so encryption uses the key added last.
		assertTrue(jwe, new String(java.util.Base64.getUrlDecoder().decode(jwe.split("\\.")[0]), StandardCharsets.UTF_8).contains("\"kid\":\"second\""));
		assertTrue(kms(JWEDECRYPT.class, "-keyId", "rsa", "-keystore", keySet.getPath(), "-ciphertext", jwe).endsWith(": a message\n"));
	}

	@Test
	public void genjwkseckeyRefusesAMissingAliasOrOneAlreadyInTheSet() throws Exception {
		File keySet = new File(folder.getRoot(), "keys.jwe");
		try {
			// Without -alias, JCommander throws ParameterException before any set file is written.
			kms("Y\n", GENJWKSECKEY.class, "-keyId", "rsa", "-keystore", keySet.getPath(), "-alg", "RSA-OAEP", "-enc", "A256GCM");
			fail("a key with no alias must be refused");
		} catch (ParameterException expected) {
			assertFalse(keySet.exists());
		}
		genjwkseckey(keySet, "only", "-alg", "RSA-OAEP", "-enc", "A256GCM");
		try {
			genjwkseckey(keySet, "only");
			fail("an alias already in the set must be refused");
		} catch (Exception expected) {
			// "only" is already in the set, so the second call must fail with this exact message.
			assertEquals("Secret Key not generated, alias <only> already exists", expected.getMessage());
		}
	}

	@Test
	public void jwedecryptWithTheSetLoadedThroughAnotherKmsKeyFails() throws Exception {
		File keySet = new File(folder.getRoot(), "keys.jwe");
		genjwkseckey(keySet, "k", "-alg", "RSA-OAEP", "-enc", "A256GCM");
		String jwe = kms(JWEENCRYPT.class, "-keyId", "rsa", "-keystore", keySet.getPath(), "-plaintext", "a message").trim();
		try {
			// The set was written through KMS key "rsa". Opening it through "other" must throw
			// IOException.
			kms(JWEDECRYPT.class, "-keyId", "other", "-keystore", keySet.getPath(), "-ciphertext", jwe.substring(jwe.lastIndexOf(' ') + 1));
			fail("another KMS key must not open the key set");
		} catch (IOException expected) {
		}
	}
}
