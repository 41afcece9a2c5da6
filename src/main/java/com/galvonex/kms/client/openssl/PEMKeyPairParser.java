/*
 * Package-private contract turning encoded bytes into a PEMKeyPair, or IOException.
 */
package com.galvonex.kms.client.openssl;

import java.io.IOException;

interface PEMKeyPairParser {
    PEMKeyPair parse(byte[] encoded) throws IOException;
}
