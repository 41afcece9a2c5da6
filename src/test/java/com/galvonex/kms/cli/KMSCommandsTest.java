/*
 * Runs each KMS command's main against an in-process KMSServer and checks what it prints or the
 * KMSErrorException it throws. Commands.run feeds the password lines and captures the output, and
 * member pulls one value out of the printed text. One server serves every test of the class, so
 * each test uses its own key and user ids, and state such as the HSM mode is put back.
 * assertRefused relies on RestClient starting the message with the HTTP status and a colon.
 */
package com.galvonex.kms.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvonex.kms.client.models.KMSErrorException;
import com.galvonex.kms.client.openssl.PEMParser;
import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.kms.server.KMSServer;
import com.galvonex.org.bouncycastle.asn1.DERNull;
import com.galvonex.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.galvonex.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.galvonex.org.bouncycastle.asn1.x509.DigestInfo;
import com.galvonex.org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The KMS commands for keys, users, grants, certificates, raw operations and the HSM, against the
 * stand-in server.
 */
public class KMSCommandsTest {
	/**
	 * Created once in startServer and shared by all tests, so keys, users and certificates made in
	 * one test remain visible to the others.
	 */
	private static KMSServer server;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new KMSServer("root", "rootpw");
		// Tests read the address from baseUrl() after start, so they do not depend on a fixed
		// port.
		server.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Runs a command signed in as clientId, typing the secret at its prompt.
	 */
	private static String as(String clientId, String secret, Class<?> command, String... options) throws Exception {
		// The secret followed by a newline answers the -clientSecret prompt that Commands.kms
		// leaves as the last sign-in option.
		return Commands.run(secret + "\n", command, Commands.kms(server.baseUrl(), clientId, options));
	}

	private static String root(Class<?> command, String... options) throws Exception {
		return as("root", "rootpw", command, options);
	}

	static String member(String printed, String name) {
		// Captures what follows "name=" up to a comma, brace or whitespace; for example, in
		// "{keyId=rsa1, keyType=RSA}" the name keyType gives RSA. The name is put into the pattern
		// without quoting.
		Matcher matcher = Pattern.compile(name + "=([^,}\\s]+)").matcher(printed);
		assertTrue(printed, matcher.find());
		return matcher.group(1);
	}

	private static void user(String userId, String password) throws Exception {
		root(CREATEUSER.class, "-userId", userId);
		// The three typed lines answer, in order, the prompts of -rootPassword, -newPassword and
		// -confirmPassword.
		Commands.run("rootpw\n" + password + "\n" + password + "\n", RESETPASSWORD.class, "-baseUrl", server.baseUrl(),
				"-rootId", "root", "-rootPassword", "-userId", userId, "-newPassword", "-confirmPassword");
	}

	private static void assertRefused(int status, Class<?> command, String... options) throws Exception {
		try {
			root(command, options);
			fail("the KMS must refuse");
		} catch (KMSErrorException expected) {
			// RestClient builds the message as status, colon, space and the server's message, so
			// the prefix identifies the status.
			assertTrue(expected.getMessage(), expected.getMessage().startsWith(status + ": "));
		}
	}

	@Test
	public void createkeyGetkeyAndListkeys() throws Exception {
		root(CREATEKEY.class, "-keyId", "rsa1");
		root(CREATEKEY.class, "-keyId", "ec1", "-algorithm", "CKM_EC_KEY_PAIR_GEN");

		assertEquals("RSA", member(root(GETKEY.class, "-keyId", "rsa1"), "keyType"));
		assertEquals("EC", member(root(GETKEY.class, "-keyId", "ec1"), "keyType"));
		String listed = root(LISTKEYS.class);
		// The listing has to show rsa1 before ec1, the order the two keys were created in.
		assertTrue(listed, listed.indexOf("keyId=rsa1") < listed.indexOf("keyId=ec1"));
	}

	@Test
	public void disablekeyRefusesRawsignUntilEnablekey() throws Exception {
		root(CREATEKEY.class, "-keyId", "toggled");
		root(DISABLEKEY.class, "-keyId", "toggled");
		assertEquals("false", member(root(GETKEY.class, "-keyId", "toggled"), "enabled"));
		// A disabled key has to be refused with 409 rather than signing.
		assertRefused(409, RAWSIGN.class, "-keyId", "toggled", "-tbs", "AAAA");

		root(ENABLEKEY.class, "-keyId", "toggled");
		member(root(RAWSIGN.class, "-keyId", "toggled", "-tbs", "AAAA"), "signature");
	}

