/*
 * Supplies the fixed user-agent string this HTTP client reports.
 */
package com.galvonex.com.squareup.okhttp.internal;

public final class Version {
  private Version() {
  }

  public static String userAgent() {
    return "okhttp/2.7.5";
  }
}
