/*
 * Processes a JWT with the given JwtConsumer in the constructor, so a token that fails the
 * consumer's checks throws InvalidJwtException there, and claims are read only from accepted
 * tokens.
 */
package com.galvonex.kms.client.jwt;

import com.galvonex.org.jose4j.jwt.JwtClaims;
import com.galvonex.org.jose4j.jwt.consumer.InvalidJwtException;
import com.galvonex.org.jose4j.jwt.consumer.JwtConsumer;
import com.galvonex.org.jose4j.jwt.consumer.JwtContext;

public class JwtSignedDataParser {
	private JwtContext _signedContent;

	public JwtSignedDataParser(JwtConsumer valContext, String signedContent)
		throws InvalidJwtException {
		_signedContent = valContext.process(signedContent);
	}
	
	public JwtClaims getSignedContent() {
		return _signedContent.getJwtClaims();
	}
}
