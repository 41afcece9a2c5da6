/*
 * Declares one lookup mapping an X509 certificate to another certificate.
 */
package com.galvonex.com.squareup.okhttp.internal.tls;

import java.security.cert.X509Certificate;

public interface TrustRootIndex {

    X509Certificate findByIssuerAndSignature(X509Certificate cert);
}