	@Test
	public void schedulekeydeletionThenCancelkeydeletionThenPurgekeydeletion() throws Exception {
		root(CREATEKEY.class, "-keyId", "doomed");
		root(SCHEDULEKEYDELETION.class, "-keyId", "doomed");
		// A key scheduled for deletion is hidden from the listing and from GETKEY, yet the cancel
		// below can still bring it back.
		assertFalse(root(LISTKEYS.class).contains("keyId=doomed"));
		assertRefused(404, GETKEY.class, "-keyId", "doomed");

		root(CANCELKEYDELETION.class, "-keyId", "doomed");
		assertEquals("doomed", member(root(GETKEY.class, "-keyId", "doomed"), "keyId"));

		root(SCHEDULEKEYDELETION.class, "-keyId", "doomed");
		root(PURGEKEYDELETION.class, "-keyId", "doomed");
		// After the purge the key is gone for good, so even cancelling gets 404.
		assertRefused(404, CANCELKEYDELETION.class, "-keyId", "doomed");
	}

	@Test
	public void synckeysAndRefreshkeysOnTwoServers() throws Exception {
		root(SYNCKEYS.class);

		KMSServer second = new KMSServer("root", "rootpw");
		second.start(0);
		try {
			// One secret serves both comma-separated URLs, and the output has to end with an OK
			// line for each server in the order given.
			String printed = Commands.run("rootpw\n", REFRESHKEYS.class, "-baseUrls", server.baseUrl() + "," + second.baseUrl(),
					"-clientId", "root", "-clientSecret");
			assertTrue(printed, printed.endsWith(server.baseUrl() + ": OK\n" + second.baseUrl() + ": OK\n"));
		} finally {
			second.stop();
		}
	}

	@Test
	public void createuserGetuserListusersResetpasswordChangepasswordDeleteuser() throws Exception {
		user("bob", "first");
		assertEquals("bob", member(root(GETUSER.class, "-userId", "bob"), "userId"));
		assertTrue(root(LISTUSERS.class).contains("userId=bob"));

		Commands.run("first\nsecond\nsecond\n", CHANGEPASSWORD.class, "-baseUrl", server.baseUrl(),
				"-userId", "bob", "-oldPassword", "-newPassword", "-confirmPassword");
		// The new password has to sign in and the old one has to fail.
		assertEquals("bob", member(as("bob", "second", GETUSER.class, "-userId", "bob"), "userId"));
		try {
			as("bob", "first", GETUSER.class, "-userId", "bob");
			fail("the old password must no longer sign in");
		} catch (KMSErrorException expected) {
		}

		root(DELETEUSER.class, "-userId", "bob");
		assertRefused(404, GETUSER.class, "-userId", "bob");
	}

	@Test
	public void changepasswordWithAConfirmationThatDiffersSendsNothing() throws Exception {
		try {
			// Nothing listens at this address: a request sent would fail otherwise.
			Commands.run("old\nnew1\nnew2\n", CHANGEPASSWORD.class, "-baseUrl", "http://127.0.0.1:1",
					"-userId", "root", "-oldPassword", "-newPassword", "-confirmPassword");
			fail("a confirmation that differs must be refused");
		} catch (IllegalArgumentException expected) {
			// The check rejects the differing confirmation before any request is sent.
			assertEquals("confirm password not match", expected.getMessage());
		}
	}

	@Test
	public void aWrongClientSecretStopsTheCommandWithTheServersMessage() throws Exception {
		try {
			as("root", "wrong", LISTKEYS.class);
			fail("a wrong secret must not sign in");
		} catch (KMSErrorException expected) {
			// The message has to carry the 400 status and the server's text, and the body has to
			// keep that text as the error.
			assertEquals("400: unknown client id or wrong client secret", expected.getMessage());
			assertEquals("unknown client id or wrong client secret", expected.body().error().getMessage());
		}
	}

	@Test
	public void creategrantAllowsRawsignListgrantsShowsItRevokegrantTakesItBack() throws Exception {
		user("dave", "davepw");
		root(CREATEKEY.class, "-keyId", "shared");
		try {
			// Without a grant, a user other than root is refused with 403.
			as("dave", "davepw", RAWSIGN.class, "-keyId", "shared", "-tbs", "AAAA");
			fail("a user with no grant must be refused");
		} catch (KMSErrorException expected) {
			assertTrue(expected.getMessage().startsWith("403: "));
		}

		root(CREATEGRANT.class, "-keyId", "shared", "-granteeClientId", "dave", "-operations", "rawsign,rawencrypt");
		// The grant is listed with its operations in the order given.
		assertTrue(root(LISTGRANTS.class, "-keyId", "shared").contains("granteeClientId=dave, operations=[rawsign, rawencrypt]"));
		member(as("dave", "davepw", RAWSIGN.class, "-keyId", "shared", "-tbs", "AAAA"), "signature");

		root(REVOKEGRANT.class, "-keyId", "shared", "-grantClientId", "dave");
		// After the revoke, the printed grant list for the key has to be empty.
		assertEquals("connection password: []\n", root(LISTGRANTS.class, "-keyId", "shared"));
	}

