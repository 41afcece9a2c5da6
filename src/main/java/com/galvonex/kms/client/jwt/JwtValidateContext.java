/*
 * Exposes jose4j's JwtConsumerBuilder unchanged under a nested Builder name.
 */
package com.galvonex.kms.client.jwt;

import com.galvonex.org.jose4j.jwt.consumer.JwtConsumerBuilder;

public class JwtValidateContext {
	public static class Builder extends JwtConsumerBuilder {
		public Builder() {
			super();
		}
	}
}
