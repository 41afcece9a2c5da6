/*
 * Produces Bouncy Castle SignerInfoGenerators whose signing is done by the KMS. Callers set the
 * direct-signature flag and the attribute generators through chained setters. build then creates a
 * remote ContentSigner through PKCS11ContentSignerBuilder and passes it, with the certificate, to
 * a Bouncy Castle SignerInfoGeneratorBuilder configured from those settings. The settings are read
 * only inside build, so they must be set before it is called.
 */
package com.galvonex.kms.client.cms;

import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.org.bouncycastle.asn1.cms.AttributeTable;
import com.galvonex.org.bouncycastle.cert.X509CertificateHolder;
import com.galvonex.org.bouncycastle.cms.CMSAttributeTableGenerator;
import com.galvonex.org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import com.galvonex.org.bouncycastle.cms.SignerInfoGenerator;
import com.galvonex.org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import com.galvonex.org.bouncycastle.operator.ContentSigner;
import com.galvonex.org.bouncycastle.operator.DigestCalculatorProvider;
import com.galvonex.org.bouncycastle.operator.OperatorCreationException;
import com.galvonex.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.security.cert.CertificateEncodingException;

public class PKCS11SignerInfoGeneratorBuilder {
	private boolean hasNoSignedAttributes;
	private CMSAttributeTableGenerator signedGen;
	private CMSAttributeTableGenerator unsignedGen;

	public PKCS11SignerInfoGeneratorBuilder() {
	}

	/**
	 * When true, Bouncy Castle omits signed attributes, and the content signer receives the
	 * content itself rather than the attribute set.
	 */
	public PKCS11SignerInfoGeneratorBuilder setDirectSignature(boolean hasNoSignedAttributes) {
		this.hasNoSignedAttributes = hasNoSignedAttributes;

		return this;
	}

	public PKCS11SignerInfoGeneratorBuilder setSignedAttributeGenerator(CMSAttributeTableGenerator signedGen) {
		this.signedGen = signedGen;

		return this;
	}

	/**
	 * Wraps a fixed table in DefaultSignedAttributeTableGenerator, replacing any generator set
	 * earlier, so the last setter called wins.
	 */
	public PKCS11SignerInfoGeneratorBuilder setSignedAttributeGenerator(AttributeTable attrTable) {
		this.signedGen = new DefaultSignedAttributeTableGenerator(attrTable);

		return this;
	}

	public PKCS11SignerInfoGeneratorBuilder setUnsignedAttributeGenerator(CMSAttributeTableGenerator unsignedGen) {
		this.unsignedGen = unsignedGen;

		return this;
	}

	/**
	 * algorithm must be one of the names PKCS11ContentSignerBuilder knows, such as
	 * "CKM_SHA256_RSA_PKCS"; any other name makes its constructor throw IllegalArgumentException.
	 */
	public SignerInfoGenerator build(final KMSClient hSession, final String algorithm, final String privateKey,final String privateKeyOid, final String certificateOid,
			X509CertificateHolder certificate) throws OperatorCreationException, CertificateEncodingException {
		ContentSigner contentSigner = createContentSigner(hSession,algorithm, privateKey, privateKeyOid, certificateOid);

		return configureAndBuild().build(contentSigner, certificate);
	}

	private SignerInfoGeneratorBuilder configureAndBuild() throws OperatorCreationException {
		// These digest calculators come from the JCA providers and are separate from the Bouncy
		// Castle lightweight digest that the content signer uses.
		SignerInfoGeneratorBuilder infoGeneratorBuilder = new SignerInfoGeneratorBuilder(createDigestCalculatorProvider());
		infoGeneratorBuilder.setDirectSignature(hasNoSignedAttributes);
		infoGeneratorBuilder.setSignedAttributeGenerator(signedGen);
		infoGeneratorBuilder.setUnsignedAttributeGenerator(unsignedGen);

		return infoGeneratorBuilder;
	}

	private ContentSigner createContentSigner(KMSClient hSession,String algorithm, String privateKey, String privateKeyOid,String certificateOid) throws OperatorCreationException {
		return new PKCS11ContentSignerBuilder(algorithm).build(hSession, privateKey,privateKeyOid, certificateOid);
	}

	private DigestCalculatorProvider createDigestCalculatorProvider() throws OperatorCreationException {
		return new JcaDigestCalculatorProviderBuilder().build();
	}
}
