package com.galvonex.kms.client.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Writes the Base64 of all it is given, 64 characters a line, between PKCS7 header and footer
 * lines unless they are turned off. close() finishes the last line and closes the stream under it.
 */
public class ArmoredOutputStream extends OutputStream {
	private static final byte[] HEADER = "-----BEGIN PKCS7-----\n".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] FOOTER = "-----END PKCS7-----\n".getBytes(StandardCharsets.US_ASCII);
	/**
	 * 48 bytes give one line of 64 Base64 characters.
	 */
	private static final int LINE_BYTES = 48;

	private final OutputStream out;
	private final boolean withHeaderAndFooterLines;
	private final byte[] line = new byte[LINE_BYTES];
	private int count;
	private boolean started;
	private boolean closed;

	public ArmoredOutputStream(OutputStream out) {
		this(out, true);
	}

	public ArmoredOutputStream(OutputStream out, boolean withHeaderAndFooterLines) {
		this.out = out;
		this.withHeaderAndFooterLines = withHeaderAndFooterLines;
	}

	@Override
	public void write(int b) throws IOException {
		start();
		line[count++] = (byte) b;
		if (count == LINE_BYTES) {
			writeLine();
		}
	}

	private void start() throws IOException {
		if (!started) {
			started = true;
			if (withHeaderAndFooterLines) {
				out.write(HEADER);
			}
		}
	}

	private void writeLine() throws IOException {
		out.write(Base64.getEncoder().encode(Arrays.copyOf(line, count)));
		out.write('\n');
		count = 0;
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		start();
		if (count > 0) {
			writeLine();
		}
		if (withHeaderAndFooterLines) {
			out.write(FOOTER);
		}
		out.close();
	}
}
