/*
 * Builds Bouncy Castle ContentSigners whose signature is produced by the KMS. The constructor maps
 * an algorithm name to a signature identifier, a digest identifier and the mechanism sent to the
 * server. The signer from build hashes written content locally. On getSignature it sends the hash,
 * wrapped as a DER DigestInfo for RSA, to KMSClient.rawsign and Base64-decodes the reply. The two
 * static tables are filled once and only read afterwards.
 */
package com.galvonex.kms.client.cms;

import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.galvonex.org.bouncycastle.asn1.DERNull;
import com.galvonex.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.galvonex.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import com.galvonex.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.galvonex.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.galvonex.org.bouncycastle.asn1.x509.DigestInfo;
import com.galvonex.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.galvonex.org.bouncycastle.crypto.Digest;
import com.galvonex.org.bouncycastle.operator.ContentSigner;
import com.galvonex.org.bouncycastle.operator.OperatorCreationException;
import com.galvonex.org.bouncycastle.operator.OperatorStreamException;
import com.galvonex.org.bouncycastle.operator.RuntimeOperatorException;
import com.galvonex.org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import com.galvonex.org.bouncycastle.util.encoders.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class PKCS11ContentSignerBuilder {
	/**
	 * Keys are the eight accepted algorithm names, and each value becomes the signature algorithm
	 * identifier.
	 */
	private static Map<String, ASN1ObjectIdentifier> algorithms = new HashMap<String, ASN1ObjectIdentifier>();
	/**
	 * Same keys; the digest identifier picks the local hash and goes inside the DigestInfo for
	 * RSA. RSA entries carry explicit NULL parameters and ECDSA entries carry none.
	 */
	private static Map<String, AlgorithmIdentifier> digestOids = new HashMap<String, AlgorithmIdentifier>();
	private String mechanism;
	private AlgorithmIdentifier sigAlgId;
	private AlgorithmIdentifier digestAlgId;
	/**
	 * True only for RSA names; it selects both the NULL signature parameters and the DigestInfo
	 * wrapping.
	 */
	private boolean derEncode;

	static {
		algorithms.put("CKM_SHA1_RSA_PKCS", PKCSObjectIdentifiers.sha1WithRSAEncryption);
		algorithms.put("CKM_SHA256_RSA_PKCS", PKCSObjectIdentifiers.sha256WithRSAEncryption);
		algorithms.put("CKM_SHA384_RSA_PKCS", PKCSObjectIdentifiers.sha384WithRSAEncryption);		
		algorithms.put("CKM_SHA512_RSA_PKCS", PKCSObjectIdentifiers.sha512WithRSAEncryption);
		algorithms.put("CKM_ECDSA_SHA1", X9ObjectIdentifiers.ecdsa_with_SHA1);
		algorithms.put("CKM_ECDSA_SHA256", X9ObjectIdentifiers.ecdsa_with_SHA256);
		algorithms.put("CKM_ECDSA_SHA384", X9ObjectIdentifiers.ecdsa_with_SHA384);
		algorithms.put("CKM_ECDSA_SHA512", X9ObjectIdentifiers.ecdsa_with_SHA512);

		digestOids.put("CKM_SHA1_RSA_PKCS", new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1,
				DERNull.INSTANCE));
		digestOids.put("CKM_SHA256_RSA_PKCS", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256,
				DERNull.INSTANCE));
		digestOids.put("CKM_SHA384_RSA_PKCS", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384,
				DERNull.INSTANCE));
		digestOids.put("CKM_SHA512_RSA_PKCS", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512,
				DERNull.INSTANCE));
		digestOids.put("CKM_ECDSA_SHA1", new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
		digestOids.put("CKM_ECDSA_SHA256", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
		digestOids.put("CKM_ECDSA_SHA384", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384));
		digestOids.put("CKM_ECDSA_SHA512", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512));

	}

	public PKCS11ContentSignerBuilder(String algorithm) throws OperatorCreationException {
		ASN1ObjectIdentifier oid = algorithms.get(algorithm);
		// An unknown name fails here with IllegalArgumentException rather than
		// OperatorCreationException, so callers that catch only the latter will not see it.
		if (oid == null) {
			throw new IllegalArgumentException("Unknown signature type requested: " + algorithm);
		}

		// The known names that contain "RSA" are exactly the four PKCS#1 entries; for example,
		// "CKM_ECDSA_SHA256" takes the else branch and leaves derEncode false.
		if (algorithm.contains("RSA")) {
			mechanism = "CKM_RSA_PKCS";
			derEncode = true;
		} else {
			mechanism = "CKM_ECDSA";
		}
		
		sigAlgId = derEncode ? new AlgorithmIdentifier(oid, DERNull.INSTANCE) : new AlgorithmIdentifier(oid);

		digestAlgId = digestOids.get(algorithm);
	}

	public ContentSigner build(final KMSClient session, final String privateKey,final String privateKeyOid, final String certificateOid) throws OperatorCreationException {
		try {
			return new ContentSigner() {
				// Each signer gets its own digest, created from digestAlgId when build runs; a
				// failure there is rethrown as the OperatorCreationException below.
				private DigestOutputStream stream = new DigestOutputStream(BcDefaultDigestProvider.INSTANCE.get(digestAlgId));

				@Override
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return sigAlgId;
				}

				@Override
				public OutputStream getOutputStream() {
					return stream;
				}

				@Override
				public byte[] getSignature() {
					try {
						// doFinal resets the digest, so the hash is read once per content.
						// Example: CKM_SHA256_RSA_PKCS gives a 32-byte hash that becomes a 51-byte
						// DigestInfo, while CKM_ECDSA_SHA384 sends its 48-byte hash unchanged.
						byte[] tbs = derEncode ? derEncode(stream.getDigest()) : stream.getDigest(); 
						
						// The hash is sent Base64-encoded together with the chosen mechanism, and
						// the response's "signature" entry must be a Base64 string; any failure is
						// rethrown as RuntimeOperatorException.
						return Base64.decode((String) session.rawsign(privateKey, privateKeyOid,certificateOid,
								Base64.toBase64String(tbs), mechanism).get("signature"));
					} catch (Exception e) {
						throw new RuntimeOperatorException("exception obtaining signature: " + e.getMessage(), e);
					}
				}

				private byte[] derEncode(byte[] hash) throws IOException {
					return new DigestInfo(digestAlgId, hash).getEncoded("DER");
				}
			};
		} catch (Exception ex) {
			throw new OperatorCreationException("cannot create signer: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Hashes everything written to it without keeping the bytes; the content to be signed is
	 * written here.
	 */
	private class DigestOutputStream extends OutputStream {
		private Digest digest;

		DigestOutputStream(Digest digest) {
			this.digest = digest;
		}

		@Override
		public void write(byte[] bytes, int off, int len) throws IOException {
			try {
				// Only the slice from off to off+len is hashed.
				digest.update(bytes, off, len);
			} catch (Exception ex) {
				throw new OperatorStreamException("exception in content signer: " + ex.getMessage(), ex);
			}
		}

		@Override
		public void write(byte[] bytes) throws IOException {
			try {
				digest.update(bytes, 0, bytes.length);
			} catch (Exception ex) {
				throw new OperatorStreamException("exception in content signer: " + ex.getMessage(), ex);
			}
		}

		@Override
		public void write(int b) throws IOException {
			// A single byte goes through the array overload so that every write shares the same
			// error wrapping.
			write(new byte[] { (byte) b });
		}

		byte[] getDigest() {
			// The buffer is sized by the digest itself, for example 32 bytes for SHA-256.
			byte[] d = new byte[digest.getDigestSize()];

			digest.doFinal(d, 0);

			return d;
		}
	}
}
