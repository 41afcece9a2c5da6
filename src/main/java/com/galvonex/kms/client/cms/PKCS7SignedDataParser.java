/*
 * Parses a PKCS7 signature block that is either PEM-framed or bare Base64. The content can be
 * encapsulated in the block, or supplied separately as bytes for a detached signature. The
 * constructor reads the signed content through to the end so that its digests are computed.
 * `getSignerInfo` then builds a verifier for the first signer from the certificate embedded in the
 * block. It rejects that signer unless the same certificate is present in the trusted `CertStore`.
 * The signature itself is checked only when the caller invokes `verify()` on the returned object.
 */
package com.galvonex.kms.client.cms;

import com.galvonex.kms.client.openssl.PEMParser;
import com.galvonex.org.bouncycastle.asn1.cms.ContentInfo;
import com.galvonex.org.bouncycastle.cert.X509CertificateHolder;
import com.galvonex.org.bouncycastle.cms.CMSException;
import com.galvonex.org.bouncycastle.cms.CMSSignedData;
import com.galvonex.org.bouncycastle.cms.CMSSignedDataParser;
import com.galvonex.org.bouncycastle.cms.CMSTypedStream;
import com.galvonex.org.bouncycastle.cms.SignerInformation;
import com.galvonex.org.bouncycastle.cms.SignerInformationStore;
import com.galvonex.org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import com.galvonex.org.bouncycastle.operator.OperatorCreationException;
import com.galvonex.org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import com.galvonex.org.bouncycastle.util.Store;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509CertSelector;
import java.util.Collection;
import java.util.Iterator;

public class PKCS7SignedDataParser {

	/**
	 * These markers are used both to recognize PEM input and to frame bare Base64 input.
	 */
	private static final String BEGIN = "-----BEGIN PKCS7-----";
	private static final String END = "-----END PKCS7-----";

	private CertStore _validatingContext;
	private CMSSignedDataParser _sp;

	public PKCS7SignedDataParser(CertStore validatingContext, File sigBlock) throws CMSException, OperatorCreationException, IOException {
		this(validatingContext, null, new FileReader(sigBlock));
	}

	public PKCS7SignedDataParser(CertStore validatingContext, String sigBlock) throws CMSException, OperatorCreationException, IOException {
		this(validatingContext, null, new StringReader(sigBlock));
	}

	public PKCS7SignedDataParser(CertStore validatingContext, byte[] signedContent, File sigBlock) throws CMSException, OperatorCreationException, IOException {
		this(validatingContext, signedContent, new FileReader(sigBlock));
	}

	public PKCS7SignedDataParser(CertStore validatingContext, byte[] signedContent, String sigBlock) throws CMSException, OperatorCreationException, IOException {
		this(validatingContext, signedContent, new StringReader(sigBlock));
	}

	/**
	 * When `signedContent` is null, the content is expected inside the block. Otherwise the
	 * supplied bytes are treated as the detached content that the signature covers.
	 */
	protected PKCS7SignedDataParser(CertStore validatingContext, byte[] signedContent, Reader sigBlock) throws CMSException, OperatorCreationException, IOException {

		PEMParser pemParser = null;

		try {
			_validatingContext = validatingContext;
			pemParser = new PEMParser(format(sigBlock));

			ContentInfo contentInfo = (ContentInfo)pemParser.readObject();

			if (signedContent == null) {
				// `CMSSignedDataParser` takes the encoded form, so the parsed `ContentInfo` is
				// re-encoded into bytes.
				_sp = new CMSSignedDataParser(new BcDigestCalculatorProvider(), new CMSSignedData(contentInfo).getEncoded());
			}
			else {
				_sp = new CMSSignedDataParser(
						new BcDigestCalculatorProvider(),
						new CMSTypedStream(new ByteArrayInputStream(signedContent)),
						new CMSSignedData(contentInfo).getEncoded());
			}

			// The signed content has to be read to the end so that the digests are complete before
			// the signer infos are requested in `getSignerInfo`.
			_sp.getSignedContent().drain();
		}
		finally {
			if (pemParser != null) {
				pemParser.close();
			}
		}
	}

	private Reader format(Reader sigBlock) throws IOException {

		BufferedReader reader = new BufferedReader(sigBlock);
		reader.mark(1);
		String line = reader.readLine();

		// If the input already starts with the PEM header, the reader is reset to the start so
		// that `PEMParser` sees the header line.
		if (line.startsWith(BEGIN)) {
			reader.reset();
			return reader;
		}
		else {
			// Wrap bare Base64 content in PEM header and footer lines
			StringWriter out = new StringWriter();
			BufferedWriter writer = new BufferedWriter(out);

			writer.write(BEGIN);
			writer.newLine();

			writer.write(line);
			writer.newLine();

			while ((line = reader.readLine()) != null) {
				writer.write(line);
				writer.newLine();
			}

			writer.write(END);
			writer.flush();
			reader.close();

			return new StringReader(out.toString());
		}
	}

	/**
	 * Only the first signer is considered. If no embedded certificate matches its signer ID,
	 * `certIt.next()` throws `NoSuchElementException`.
	 */
	public PKCS7SignerInformation getSignerInfo() throws CMSException, OperatorCreationException, IOException, CertificateException, CertStoreException {

		Store certStore = _sp.getCertificates();
		SignerInformationStore signers = _sp.getSignerInfos();
		Collection signerCollection = signers.getSigners();
		Iterator it = signerCollection.iterator();

		if (it.hasNext()) {

			SignerInformation signer = (SignerInformation) it.next();
			Collection certCollection = certStore.getMatches(signer.getSID());

			Iterator certIt = certCollection.iterator();

			X509CertificateHolder cert = (X509CertificateHolder) certIt.next();

			PKCS7SignerInformation signerInfo =
					new PKCS7SignerInformation(new JcaSimpleSignerInfoVerifierBuilder().build(cert), signer);

			// The selector matches only this exact certificate, and no chain is built. A
			// `CertStore` that holds only the issuing CA therefore leads to "Untrusted signing
			// certificate".
			X509CertSelector selector = new X509CertSelector();
			selector.setCertificate(signerInfo.getSigningCertificate());

			if (_validatingContext.getCertificates(selector).isEmpty()) {
				throw new CMSException("Untrusted signing certificate");
			}

			return signerInfo;
		}
		else {
			throw new CMSException("Cannot find Signature element");
		}
	}

	/**
	 * Convenience forms for encapsulated content: they parse the block and return the first
	 * trusted signer in one call.
	 */
	public static PKCS7SignerInformation parse(CertStore validatingContext, File sigBlock) throws IOException, CMSException, OperatorCreationException, CertificateException, CertStoreException {
		return (new PKCS7SignedDataParser(validatingContext, sigBlock)).getSignerInfo();
	}

	public static PKCS7SignerInformation parse(CertStore validatingContext, String sigBlock) throws IOException, CMSException, OperatorCreationException, CertificateException, CertStoreException {
		return (new PKCS7SignedDataParser(validatingContext, sigBlock)).getSignerInfo();
	}
}
