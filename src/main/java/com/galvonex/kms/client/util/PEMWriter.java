package com.galvonex.kms.client.util;

import com.galvonex.kms.client.openssl.jcajce.JcaPEMWriter;

import java.io.IOException;
import java.io.StringWriter;

public class PEMWriter {

	/**
	 * The PEM text of a certificate, a request, a key or another Bouncy Castle object.
	 */
	public static String writeObject(Object object) throws IOException {
		StringWriter text = new StringWriter();
		try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
			writer.writeObject(object);
		}
		return text.toString();
	}
}
