/*
 * Produces CMS signed data whose signatures are computed by a KMS through PKCS#11 mechanism names,
 * written through an armored output layer. `addPKCS11SignerInfoGenerator` fetches a key's primary
 * certificate from the client and chooses the mechanism from that certificate's public key. It
 * then registers both the signer and the certificate, so it must be called before any output is
 * opened. The two `generate` methods open the stream, copy the input through it and close it. The
 * byte-array variant returns the resulting bytes.
 */
package com.galvonex.kms.client.cms;

import com.galvonex.com.google.gson.internal.LinkedTreeMap;
import com.galvonex.kms.client.io.Closer;
import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.kms.client.util.CryptoUtil;
import com.galvonex.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import com.galvonex.org.bouncycastle.cert.X509CertificateHolder;
import com.galvonex.org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import com.galvonex.org.bouncycastle.cms.CMSException;
import com.galvonex.org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import com.galvonex.org.bouncycastle.operator.OperatorCreationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class PKCS7SignedDataGenerator extends CMSSignedDataStreamGenerator {

	private boolean _withHeaderAndFooterLines = true;
	/**
	 * `getInstance` can throw `CertificateException` during field initialization, which is why the
	 * empty constructor declares that exception.
	 */
	private CertificateFactory _certificateFactory = CertificateFactory.getInstance("X.509");
	private X509Certificate _signingCertificate;

	public PKCS7SignedDataGenerator() throws CertificateException {
	}

	public void withHeaderAndFooterLines(boolean withHeaderAndFooterLines) {
		_withHeaderAndFooterLines = withHeaderAndFooterLines;
	}

	public void addPKCS11SignerInfoGenerator(KMSClient client, String keyId) throws UnsupportedEncodingException, CertificateException, OperatorCreationException, CMSException {

		LinkedTreeMap map = client.getPrimaryCertificate(keyId);
		// The certificate comes from the "cer" entry of the map returned by the client. That text
		// is converted to UTF-8 bytes and parsed as an X.509 certificate.
		X509Certificate cert = (X509Certificate) _certificateFactory.generateCertificate(new ByteArrayInputStream(((String)map.get("cer")).getBytes("UTF-8")));
		// The comparison ignores case, so "rsa" also selects the RSA mechanism. Any other key
		// algorithm, such as "EC", gets the ECDSA mechanism.
		String algorithm = "RSA".equalsIgnoreCase(cert.getPublicKey().getAlgorithm()) ? "CKM_SHA256_RSA_PKCS" : "CKM_ECDSA_SHA256";
		X509CertificateHolder certHolder = new JcaX509CertificateHolder(cert);

		// The key OID and certificate OID are taken from the same map as the certificate.
		super.addSignerInfoGenerator(
				new PKCS11SignerInfoGeneratorBuilder().setDirectSignature(true).build(client,
						algorithm,
						keyId,
						(String)map.get("keyOid"),
						(String)map.get("certOid"),
						certHolder
				));
		// The signer certificate is also embedded in the output so that a parser can find it by
		// signer ID.
		super.addCertificate(certHolder);
	}

	public OutputStream open(OutputStream out, boolean encapsulate, boolean isExplicit) throws IOException {
		// The header and footer flag chosen by `withHeaderAndFooterLines` is applied here, at open
		// time. Changing the flag afterwards has no effect on a stream that is already open.
		out = new ArmoredOutputStream(out, _withHeaderAndFooterLines);
		return new CMSSignedDataArmoredOutputStream(
				super.open(CMSObjectIdentifiers.data, out, encapsulate, null),
				out);
	}

	/**
	 * Copies the whole file through the signing stream into the output file. Every stream is
	 * registered with the `Closer`, so it is closed in the `finally` block whether or not signing
	 * succeeds.
	 */
	public void generate(File input, File output, boolean encapsulate, boolean isExplicit) throws IOException {
		Closer closer = Closer.create();

		try {

			if (!isExplicit) {
				// The buffer size stays set on this generator and carries over into later calls.
				// For example, a 5000-byte input sets a buffer of 5000.
				super.setBufferSize((int)input.length());
			}

			OutputStream sigOut = closer.register(open(closer.register(CryptoUtil.openBufferedOutputStream(output)), encapsulate, isExplicit));
			InputStream in = closer.register(CryptoUtil.openBufferedInputStream(input));

			CryptoUtil.write(in, sigOut);
		}
		catch (Throwable e) {
			throw closer.rethrow(e);
		}
		finally {
			closer.close();
		}
	}

	public byte[] generate(byte[] content, boolean encapsulate, boolean isExplicit) throws IOException {
		Closer closer = Closer.create();

		try {

			if (!isExplicit) {
				super.setBufferSize(content.length);
			}

			ByteArrayOutputStream output = new ByteArrayOutputStream();
			OutputStream sigOut = closer.register(open(closer.register(new BufferedOutputStream(output)), encapsulate, isExplicit));
			InputStream in = closer.register(new BufferedInputStream(new ByteArrayInputStream(content)));

			CryptoUtil.write(in, sigOut);
			// The signing stream must be closed before `toByteArray`, because closing it writes
			// the signature and the armored ending into `output`.
			sigOut.close();

			return output.toByteArray();
		}
		catch (Throwable e) {
			throw closer.rethrow(e);
		}
	}

	/**
	 * Same pass-through wrapper as the one in the enveloped-data generator. `close` finishes the
	 * CMS structure first and only then closes the armored layer.
	 */
	private class CMSSignedDataArmoredOutputStream extends OutputStream {

		private OutputStream _cmsOut;
		private OutputStream _armoredOut;

		public CMSSignedDataArmoredOutputStream(OutputStream cmsOut, OutputStream armoredOut) {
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
			_cmsOut.close();
			_armoredOut.close();
		}
	}

}
