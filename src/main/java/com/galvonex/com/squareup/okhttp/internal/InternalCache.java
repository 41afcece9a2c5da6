package com.galvonex.com.squareup.okhttp.internal;

import com.galvonex.com.squareup.okhttp.Request;
import com.galvonex.com.squareup.okhttp.Response;
import com.galvonex.com.squareup.okhttp.internal.http.CacheRequest;
import com.galvonex.com.squareup.okhttp.internal.http.CacheStrategy;

import java.io.IOException;

/**
 * OkHttp's internal cache interface.
 */
public interface InternalCache {
  /**
   * Looks up a stored response for request; IOException signals that the underlying store could
   * not be read.
   */
  Response get(Request request) throws IOException;
  /**
   * The returned CacheRequest receives the body as it is written; calling abort drops whatever was
   * written so far.
   */
  CacheRequest put(Response response) throws IOException;

  /**
   * Remove any cache entries for the supplied {@code request}.
   */
  void remove(Request request) throws IOException;

  /**
   * Handles a conditional request hit by updating the stored cache response
   * with the headers from {@code network}. The cached response body is not
   * updated. If the stored response has changed since {@code cached} was
   * returned, this does nothing.
   */
  void update(Response cached, Response network) throws IOException;

  /** Track an conditional GET that was satisfied by this cache. */
  void trackConditionalCacheHit();

  /** Track an HTTP response being satisfied by {@code cacheStrategy}. */
  void trackResponse(CacheStrategy cacheStrategy);
}
