/*
 * Wraps and unwraps the content encryption key of a JWE through the KMS instead of a local key.
 * getInstance sets the alg header, and init stores the KMS client and key id. When jose4j asks for
 * the key management algorithm, the alg header is mapped to a KMS mechanism and a KMSKeyWrap is
 * built. On encrypt it sends the key to rawencrypt, and on decrypt it sends the encrypted key to
 * rawdecrypt. The inner class reads client and keyId only when it runs, so init has to come before
 * serializing or decrypting.
 */
package com.galvonex.kms.client.jose;

import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.org.jose4j.jca.ProviderContext;
import com.galvonex.org.jose4j.jwa.AlgorithmInfo;
import com.galvonex.org.jose4j.jwa.CryptoPrimitive;
import com.galvonex.org.jose4j.jwe.ContentEncryptionAlgorithm;
import com.galvonex.org.jose4j.jwe.ContentEncryptionKeyDescriptor;
import com.galvonex.org.jose4j.jwe.ContentEncryptionKeys;
import com.galvonex.org.jose4j.jwe.JsonWebEncryption;
import com.galvonex.org.jose4j.jwe.KeyManagementAlgorithm;
import com.galvonex.org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import com.galvonex.org.jose4j.jwx.Headers;
import com.galvonex.org.jose4j.keys.KeyPersuasion;
import com.galvonex.org.jose4j.lang.ByteUtil;
import com.galvonex.org.jose4j.lang.InvalidAlgorithmException;
import com.galvonex.org.jose4j.lang.JoseException;

import javax.crypto.spec.SecretKeySpec;
import java.security.Key;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * A JWE whose content encryption key is wrapped (Cipher.WRAP_MODE) and unwrapped
 * (Cipher.UNWRAP_MODE) by a key held in the KMS, through rawencrypt and rawdecrypt; no local key
 * takes part.
 */
public class PKCS11JWEObject extends JsonWebEncryption {
	/**
	 * The KMS mechanism for each key management algorithm of the alg header.
	 */
	private static final Map<String, String> MECHANISMS = new HashMap<String, String>();

	static {
		// Only these two alg values have a mechanism, so any other alg makes
		// getKeyManagementModeAlgorithm throw.
		MECHANISMS.put(KeyManagementAlgorithmIdentifiers.RSA_OAEP, "CKM_RSA_PKCS_OAEP");
		MECHANISMS.put(KeyManagementAlgorithmIdentifiers.RSA1_5, "CKM_RSA_PKCS");
	}

	/**
	 * Read by KMSKeyWrap at the moment of the KMS call, not copied when it is built.
	 */
	private KMSClient client;
	private String keyId;

	public static PKCS11JWEObject getInstance(String alg) {
		PKCS11JWEObject jwe = new PKCS11JWEObject();
		// Setting alg here lets getKeyManagementModeAlgorithm find a mechanism on the encrypt
		// path.
		jwe.setAlgorithmHeaderValue(alg);
		return jwe;
	}

	/**
	 * mode names the direction, Cipher.WRAP_MODE to store or Cipher.UNWRAP_MODE to load; which of
	 * the two happens follows from serializing or decrypting.
	 */
	public void init(int mode, KMSClient client, String keyId) {
		this.client = client;
		this.keyId = keyId;
	}

	@Override
	public KeyManagementAlgorithm getKeyManagementModeAlgorithm() throws InvalidAlgorithmException {
		String alg = getAlgorithmHeaderValue();
		// A missing header and an unmapped name both give null here and end in the exception
		// below.
		String mechanism = MECHANISMS.get(alg);
		if (mechanism == null) {
			throw new InvalidAlgorithmException(alg + " is not a key management algorithm of the KMS");
		}
		// A new wrapper is built on each call; being an inner class, it uses the outer object's
		// current client and keyId.
		return new KMSKeyWrap(alg, mechanism);
	}

	private class KMSKeyWrap extends AlgorithmInfo implements KeyManagementAlgorithm {
		private final String mechanism;

		KMSKeyWrap(String alg, String mechanism) {
			this.mechanism = mechanism;
			setAlgorithmIdentifier(alg);
			setJavaAlgorithm(mechanism);
			// Both mapped mechanisms are RSA ones, so the key is declared asymmetric and of type
			// RSA.
			setKeyPersuasion(KeyPersuasion.ASYMMETRIC);
			setKeyType("RSA");
		}

		@Override
		public ContentEncryptionKeys manageForEncrypt(Key managementKey, ContentEncryptionKeyDescriptor cekDesc, Headers headers, byte[] cekOverride, ProviderContext providerContext) throws JoseException {
			// A CEK given by the caller is used as it is; otherwise the descriptor's length
			// decides, for example 16 random bytes for A128GCM.
			byte[] cek = (cekOverride == null) ? ByteUtil.randomBytes(cekDesc.getContentEncryptionKeyByteLength()) : cekOverride;
			// The KMS takes and returns Base64 text, so the CEK is encoded on the way out and the
			// "ciphertext" member decoded on the way back.
			String wrapped = (String) client.rawencrypt(keyId, Base64.getEncoder().encodeToString(cek), mechanism, null).get("ciphertext");
			// The plain CEK encrypts the content locally, and the wrapped bytes become the JWE's
			// encrypted key part.
			return new ContentEncryptionKeys(cek, Base64.getDecoder().decode(wrapped));
		}

		@Override
		public CryptoPrimitive prepareForDecrypt(Key managementKey, Headers headers, ProviderContext providerContext) {
			return null;
		}

		@Override
		public Key manageForDecrypt(CryptoPrimitive cryptoPrimitive, byte[] encryptedKey, ContentEncryptionKeyDescriptor cekDesc, Headers headers, ProviderContext providerContext) throws JoseException {
			// The reverse of manageForEncrypt: the encrypted key goes out as Base64, and the
			// "plaintext" member comes back as the Base64 of the CEK.
			String cek = (String) client.rawdecrypt(keyId, Base64.getEncoder().encodeToString(encryptedKey), mechanism, null).get("plaintext");
			// The key takes the algorithm name the content encryption descriptor names, for
			// example AES.
			return new SecretKeySpec(Base64.getDecoder().decode(cek), cekDesc.getContentEncryptionKeyAlgorithm());
		}

		/**
		 * The management key stays in the KMS; there is no local key to check.
		 */
		@Override
		public void validateEncryptionKey(Key managementKey, ContentEncryptionAlgorithm contentEncryptionAlg) {
		}

		@Override
		public void validateDecryptionKey(Key managementKey, ContentEncryptionAlgorithm contentEncryptionAlg) {
		}

		@Override
		public boolean isAvailable() {
			return true;
		}
	}
}