	@Test
	public void gethsmoperationmodeAndChangehsmoperationmode() throws Exception {
		assertEquals("NORMAL", member(root(GETHSMOPERATIONMODE.class), "mode"));
		root(CHANGEHSMOPERATIONMODE.class, "-mode", "MAINTENANCE");
		assertEquals("MAINTENANCE", member(root(GETHSMOPERATIONMODE.class), "mode"));
		// The mode is set back to NORMAL because the other tests share this server.
		root(CHANGEHSMOPERATIONMODE.class, "-mode", "NORMAL");
	}

	@Test
	public void certreqMergecertGetcertListcerts() throws Exception {
		root(CREATEKEY.class, "-keyId", "web");
		root(CREATEKEY.class, "-keyId", "other");
		File csrFile = new File(folder.getRoot(), "web.csr");
		root(CERTREQ.class, "-certificateId", "web", "-file", csrFile.getPath());
		PKCS10CertificationRequest csr;
		try (PEMParser parser = new PEMParser(new FileReader(csrFile))) {
			csr = (PKCS10CertificationRequest) parser.readObject();
		}
		// The request's subject has to be formed from the certificate id.
		assertEquals("CN=web", csr.getSubject().toString());

		File cer = new File(folder.getRoot(), "web.cer");
		// The DER of the certificate that LocalCommandsTest.issue returns for the request's public
		// key and subject is written to the file.
		Files.write(cer.toPath(), LocalCommandsTest.issue(csr.getSubjectPublicKeyInfo(), csr.getSubject()).getEncoded());
		// The certificate answers web's request, so merging it under other has to be refused with
		// 400.
		assertRefused(400, MERGECERT.class, "-certificateId", "other", "-cert", cer.getPath());
		root(MERGECERT.class, "-certificateId", "web", "-cert", cer.getPath());

		String history = root(GETCERT.class, "-certificateId", "web");
		// The history has to list web's own certificate, whose issuer is CN=web, before the one
		// merged from Test CA.
		assertTrue(history, history.indexOf("issuer=CN=web") < history.indexOf("issuer=CN=Test CA"));
		assertTrue(root(LISTCERTS.class).contains("certificateId=web, sn=a, subject=CN=web, issuer=CN=Test CA"));
	}

	@Test
	public void exportcertWritesEveryKeysCertificateToAJks() throws Exception {
		root(CREATEKEY.class, "-keyId", "exported");
		File jks = new File(folder.getRoot(), "trust.jks");
		// The first line answers the client secret prompt and the second the -storepass prompt.
		Commands.run("rootpw\ntrustpw\n", EXPORTCERT.class, "-baseUrl", server.baseUrl(), "-clientId", "root", "-clientSecret",
				"-file", jks.getPath(), "-storepass");

		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(jks)) {
			store.load(in, "trustpw".toCharArray());
		}
		int live = new KMSClient(server.baseUrl(), "root", "rootpw").listCertificates().size();
		// Each certificate the KMS lists, including those from earlier tests on the shared server,
		// has to be one entry in the JKS.
		assertEquals(live, store.size());
		boolean found = false;
		for (String alias : Collections.list(store.aliases())) {
			found |= ((X509Certificate) store.getCertificate(alias)).getSubjectX500Principal().getName().equals("CN=exported");
		}
		assertTrue(found);
	}

	@Test
	public void rawsignGivesASignatureTheKeysCertificateVerifies() throws Exception {
		root(CREATEKEY.class, "-keyId", "signer");
		byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
		// CKM_RSA_PKCS signs the bytes it is given without hashing them, so a DER DigestInfo over
		// the SHA-256 of the data is sent, which is what SHA256withRSA checks.
		byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
				MessageDigest.getInstance("SHA-256").digest(data)).getEncoded();

		String signature = member(root(RAWSIGN.class, "-keyId", "signer", "-tbs", Base64.getEncoder().encodeToString(digestInfo),
				"-algorithm", "CKM_RSA_PKCS"), "signature");

		// The key's primary certificate comes back as PEM text in the "cer" member.
		String pem = (String) new KMSClient(server.baseUrl(), "root", "rootpw").getPrimaryCertificate("signer").get("cer");
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
		verifier.update(data);
		assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));
	}

	@Test
	public void rawencryptThenRawdecrypt() throws Exception {
		root(CREATEKEY.class, "-keyId", "wrapper");
		String plaintext = Base64.getEncoder().encodeToString("a secret".getBytes(StandardCharsets.UTF_8));
		String ciphertext = member(root(RAWENCRYPT.class, "-keyId", "wrapper", "-plaintext", plaintext), "ciphertext");
		// Decrypting the ciphertext has to give back exactly the Base64 plaintext that was sent.
		assertEquals(plaintext, member(root(RAWDECRYPT.class, "-keyId", "wrapper", "-ciphertext", ciphertext), "plaintext"));
	}
}
