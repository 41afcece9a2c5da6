package com.galvonex.kms.cli;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

/**
 * Runs a command's main as a user does: the lines of input are typed one at a time at its
 * prompts (JCommander reads each password through a new reader), and what it prints is returned.
 */
public final class Commands {

	public static String run(String input, Class<?> command, String... args) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new LineByLine(input));
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			command.getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	/**
	 * The options that sign a KMS command in at baseUrl as clientId, its secret typed at the
	 * prompt, followed by the command's own.
	 */
	public static String[] kms(String baseUrl, String clientId, String... options) {
		String[] args = new String[options.length + 5];
		args[0] = "-baseUrl";
		args[1] = baseUrl;
		args[2] = "-clientId";
		args[3] = clientId;
		args[4] = "-clientSecret";
		System.arraycopy(options, 0, args, 5, options.length);
		return args;
	}

	private static class LineByLine extends InputStream {
		private final byte[] bytes;
		private int position;

		LineByLine(String input) {
			bytes = input.getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public int read() {
			return position < bytes.length ? bytes[position++] & 0xff : -1;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) {
			if (position >= bytes.length) {
				return -1;
			}
			int end = position;
			while (end < bytes.length && bytes[end++] != '\n') {
			}
			int count = Math.min(length, end - position);
			System.arraycopy(bytes, position, buffer, offset, count);
			position += count;
			return count;
		}
	}
}
