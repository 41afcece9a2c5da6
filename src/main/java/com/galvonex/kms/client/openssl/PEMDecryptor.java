/*
 * Decrypts bytes from two byte arrays, reporting failure as PEMException.
 */
package com.galvonex.kms.client.openssl;

public interface PEMDecryptor {
    byte[] decrypt(byte[] encryptedPrivateKey, byte[] encoded) throws PEMException;
}
