package com.galvonex.kms.client.jwt;

import com.galvonex.org.jose4j.jwt.JwtClaims;
import com.galvonex.org.jose4j.jwt.NumericDate;

import java.util.Date;
import java.util.List;

/**
 * Adds nothing to JwtClaims. Its Builder returns a plain JwtClaims.
 */
public class JwtClaimsSet extends JwtClaims {
	public static class Builder {
		/**
		 * A builder holds one instance, so each call to build returns that same object.
		 */
		private JwtClaims claims;

		public Builder() {
			claims = new JwtClaims();
		}

		/**
		 * Sets the "iss" (Issuer) Claim value in the JWT Claims Set to the passed in value.
		 *
		 * @param iss "iss" (Issuer) Claim value to set in the JWT Claims Set
		 */
	    public Builder issuer(String iss) {
	    	claims.setIssuer(iss);
	    	return this;
	    }
		
		/**
		 * Sets the "sub" (Subject) Claim value in the JWT Claims Set to the passed in value.
		 *
		 * @param sub "sub" (Subject) Claim value to set in the JWT Claims Set
		 */
	    public Builder subject(String sub) {
	    	claims.setSubject(sub);
	    	return this;
	    }
	    
	    /**
	     * Sets the "aud" (Audience) Claim value in the JWT Claims Set to the passed in value.
	     * 
	     * Identifies the recipients that the JWT is intended for. 
	     * Multiple audiences will become a JSON array of strings.
	     * 
	     * @param audience "aud" (Audience) Claim values to set in the JWT Claims Set
	     */
	    public Builder audience(String... audience) {
	    	// Several values become a JSON array.
	    	claims.setAudience(audience);
	    	return this;
	    }
	    
	    /**
	     * Sets the "aud" (Audience) Claim value in the JWT Claims Set to the passed in value.
	     * 
	     * Identifies the recipients that the JWT is intended for. 
	     * Multiple audiences will become a JSON array of strings.
	     * 
	     * @param audience "aud" (Audience) Claim values to set in the JWT Claims Set
	     */
	    public Builder audience(List<String> audience) {
	    	claims.setAudience(audience);
	    	return this;
	    }
	    
	    /**
	     * Sets the "exp" (Expiration Time) Claim value in the JWT Claims Set to the passed in value.
	     * 
	     * Identifies the expiration time on or after which the JWT MUST NOT be accepted 
	     * for processing.
	     * 
	     * @param exp "exp" (Expiration Time) Claim value to set in the JWT Claims Set
	     */
	    public Builder expirationTime(Date exp) {
	    	// NumericDate counts whole seconds, so sub-second parts of the Date are not kept. A
	    	// null Date throws NullPointerException.
	    	claims.setExpirationTime(NumericDate.fromMilliseconds(exp.getTime()));
	    	return this;
	    }
	    
	    /**
	     * Sets the "nbf" (Not Before) Claim value in the JWT Claims Set to the passed in value.
	     * 
	     * Identifies the time before which the JWT MUST NOT be accepted 
	     * for processing.
	     * 
	     * @param nbf "nbf" (Not Before) Claim value to set in the JWT Claims Set
	     */
	    public Builder notBeforeTime(Date nbf) {
	    	// Converted the same way as exp: whole seconds, and null throws.
	    	claims.setNotBefore(NumericDate.fromMilliseconds(nbf.getTime()));
	    	return this;
	    }
	    
	    /**
	     * Sets the "iat" (Issued At) Claim value in the JWT Claims Set to the passed in value.
	     * 
	     * Identifies the time at which the JWT was issued. 
	     * 
	     * @param iat "iat" (Issued At) Claim value to set in the JWT Claims Set
	     */
	    public Builder issueTime(Date iat) {
	    	// Converted the same way as exp: whole seconds, and null throws.
	    	claims.setIssuedAt(NumericDate.fromMilliseconds(iat.getTime()));
	    	return this;
	    }
	    
	    /**
	     * Sets the "jti" (JWT ID) Claim value in the JWT Claims Set to the passed in value.
	     * 
	     * Case sensitive unique identifier of the token even among different issuers.
	     * 
	     * @param jti "jti" (JWT ID) Claim value to set in the JWT Claims Set
	     */
	    public Builder jwtID(String jti) {
	    	claims.setJwtId(jti);
	    	return this;
	    }

		/**
		 * Returns the claims object, not a copy. Later builder calls still change it.
		 */
		public JwtClaims build() {
			return claims;
		}
	}
}
