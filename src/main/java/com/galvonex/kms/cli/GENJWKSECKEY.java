/*
 * Creates an AES secret key, adds it as an octet-sequence JWK under -alias to a JWK set file, and
 * saves the set only after the user answers Y. run opens the set through the KMS client and -keyId
 * when the file exists, or starts a new set from -alg and -enc when it does not. doGenSecretKey
 * then gets the key in one of two ways: it rebuilds it from two hex components, or it makes a
 * random 256-bit key and splits it into two components. It prints the components and a check value
 * and adds the JWK to the in-memory set, which store writes back with the same client and key id.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.jose.JWKSet;
import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import com.galvonex.org.bouncycastle.util.encoders.Hex;
import com.galvonex.org.jose4j.jwk.JsonWebKey;
import com.galvonex.org.jose4j.jwk.OctetSequenceJsonWebKey;

import java.io.File;
import java.security.SecureRandom;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class GENJWKSECKEY {

  @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
  private String baseUrl;
  @Parameter(names = "-clientId", description = "credentials for KMS", required = true)
  private String clientId;
  @Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
  private String clientSecret;

  @Parameter(names = "-keyId", description = "the identifier for the key encryption key", required = true)
  private String keyId;

  @Parameter(names = "-alias", description = "save the key under this alias", required = true)
  private String alias;

  @Parameter(names = "-keystore", description = "the input file from which the JWKS is loaded", converter = FileConverter.class, required = true)
  private File ksfile;

  @Parameter(names = "-alg", description = "the key management algorithm used to encrypt the value of the CEK")
  private String alg;
  @Parameter(names = "-enc", description = "the content encryption algorithm to use")
  private String enc;

  @Parameter(names = "-component1", description = "key component 1")
  private String component1;
  @Parameter(names = "-component2", description = "key component 2")
  private String component2;

  @Parameter(names = "-help", help = true)
  private boolean help;

  private KMSClient client;

  private JWKSet   store;

  public static void main(String[] args) throws Exception {
    GENJWKSECKEY main = new GENJWKSECKEY();
    JCommander jCommander = new JCommander(main, args);
    jCommander.setProgramName("GENJWKSECKEY");
    if (main.help) {
      jCommander.usage();
      return;
    }

    main.run();
  }


  public void run() throws Exception {

    client = new KMSClient(baseUrl, clientId, clientSecret);

    // -alg and -enc are only read when the file does not exist yet; an existing set keeps its own
    // settings.
    store = ksfile.exists() ? JWKSet.load(ksfile, client, keyId) : JWKSet.newInstance(alg, enc);

    doGenSecretKey();

    Scanner scanner = new Scanner(System.in);

    System.out.print("Save (Y/N)?");

    // next() reads one whitespace-delimited token, so "y" or "Y" saves, while anything else, "yes"
    // included, leaves the file unchanged.
    if ("Y".equalsIgnoreCase(scanner.next())) {

      try {
        store.store(ksfile, client, keyId);

        System.out.print("Key Generated");
      } finally {
        scanner.close();
      }
    } else {
      System.out.print("Canceled Operation");
    }

  }

  private void doGenSecretKey() throws Exception {

    // The alias check runs before any key material is made, so a clash prints no components and
    // changes nothing.
    if (store.findJsonWebKey(alias, null, null, null) != null) throw new Exception("Secret Key not generated, alias <" + alias + "> already exists");

    SecretKey secKey = null;

    // Both components are needed. With only one given, this branch is skipped, a random key is
    // made, and the given component is overwritten.
    if (component1 != null && component2 != null) {
      // The key length follows the decoded hex: two 64-character components give a 32-byte key. A
      // length AES rejects makes cipher.init below throw.
      byte[] key = ByteUtils.xor(Hex.decode(component1), Hex.decode(component2));

      secKey = new SecretKeySpec(key, "AES");
    } else {
      KeyGenerator keygen = KeyGenerator.getInstance("AES");
      keygen.init(256);
      secKey = keygen.generateKey();

      SecureRandom random = new SecureRandom();

      // split the new key into two components whose XOR is the key
      byte bcomponent1[] = new byte[32];
      random.nextBytes(bcomponent1);

      byte bcomponent2[] = ByteUtils.xor(secKey.getEncoded(), bcomponent1);

      component1 = Hex.toHexString(bcomponent1);
      component2 = Hex.toHexString(bcomponent2);
    }

    System.out.println("alias = " + alias);
    System.out.println("component1 = " + component1);
    System.out.println("component2 = " + component2);

    // PKCS5 padding adds a second block to the 16-byte input, but the substring reads only from
    // the first block.
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, secKey);

    // key check value: first 3 bytes of an encrypted zero block
    System.out.println("KCV = " + Hex.toHexString(cipher.doFinal(new byte[16])).substring(0, 6));

    JsonWebKey jwk = new OctetSequenceJsonWebKey(secKey);
    // The key id is the alias, which is what the duplicate check above searches for on later runs.
    jwk.setKeyId(alias);

    store.addJsonWebKey(jwk);
  }

}
