/*
 * Looks up a PEMDecryptor by algorithm name, else OperatorCreationException.
 */
package com.galvonex.kms.client.openssl;

import com.galvonex.org.bouncycastle.operator.OperatorCreationException;

public interface PEMDecryptorProvider {
    PEMDecryptor get(String algorithm) throws OperatorCreationException;
}
