/*
 * Extends a copy of a parsed `SignerInformation` with the verifier built from its certificate. It
 * exposes the signing certificate, the signing time, the content hint and the digest name.
 * `verify` throws on a mismatch instead of returning false. Attribute getters return null when the
 * signed attributes or the requested attribute are absent.
 */
package com.galvonex.kms.client.cms;

import com.galvonex.org.bouncycastle.asn1.ASN1Encodable;
import com.galvonex.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.galvonex.org.bouncycastle.asn1.cms.Attribute;
import com.galvonex.org.bouncycastle.asn1.cms.AttributeTable;
import com.galvonex.org.bouncycastle.asn1.cms.CMSAttributes;
import com.galvonex.org.bouncycastle.asn1.cms.Time;
import com.galvonex.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import com.galvonex.org.bouncycastle.cms.CMSException;
import com.galvonex.org.bouncycastle.cms.SignerInformation;
import com.galvonex.org.bouncycastle.cms.SignerInformationVerifier;
import com.galvonex.org.bouncycastle.jcajce.util.MessageDigestUtils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class PKCS7SignerInformation extends SignerInformation {

	private SignerInformationVerifier _signerInformationVerifier;
	private X509Certificate _signingCertificate;

	PKCS7SignerInformation(SignerInformationVerifier signerInformationVerifier, SignerInformation signer) {
		super(signer);
		_signerInformationVerifier = signerInformationVerifier;
	}

	public X509Certificate getSigningCertificate() throws CertificateException {

		if (_signingCertificate == null) {
			// The conversion from the verifier's certificate holder runs once, and later calls
			// return the cached `X509Certificate`.
			_signingCertificate = (new JcaX509CertificateConverter()).getCertificate(_signerInformationVerifier.getAssociatedCertificate());
		}

		return _signingCertificate;
	}

	public Date getSigningTimeValue() {
		ASN1Encodable signingTime = getFirstAttrValue(super.getSignedAttributes(), CMSAttributes.signingTime);
		return (signingTime == null) ? null : Time.getInstance(signingTime).getDate();
	}

	public String getContentHintValue() {
		ASN1Encodable contentHint = getFirstAttrValue(super.getSignedAttributes(), CMSAttributes.contentHint);
		// Returns the ASN.1 object's `toString` form, not decoded text.
		return (contentHint == null) ? null : contentHint.toString();
	}

	public String getDigestAlgName() {
		return MessageDigestUtils.getDigestName(super.getDigestAlgorithmID().getAlgorithm());
	}

	/**
	 * Never returns false: a failed check surfaces as a `CMSException`, so callers must handle the
	 * exception rather than test the result.
	 */
	public boolean verify() throws CMSException {
		if (!super.verify(_signerInformationVerifier)) {
			throw new CMSException("signature does not match");
		}

		return true;
	}

	private static ASN1Encodable getFirstAttrValue(AttributeTable attrs, ASN1ObjectIdentifier asn1ObjectIdentifier) {
		if (attrs == null) {
			return null;
		}

		Attribute attr = attrs.get(asn1ObjectIdentifier);
		// Only the first value of a multi-valued attribute is returned.
		return (attr == null) ? null : attr.getAttributeValues()[0];
	}
}
