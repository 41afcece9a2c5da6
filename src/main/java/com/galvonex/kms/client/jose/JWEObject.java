/*
 * Encrypts and decrypts compact JWE strings using direct octet keys from a JWKSet and AES-256-GCM
 * content encryption. When no key was set, encryption takes the last octet key the store lists and
 * records its kid, and decryption finds the key by the parsed token's kid header.
 */
package com.galvonex.kms.client.jose;

import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import com.galvonex.org.jose4j.jwe.JsonWebEncryption;
import com.galvonex.org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import com.galvonex.org.jose4j.jwk.JsonWebKey;
import com.galvonex.org.jose4j.jwk.OctetSequenceJsonWebKey;
import com.galvonex.org.jose4j.lang.JoseException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class JWEObject extends JsonWebEncryption {
	private JWKSet store;
	/**
	 * True once a caller supplies an IV, so serialization knows to clear it afterwards.
	 */
	private boolean ivSet = false;

	private JWEObject(Builder builder) {
		store = builder.store;
		// Direct mode uses the store key itself as the content encryption key.
		setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.DIRECT);
		setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_256_GCM);
	}

	@Override
	public String getCompactSerialization() throws JoseException {
		try {
			if (getKey() == null) {
				JsonWebKey jwk = getLatestCreationKeyFromStore();
				setKey(jwk.getKey());
				setKeyIdHeaderValue(jwk.getKeyId());
			}

			return super.getCompactSerialization();
		} finally {
			setContentEncryptionKey(null);
			if (ivSet) {
				super.setIv(null);
			}
		}
	}

	@Override
	public String getPlaintextString() throws JoseException {
		// Requires setCompactSerialization first, since the key id for the lookup comes from the
		// parsed header.
		if (getKey() == null) {
			JsonWebKey jwk = store.findJsonWebKey(getKeyIdHeaderValue(), OctetSequenceJsonWebKey.KEY_TYPE, null, null);
			if (jwk == null) {
				throw new JoseException("No octet key in the store for kid " + getKeyIdHeaderValue());
			}
			setKey(jwk.getKey());
		}

		return super.getPlaintextString();
	}

	private JsonWebKey getLatestCreationKeyFromStore() {
		List<JsonWebKey> keys = store.findJsonWebKeys(null, OctetSequenceJsonWebKey.KEY_TYPE, null, null);
		// Takes the last octet key in the order the store returns them; an empty store throws
		// IndexOutOfBoundsException.
		return keys.get(keys.size() - 1);
	}

	@Override
	public void setIv(byte[] iv) {
		super.setIv(iv);
		ivSet = true;
	}

	@Override
	public void setEncodedIv(String encodedIv) {
		super.setEncodedIv(encodedIv);
		ivSet = true;
	}

	public static final class Builder {
		private JWKSet store;

		public Builder(JWKSet store) {
			this.store = store;
		}

		public Builder(File keystore, String baseUrl, String clientId, String clientSecret, String key)
			throws IOException {
			store = JWKSet.load(keystore, new KMSClient(baseUrl, clientId, clientSecret), key);
		}

		public Builder(File keystore, KMSClient client, String key) throws IOException {
			store = JWKSet.load(keystore, client, key);
		}

		public JWEObject build() {
			return new JWEObject(this);
		}
	}
}
