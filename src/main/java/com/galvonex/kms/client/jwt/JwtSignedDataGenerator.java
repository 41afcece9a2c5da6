/*
 * Signs JWT claim sets into compact JWS strings. An instance fixes the signature algorithm at
 * creation, either through getInstance or through one of the nested per-algorithm classes. It then
 * needs a signing key before sign, which serializes the claims as the payload and adds a typ
 * header of JWT.
 */
package com.galvonex.kms.client.jwt;

import com.galvonex.org.jose4j.jws.AlgorithmIdentifiers;
import com.galvonex.org.jose4j.jws.JsonWebSignature;
import com.galvonex.org.jose4j.jwt.JwtClaims;
import com.galvonex.org.jose4j.lang.JoseException;

import java.security.Key;

public class JwtSignedDataGenerator {
	private static final String TYPE = "typ";
	private static final String JWT = "JWT";

	/**
	 * Reused across calls: the key and kid persist, while sign replaces the payload each time.
	 */
	JsonWebSignature signature;

	protected JwtSignedDataGenerator(String alg) {
		this.signature = new JsonWebSignature();
		this.signature.setAlgorithmHeaderValue(alg);
	}

	public void setSigningKey(Key key) {
		this.signature.setKey(key);
	}

	/**
	 * Also writes kid into the header so a verifier can pick the matching key.
	 */
	public void setSigningKey(Key key, String kid) {
		this.signature.setKey(key);
		this.signature.setKeyIdHeaderValue(kid);
	}

	public String sign(JwtClaims claims) throws JoseException {
		this.signature.setPayload(claims.toJson());
		this.signature.setHeader(TYPE, JWT);
		
		return this.signature.getCompactSerialization();
	}
	
	public static JwtSignedDataGenerator getInstance(String alg) {
		return new JwtSignedDataGenerator(alg);
	}
	
	/**
	 * Each nested class presets one algorithm identifier: HMAC, RSA PKCS#1 v1.5 or ECDSA, with
	 * SHA-256, 384 or 512.
	 */
	public static final class HS256 extends OidImpl {
		public HS256() {
			super(AlgorithmIdentifiers.HMAC_SHA256);
		}
	}
	
	public static final class HS384 extends OidImpl {
		public HS384() {
			super(AlgorithmIdentifiers.HMAC_SHA384);
		}
	}
	
	public static final class HS512 extends OidImpl {
		public HS512() {
			super(AlgorithmIdentifiers.HMAC_SHA512);
		}
	}

	public static final class RS256 extends OidImpl {
		public RS256() {
			super(AlgorithmIdentifiers.RSA_USING_SHA256);
		}
	}

	public static final class RS384 extends OidImpl {
		public RS384() {
			super(AlgorithmIdentifiers.RSA_USING_SHA384);
		}
	}

	public static final class RS512 extends OidImpl {
		public RS512() {
			super(AlgorithmIdentifiers.RSA_USING_SHA512);
		}
	}

	public static final class ES256 extends OidImpl {
		public ES256() {
			super(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
		}
	}

	public static final class ES384 extends OidImpl {
		public ES384() {
			super(AlgorithmIdentifiers.ECDSA_USING_P384_CURVE_AND_SHA384);
		}
	}

	public static final class ES512 extends OidImpl {
		public ES512() {
			super(AlgorithmIdentifiers.ECDSA_USING_P521_CURVE_AND_SHA512);
		}
	}

	/**
	 * Shared base that only forwards the algorithm to the protected constructor.
	 */
	static abstract class OidImpl extends JwtSignedDataGenerator {
		protected OidImpl(String alg) {
			super(alg);
		}
	}
}
