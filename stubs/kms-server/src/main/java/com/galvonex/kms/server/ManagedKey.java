/*
 * Part of the stand-in KMS server (see KMSServer): a key of the stand-in HSM.
 */
package com.galvonex.kms.server;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.ess.ContentHints;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * A key pair as the stand-in HSM holds it, with its certificates (the last one current) and the
 * grants on it, and the operations done with its private key.
 */
class ManagedKey {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, Integer> DIGEST_LENGTHS = Map.of("SHA-256", 32, "SHA-384", 48, "SHA-512", 64);

	final String keyId;
	final String algorithm;
	final String keyType;
	final String owner;
	final String keyOid;
	final String createdAt = Instant.now().toString();
	final KeyPair pair;
	final List<X509Certificate> certificates = new ArrayList<>();
	final List<String> certOids = new ArrayList<>();
	final Map<String, List<String>> grants = new LinkedHashMap<>();
	boolean enabled = true;
	String deletedAt;

	ManagedKey(String keyId, String algorithm, String owner, String keyOid, String certOid) throws Exception {
		this.keyId = keyId;
		this.algorithm = algorithm;
		this.owner = owner;
		this.keyOid = keyOid;
		if ("CKM_EC_KEY_PAIR_GEN".equals(algorithm)) {
			keyType = "EC";
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			pair = generator.generateKeyPair();
		} else {
			keyType = "RSA";
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			pair = generator.generateKeyPair();
		}

		X500Name subject = new X500Name("CN=" + keyId);
		Instant now = Instant.now();
		X509Certificate first = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
				new BigInteger(64, RANDOM), Date.from(now), Date.from(now.plus(365, ChronoUnit.DAYS)), subject, pair.getPublic())
				.build(signer("SHA-256")));
		addCertificate(first, certOid);
	}

	void addCertificate(X509Certificate certificate, String certOid) {
		certificates.add(certificate);
		certOids.add(certOid);
	}

	X509Certificate certificate() {
		return certificates.get(certificates.size() - 1);
	}

	private ContentSigner signer(String digest) throws Exception {
		return new JcaContentSignerBuilder(digest.replace("-", "") + "with" + ("EC".equals(keyType) ? "ECDSA" : "RSA"))
				.build(pair.getPrivate());
	}

	/**
	 * A detached CMS SignedData over a digest computed by the caller: the digest becomes the
	 * messageDigest attribute as it is.
	 */
	byte[] sign(byte[] tbs, String contentHint, String digest) throws Exception {
		Integer length = DIGEST_LENGTHS.get(digest);
		if (length == null || length != tbs.length) {
			throw new KMSServer.KMSException(400, "bad_request", "tbs is not a " + digest + " digest");
		}

		DigestCalculatorProvider givenDigest = digestAlgorithm -> new DigestCalculator() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return digestAlgorithm;
			}

			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}

			public byte[] getDigest() {
				return tbs;
			}
		};

		AttributeTable attributes = new AttributeTable(new ASN1EncodableVector());
		if (contentHint != null) {
			attributes = attributes.add(CMSAttributes.contentHint,
					new ContentHints(CMSObjectIdentifiers.data, new DERUTF8String(contentHint)));
		}

		JcaX509CertificateHolder holder = new JcaX509CertificateHolder(certificate());
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(givenDigest)
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(attributes))
				.build(signer(digest), holder));
		generator.addCertificate(holder);
		return generator.generate(new CMSAbsentContent(), false).getEncoded(ASN1Encoding.DER);
	}

	byte[] rawsign(byte[] tbs, String mechanism) throws GeneralSecurityException {
		String expected = "EC".equals(keyType) ? "CKM_ECDSA" : "CKM_RSA_PKCS";
		if (mechanism != null && !mechanism.equals(expected)) {
			throw new KMSServer.KMSException(400, "bad_request", mechanism + " does not fit a " + keyType + " key");
		}

		Signature signature = Signature.getInstance("EC".equals(keyType) ? "NONEwithECDSA" : "NONEwithRSA");
		signature.initSign(pair.getPrivate());
		signature.update(tbs);
		return signature.sign();
	}

	byte[] crypt(int mode, byte[] input, String mechanism) throws GeneralSecurityException {
		if (!"RSA".equals(keyType)) {
			throw new KMSServer.KMSException(400, "bad_request", "only an RSA key encrypts");
		}

		String transformation;
		if (mechanism == null || "CKM_RSA_PKCS_OAEP".equals(mechanism)) {
			transformation = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
		} else if ("CKM_RSA_PKCS".equals(mechanism)) {
			transformation = "RSA/ECB/PKCS1Padding";
		} else {
			throw new KMSServer.KMSException(400, "bad_request", "unknown mechanism " + mechanism);
		}

		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? pair.getPublic() : pair.getPrivate());
		try {
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new KMSServer.KMSException(400, "bad_request", "cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt: " : "decrypt: ") + e.getMessage());
		}
	}

	String certificateSigningRequest() throws Exception {
		return pem(new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + keyId), pair.getPublic())
				.build(signer("SHA-256")));
	}

	static String pem(Object object) throws Exception {
		StringWriter text = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
			writer.writeObject(object);
		}
		return text.toString();
	}

	Map<String, Object> toJson() {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("keyId", keyId);
		json.put("algorithm", algorithm);
		json.put("keyType", keyType);
		json.put("enabled", enabled);
		json.put("owner", owner);
		json.put("keyOid", keyOid);
		json.put("certOid", certOids.get(certOids.size() - 1));
		json.put("createdAt", createdAt);
		return json;
	}

	Map<String, Object> certificateJson(int index) throws Exception {
		X509Certificate certificate = certificates.get(index);
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("certificateId", keyId);
		json.put("sn", certificate.getSerialNumber().toString(16));
		json.put("subject", certificate.getSubjectX500Principal().getName());
		json.put("issuer", certificate.getIssuerX500Principal().getName());
		json.put("notAfter", certificate.getNotAfter().toInstant().toString());
		json.put("cer", pem(certificate));
		json.put("keyOid", keyOid);
		json.put("certOid", certOids.get(index));
		return json;
	}

	Map<String, Object> grantJson(String grantee) {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("keyId", keyId);
		json.put("granteeClientId", grantee);
		json.put("operations", grants.get(grantee));
		return json;
	}

	static String base64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
