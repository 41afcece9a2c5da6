/*
 * Command-line tool that loads a JCEKS keystore from the -keystore file and passes it, with its
 * password, to CryptoUtil.encrypt to turn the -from file into the -to file. main fills the fields
 * from the flags with JCommander, prints usage when -help is set, and otherwise calls run. run
 * must set cstorePass and store before doEncrypt, which reads both.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.util.CryptoUtil;

import java.io.File;
import java.security.KeyStore;

public class ENCRYPT {

  @Parameter(names = "-keystore", description = "the file from which the keystore is loaded", converter = FileConverter.class, required = true)
  private File   ksfile;
  @Parameter(names = "-storepass", description = "connection password", password = true, required = true)
  private String storePass;
  private char[] cstorePass;

  @Parameter(names = "-from", description = "the file to encrypt", converter = FileConverter.class, required = true)
  private File from;
  @Parameter(names = "-to", description = "output file", converter = FileConverter.class, required = true)
  private File to;

  @Parameter(names = "-help", help = true)
  private boolean help;

  private KeyStore store;

  public static void main(String[] args) throws Exception {
    ENCRYPT main = new ENCRYPT();
    JCommander jCommander = new JCommander(main, args);
    jCommander.setProgramName("ENCRYPT");
    if (main.help) {
      jCommander.usage();
      return;
    }

    main.run();
  }


  public void run() throws Exception {

    // The password is copied into a char array because the KeyStore load and CryptoUtil calls
    // below take char[].
    cstorePass = storePass.toCharArray();

    storePass = "";

    // The JCEKS type must match the format the file was written in, or loading fails.
    store = CryptoUtil.loadKeyStoreFromFile(ksfile, cstorePass, "JCEKS");

    doEncrypt();

  }

  private void doEncrypt() throws Exception {
    CryptoUtil.encrypt(store, cstorePass, from, to);
  }
  
}
