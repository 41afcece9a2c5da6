package com.galvonex.com.squareup.okhttp.internal.http;

import com.galvonex.okio.Sink;

import java.io.IOException;

/**
 * Handle for writing one response body into the cache; abort discards partial data, so call it
 * when writing fails.
 */
public interface CacheRequest {
    /**
     * Returns the stream to which an entity body must be written. This may
     * block until another thread reads from the cache. It is an error to call
     * {@code body()} if {@link #abort} has already been called.
     */
    Sink body() throws IOException;

    /**
     * Aborts this request. Data already written to the stream returned from
     * {@link #body} will be discarded. This doesn't impact data already read
     * from the stream returned from {@code Response.body()}.
     */
    void abort();
}
