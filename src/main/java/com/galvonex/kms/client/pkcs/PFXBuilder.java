/*
 * Creates a new RSA or EC key pair and writes it, with a self-signed one-year certificate, into a
 * password-protected PKCS#12 structure. The constructor generates the pair and a SHA-256 signer
 * for it. generate then builds the certificate and places it and the encrypted private key in safe
 * bags linked by the same local key id. It MACs the result with the store password, loads it into
 * a Java KeyStore and hands that to PFXKeyStore. The nested CKM classes supply defaults of
 * 2048-bit RSA and the secp256r1 curve.
 */
package com.galvonex.kms.client.pkcs;

import com.galvonex.org.bouncycastle.asn1.DERBMPString;
import com.galvonex.org.bouncycastle.asn1.DERNull;
import com.galvonex.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import com.galvonex.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import com.galvonex.org.bouncycastle.asn1.x500.X500NameBuilder;
import com.galvonex.org.bouncycastle.asn1.x500.style.BCStyle;
import com.galvonex.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.galvonex.org.bouncycastle.asn1.x9.X9ECParameters;
import com.galvonex.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.galvonex.org.bouncycastle.cert.X509CertificateHolder;
import com.galvonex.org.bouncycastle.cert.X509v3CertificateBuilder;
import com.galvonex.org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import com.galvonex.org.bouncycastle.cert.bc.BcX509v3CertificateBuilder;
import com.galvonex.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import com.galvonex.org.bouncycastle.crypto.ec.CustomNamedCurves;
import com.galvonex.org.bouncycastle.crypto.engines.DESedeEngine;
import com.galvonex.org.bouncycastle.crypto.engines.RC2Engine;
import com.galvonex.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import com.galvonex.org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import com.galvonex.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.galvonex.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import com.galvonex.org.bouncycastle.crypto.params.ECNamedDomainParameters;
import com.galvonex.org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import com.galvonex.org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import com.galvonex.org.bouncycastle.operator.ContentSigner;
import com.galvonex.org.bouncycastle.operator.OperatorCreationException;
import com.galvonex.org.bouncycastle.operator.bc.BcECContentSignerBuilder;
import com.galvonex.org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import com.galvonex.org.bouncycastle.pkcs.PKCS12PfxPdu;
import com.galvonex.org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import com.galvonex.org.bouncycastle.pkcs.PKCS12SafeBag;
import com.galvonex.org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import com.galvonex.org.bouncycastle.pkcs.PKCSException;
import com.galvonex.org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import com.galvonex.org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;

public class PFXBuilder {
	/**
	 * 65537, the usual RSA public exponent.
	 */
	static final BigInteger defaultPublicExponent = BigInteger.valueOf(0x10001);
	/**
	 * Passed as the certainty argument for the RSA generator's primality testing.
	 */
	static final int defaultTests = 112;
	private final AsymmetricCipherKeyPair kp;
	private final ContentSigner signer;
	/**
	 * Left null until set; generate fills it on first use and keeps it, so later calls reuse that
	 * serial.
	 */
	private BigInteger serial;

