/*
 * A PEMException subtype that carries only a message string.
 */
package com.galvonex.kms.client.openssl;

public class PasswordException extends PEMException {

	public PasswordException(String msg) {
		super(msg);
	}
}
