/*
 * Holds a JSON Web Key set that is kept on disk as a compact JWE whose key is wrapped through a
 * KMS client. load reads and decrypts the file and remembers the key-management and
 * content-encryption algorithms from its header. store re-encrypts the set's JSON with those same
 * algorithms and overwrites the file.
 */
package com.galvonex.kms.client.jose;

import com.galvonex.kms.client.io.Closer;
import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.kms.client.util.CryptoUtil;
import com.galvonex.org.jose4j.jwk.JsonWebKeySet;
import com.galvonex.org.jose4j.lang.JoseException;

import javax.crypto.Cipher;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class JWKSet extends JsonWebKeySet {
	/**
	 * Content type header marking the encrypted payload as a JWK JSON document.
	 */
	private static final String CTY = "jwk+json";

	private String keyManagementAlgorithm;
	private String contentEncryptionAlgorithm;

	protected JWKSet(String keyManagementAlgorithm, String contentEncryptionAlgorithm, String json)
		throws JoseException {
		super(json);
		this.keyManagementAlgorithm = keyManagementAlgorithm;
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
	}

	protected JWKSet(String keyManagementAlgorithm, String contentEncryptionAlgorithm)
		throws JoseException {
		// Starts with no keys; newInstance builds sets this way.
		super(Collections.EMPTY_LIST);
		this.keyManagementAlgorithm = keyManagementAlgorithm;
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
	}

	public static JWKSet newInstance(String keyManagementAlgorithm, String contentEncryptionAlgorithm)
		throws JoseException {

		return new JWKSet(keyManagementAlgorithm, contentEncryptionAlgorithm);
	}

	/**
	 * Load a JWKSet encrypted by KMS
	 * @return decrypted JWKSet
	 */
	public static JWKSet load(File file, String baseUrl, String clientId, String clientSecret, String key)
		throws IOException {
		return load(file, new KMSClient(baseUrl, clientId, clientSecret), key);
	}

	/**
	 * Load a JWKSet encrypted by KMS
	 * @return decrypted JWKSet
	 */
	public static JWKSet load(File file, KMSClient client, String key)
		throws IOException {
		try {
			PKCS11JWEObject cipher = new PKCS11JWEObject();
			// Unwrap mode with the given client and key decrypts the file, which is read next as
			// UTF-8.
			cipher.init(Cipher.UNWRAP_MODE, client, key);
			cipher.setCompactSerialization(CryptoUtil.read(file, StandardCharsets.UTF_8.toString()));
			// Keeps the file's own algorithms so a later store writes the same kind of JWE.
			return new JWKSet(cipher.getAlgorithmHeaderValue(),
				cipher.getContentEncryptionAlgorithm().getAlgorithmIdentifier(),
				cipher.getPlaintextString());
		} catch(Exception e) {
			// Every failure, checked or not, surfaces as an IOException wrapping the cause.
			throw new IOException(e);
		}
	}

	public void store(File file, String baseUrl, String clientId, String clientSecret, String key)
		throws IOException {
		store(file, new KMSClient(baseUrl, clientId, clientSecret), key);
	}

	public void store(File file, KMSClient client, String key)
		throws IOException {
		Closer closer = Closer.create();
		try {
			// Picks the wrap implementation by the algorithm remembered from load or newInstance.
			PKCS11JWEObject cipher = PKCS11JWEObject.getInstance(keyManagementAlgorithm);
			cipher.init(Cipher.WRAP_MODE, client, key);
			cipher.setPlaintext(toJson());
			cipher.setContentTypeHeaderValue(CTY);
			cipher.setEncryptionMethodHeaderParameter(contentEncryptionAlgorithm);
			String jwe = cipher.getCompactSerialization();
			// Registered with the closer so the stream is closed in the finally block even when
			// writing fails; an existing file is overwritten.
			FileOutputStream fout = closer.register(new FileOutputStream(file.getAbsolutePath()));
			fout.write(jwe.getBytes(StandardCharsets.UTF_8.toString()));
		} catch(Throwable e) {
			throw closer.rethrow(e);
		} finally {
			closer.close();
		}
	}
}
