/*
 * Creates an AES secret key and stores it under -alias in a JCEKS keystore file, saving only after
 * the user answers Y. run loads the store with -storepass. doGenSecretKey then gets the key in one
 * of two ways: it rebuilds it from two hex components, or it makes a random 256-bit key and splits
 * it into two printed components. It prints a check value and adds the entry to the in-memory
 * store, which run writes back over the same file.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.util.CryptoUtil;
import com.galvonex.org.bouncycastle.pqc.math.linearalgebra.ByteUtils;
import com.galvonex.org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class GENSECKEY {

  @Parameter(names = "-alias", description = "save the key under this alias", required = true)
  private String alias;

  @Parameter(names = "-keystore", description = "the input file from which the keystore is loaded", converter = FileConverter.class, required = true)
  private File   ksfile;

  @Parameter(names = "-storepass", description = "connection password", password = true, required = true)
  private String storePass;
  private char[] cstorePass;

  @Parameter(names = "-component1", description = "key component 1")
  private String component1;
  @Parameter(names = "-component2", description = "key component 2")
  private String component2;

  @Parameter(names = "-help", help = true)
  private boolean help;

  private KeyStore   store;

  public static void main(String[] args) throws Exception {
    GENSECKEY main = new GENSECKEY();
    JCommander jCommander = new JCommander(main, args);
    jCommander.setProgramName("GENSECKEY");
    if (main.help) {
      jCommander.usage();
      return;
    }

    main.run();
  }


  public void run() throws Exception {

    cstorePass = storePass.toCharArray();

    storePass = "";

    // JCEKS is used because the plain JKS type cannot hold secret key entries.
    store = CryptoUtil.loadKeyStoreFromFile(ksfile, cstorePass, "JCEKS");

    doGenSecretKey();

    Scanner scanner = new Scanner(System.in);

    System.out.print("Save (Y/N)?");

    // Only a "y" or "Y" token saves; any other answer leaves the file as it was loaded.
    if ("Y".equalsIgnoreCase(scanner.next())) {

      FileOutputStream fout = null;
      try {

        // Serialising into a buffer first means an error from store() is thrown before the file is
        // opened for overwriting.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        store.store(bout, cstorePass);

        fout = new FileOutputStream(ksfile.getAbsolutePath());

        fout.write(bout.toByteArray());

        System.out.print("Key Generated");
      } finally {
        if (fout != null)
          fout.close();
        scanner.close();
      }
    } else {
      System.out.print("Canceled Operation");
    }

  }

  private void doGenSecretKey() throws Exception {

    // The alias check runs before any key material is made, so a clash prints no components and
    // adds nothing.
    if (store.containsAlias(this.alias)) throw new Exception("Secret Key not generated, alias <" + alias + "> already exists");

    SecretKey secKey = null;

    // Both components must be given to rebuild a key. With only one, a random key is made instead
    // and the given component is replaced.
    if (component1 != null && component2 != null) {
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

    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, secKey);

    // key check value: first 3 bytes of an encrypted zero block
    System.out.println("KCV = " + Hex.toHexString(cipher.doFinal(new byte[16])).substring(0, 6));

    // The entry is protected with the store password, so the same -storepass later opens both the
    // store and this key.
    store.setEntry(alias, new KeyStore.SecretKeyEntry(secKey), new KeyStore.PasswordProtection(cstorePass));
  }

}
