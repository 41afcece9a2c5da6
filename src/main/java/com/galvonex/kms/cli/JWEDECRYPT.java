/*
 * Decrypts a compact-serialised JWE given on the command line and prints the plaintext. run loads
 * the JWK set file through a KMSClient built from the connection flags, passing the optional
 * -keyId along. doDecrypt then builds a JWEObject over that set, gives it the ciphertext, and
 * prints the recovered plaintext as a string. The set must be loaded before doDecrypt runs,
 * because the builder reads the store field.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.jose.JWEObject;
import com.galvonex.kms.client.jose.JWKSet;
import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.org.jose4j.jwa.AlgorithmConstraints;

import java.io.File;

public class JWEDECRYPT {

  @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
  private String baseUrl;
  @Parameter(names = "-clientId", description = "credentials for KMS", required = true)
  private String clientId;
  @Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
  private String clientSecret;

  @Parameter(names = "-keyId", description = "the identifier for the key encryption key")
  private String keyId;

  @Parameter(names = "-keystore", description = "the file from which the keystore is loaded", converter = FileConverter.class, required = true)
  private File ksfile;

  @Parameter(names = "-ciphertext", description = "the data to decrypt (JWE)", required = true)
  private String ciphertext;

  @Parameter(names = "-help", help = true)
  private boolean help;

  private JWKSet store;

  private AlgorithmConstraints algorithmConstraints;
  private AlgorithmConstraints contentEncryptionAlgorithmConstraints;

  public static void main(String[] args) throws Exception {
    JWEDECRYPT main = new JWEDECRYPT();
    JCommander jCommander = new JCommander(main, args);
    jCommander.setProgramName("JWEDECRYPT");
    if (main.help) {
      jCommander.usage();
      return;
    }

    main.run();
  }


  public void run() throws Exception {

    // -keyId is not required, so it may be null here when the flag is omitted.
    store = JWKSet.load(ksfile, new KMSClient(baseUrl, clientId, clientSecret), keyId);

    doDecrypt();

  }

  private void doDecrypt() throws Exception {
    JWEObject jweObject = new JWEObject.Builder(store).build();
    // Compact serialisation is the dot-separated form of a JWE: header, encrypted key, IV,
    // ciphertext and tag.
    jweObject.setCompactSerialization(ciphertext);

    // Decryption happens when the plaintext is requested, so a wrong key or damaged token fails
    // here, after the serialisation was accepted.
    System.out.println(jweObject.getPlaintextString());
  }

}