	protected PFXBuilder(int strength, SecureRandom random)
		throws OperatorCreationException {
		RSAKeyPairGenerator engine = new RSAKeyPairGenerator();
		// strength is the modulus size in bits, for example 2048 from the default RSA class.
		engine.init(new RSAKeyGenerationParameters(
			defaultPublicExponent, random, strength, defaultTests));
		this.kp = engine.generateKeyPair();
		// Signature is SHA-256 with RSA PKCS#1, produced with the new private key.
		this.signer = new BcRSAContentSignerBuilder(
			new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption,
				DERNull.INSTANCE),
			new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE))
			.build(kp.getPrivate());
	}

	protected PFXBuilder(String curveName, SecureRandom random)
		throws OperatorCreationException {
		ECKeyPairGenerator engine = new ECKeyPairGenerator();
		// An unknown curve name makes getByName return null, and the next statement throws
		// NullPointerException.
		X9ECParameters curveParams = CustomNamedCurves.getByName(curveName);
		// Named domain parameters keep the curve OID, so the encoded key names its curve.
		engine.init(new ECKeyGenerationParameters(
			new ECNamedDomainParameters(CustomNamedCurves.getOID(curveName),
				curveParams.getCurve(),
				curveParams.getG(),
				curveParams.getN()),
			random));
		this.kp = engine.generateKeyPair();
		this.signer = new BcECContentSignerBuilder(
			new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256),
			new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256))
			.build(kp.getPrivate());
	}

	public PFXBuilder setSerialNumber(BigInteger serial) {
		this.serial = serial;
		return this;
	}

	public PFXKeyStore generate(String storefile,
		char[] storepass,
		String dname)
		throws NoSuchProviderException,
		NoSuchAlgorithmException,
		KeyStoreException,
		IOException,
		CertificateException,
		OperatorCreationException,
		PKCSException,
		UnrecoverableKeyException { 
		X500NameBuilder cn = new X500NameBuilder(BCStyle.INSTANCE);
		cn.addRDN(BCStyle.CN, dname);
		if (serial == null) {
			// Random non-negative 32-bit value, from 0 to 4294967295.
			serial = new BigInteger(32, new SecureRandom());
		}
		Date notBefore = new Date();
		Calendar notAfter = Calendar.getInstance();
		notAfter.setTime(notBefore);
		// The certificate is valid from now until the same moment one calendar year later.
		notAfter.add(Calendar.YEAR, 1);

		// Issuer and subject are the same CN name, and signing with the pair's own private key
		// makes the certificate self-signed.
		X509v3CertificateBuilder v3CertBuilder = new BcX509v3CertificateBuilder(
			cn.build(),
			serial,
			notBefore,
			notAfter.getTime(),
			cn.build(),
			kp.getPublic());
		X509CertificateHolder pfxCertHolder = v3CertBuilder.build(signer);
		PKCS12SafeBagBuilder eeCertBagBuilder = new PKCS12SafeBagBuilder(pfxCertHolder);

		BcX509ExtensionUtils extUtils = new BcX509ExtensionUtils();
		// friendlyName carries dname; localKeyId is the public key's subject key identifier, the
		// same value given to the key bag so that readers pair the certificate with the key.
		eeCertBagBuilder.addBagAttribute(
			PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(dname));
		eeCertBagBuilder.addBagAttribute(
			PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
			extUtils.createSubjectKeyIdentifier(kp.getPublic()));

		// The private key bag is shrouded with a PBE of SHA-1 and three-key Triple DES in CBC
		// mode, keyed by storepass.
		PKCS12SafeBagBuilder keyBagBuilder = new PKCS12SafeBagBuilder(
			PrivateKeyInfoFactory.createPrivateKeyInfo(kp.getPrivate()),
			new BcPKCS12PBEOutputEncryptorBuilder(
				PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
				new CBCBlockCipher(new DESedeEngine()))
				.build(storepass));
		keyBagBuilder.addBagAttribute(
			PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(dname));
		keyBagBuilder.addBagAttribute(
			PKCSObjectIdentifiers.pkcs_9_at_localKeyId,
			extUtils.createSubjectKeyIdentifier(kp.getPublic()));

		PKCS12PfxPduBuilder pfxPduBuilder = new PKCS12PfxPduBuilder();
		PKCS12SafeBag[] certs = new PKCS12SafeBag[1];
		certs[0] = eeCertBagBuilder.build();
		// The certificate bag goes into an encrypted data block using SHA-1 with 40-bit RC2 in CBC
		// mode, also keyed by storepass.
		pfxPduBuilder.addEncryptedData(
			new BcPKCS12PBEOutputEncryptorBuilder(
				PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC,
				new CBCBlockCipher(new RC2Engine())).build(storepass),
			certs);
		// The key bag, already shrouded, is added as plain data.
		pfxPduBuilder.addData(keyBagBuilder.build());
		// The MAC over the whole PFX is keyed by storepass too, so one password opens every part.
		PKCS12PfxPdu pfx = pfxPduBuilder.build(new BcPKCS12MacCalculatorBuilder(), storepass);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Reparsing the bytes yields a standard JCA KeyStore; load checks the MAC with storepass.
		ks.load(new ByteArrayInputStream(pfx.toASN1Structure().getEncoded()), storepass);
		// Hands the KeyStore, file name and password to PFXKeyStore.store, then returns a
		// PFXKeyStore wrapping the same KeyStore and dname.
		PFXKeyStore.store(ks, storefile, storepass);
		return new PFXKeyStore(storefile, ks, dname);
	}

	/**
	 * The default constructor makes a 2048-bit RSA pair with a fresh SecureRandom.
	 */
	public static final class CKM_RSA_PKCS_KEY_PAIR_GEN extends RSAOidImpl {
		public CKM_RSA_PKCS_KEY_PAIR_GEN() throws OperatorCreationException {
			super(2048, new SecureRandom());
		}

		public CKM_RSA_PKCS_KEY_PAIR_GEN(int strength, SecureRandom random)
			throws OperatorCreationException {
			super(strength, random);
		}
	}

	/**
	 * The default constructor uses the secp256r1 curve, also known as P-256, with a fresh
	 * SecureRandom.
	 */
	public static final class CKM_EC_KEY_PAIR_GEN extends ECOidImpl {
		public CKM_EC_KEY_PAIR_GEN() throws OperatorCreationException {
			super("secp256r1", new SecureRandom());
		}

		public CKM_EC_KEY_PAIR_GEN(String curveName, SecureRandom random)
			throws OperatorCreationException {
			super(curveName, random);
		}
	}

	/**
	 * RSAOidImpl and ECOidImpl only route to the matching protected constructor.
	 */
	static abstract class RSAOidImpl extends PFXBuilder {
		protected RSAOidImpl(int strength, SecureRandom random)
			throws OperatorCreationException {
			super(strength, random);
		}
	}

	static abstract class ECOidImpl extends PFXBuilder {
		protected ECOidImpl(String curveName, SecureRandom random)
			throws OperatorCreationException {
			super(curveName, random);
		}
	} 
}
