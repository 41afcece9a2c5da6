package com.galvonex.kms.client.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Closes what is registered with it in reverse order. An exception passed to rethrow goes on
 * unchanged and keeps any failure to close as suppressed; otherwise the first failure to close is
 * thrown.
 */
public final class Closer implements Closeable {
	private final Deque<Closeable> stack = new ArrayDeque<Closeable>();
	private Throwable thrown;

	private Closer() {
	}

	public static Closer create() {
		return new Closer();
	}

	public <C extends Closeable> C register(C closeable) {
		stack.addFirst(closeable);
		return closeable;
	}

	/**
	 * Throws e as it is when it is an IOException, a RuntimeException or an Error, and wrapped in
	 * a RuntimeException otherwise. Declared to return so that callers can write throw.
	 */
	public RuntimeException rethrow(Throwable e) throws IOException {
		thrown = e;
		if (e instanceof IOException) {
			throw (IOException) e;
		}
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		throw new RuntimeException(e);
	}

	@Override
	public void close() throws IOException {
		Throwable failure = null;
		while (!stack.isEmpty()) {
			try {
				stack.removeFirst().close();
			} catch (Throwable e) {
				if (thrown != null) {
					thrown.addSuppressed(e);
				} else if (failure == null) {
					failure = e;
				}
			}
		}

		if (failure != null) {
			throw rethrow(failure);
		}
	}
}
