/*
 * Builds CMS enveloped data that is written through an `ArmoredOutputStream`. Callers first
 * register one or more KEK recipients, whose AES keys wrap the content-encryption key. They then
 * call `open` with the content cipher, given as a dotted OID string. Bytes written to the returned
 * stream pass through the CMS encryptor into the armored layer over the caller's stream. Closing
 * the returned stream closes the CMS stream first and the armored layer second.
 */
package com.galvonex.kms.client.cms;

import com.galvonex.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.galvonex.org.bouncycastle.cms.CMSAlgorithm;
import com.galvonex.org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import com.galvonex.org.bouncycastle.cms.CMSException;
import com.galvonex.org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import com.galvonex.org.bouncycastle.cms.bc.BcKEKRecipientInfoGenerator;
import com.galvonex.org.bouncycastle.crypto.params.KeyParameter;
import com.galvonex.org.bouncycastle.operator.OutputEncryptor;
import com.galvonex.org.bouncycastle.operator.bc.BcAESSymmetricKeyWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class PKCS7EnvelopedDataGenerator extends CMSEnvelopedDataStreamGenerator {

	/**
	 * Keys are dotted OID strings and values are the matching CMS cipher identifiers. Only these
	 * four ciphers are listed, so any other string makes the lookup in `open` return null.
	 */
	private static Map<String, ASN1ObjectIdentifier> _algorithms = new HashMap<>();

	static {
		_algorithms.put("1.2.840.113549.3.7", CMSAlgorithm.DES_EDE3_CBC);
		_algorithms.put("2.16.840.1.101.3.4.1.2", CMSAlgorithm.AES128_CBC);
		_algorithms.put("2.16.840.1.101.3.4.1.22", CMSAlgorithm.AES192_CBC);
		_algorithms.put("2.16.840.1.101.3.4.1.42", CMSAlgorithm.AES256_CBC);
	}

	public void addKEKRecipient(byte[] kekIdentifier, SecretKey keyEncryptionKey) {
		// The key-encryption key's encoded bytes become the AES wrapping key for this recipient.
		// Each call adds one more recipient that can unwrap the same content key.
		super.addRecipientInfoGenerator(new BcKEKRecipientInfoGenerator(kekIdentifier,
				new BcAESSymmetricKeyWrapper(new KeyParameter(keyEncryptionKey.getEncoded()))));
	}

	public OutputStream open(OutputStream out, String encryptionAlgorithm) throws CMSException, IOException {
		// `out` is reassigned so that the same armored stream is handed both to the CMS generator
		// and to the wrapper, which closes it later.
		out = new ArmoredOutputStream(out);
		OutputEncryptor encryptor = new BcCMSContentEncryptorBuilder(_algorithms.get(encryptionAlgorithm)).build();
		return new CmsEnvelopedDataArmoredOutputStream(super.open(out, encryptor), out);
	}

	/**
	 * Forwards every write to the CMS stream. It exists so that `close` can also close the armored
	 * layer underneath.
	 */
	private class CmsEnvelopedDataArmoredOutputStream extends OutputStream {

		private OutputStream _cmsOut;
		private OutputStream _armoredOut;

		public CmsEnvelopedDataArmoredOutputStream(OutputStream cmsOut, OutputStream armoredOut) {
			_cmsOut = cmsOut;
			_armoredOut = armoredOut;
		}

		@Override
		public void write(int b) throws IOException {
			_cmsOut.write(b);
		}

		@Override
		public void write(byte[] bytes, int off, int len) throws IOException {
			_cmsOut.write(bytes, off, len);
		}

		@Override
		public void write(byte[] bytes) throws IOException {
			_cmsOut.write(bytes);
		}

		@Override
		public void close() throws IOException {
			// The CMS stream is closed first because it writes its closing structures into the
			// armored layer. Closing the armor first would cut those bytes off.
			_cmsOut.close();
			_armoredOut.close();
		}
	}
}
