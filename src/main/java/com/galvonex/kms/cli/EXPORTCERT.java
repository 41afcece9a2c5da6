/*
 * Fetches the certificates listed by the KMS and writes them as trusted-certificate entries into a
 * new JKS keystore file protected by -storepass. run builds a KMSClient from the connection flags
 * and reads a list of maps. It parses each map's "cer" string as an X.509 certificate and stores
 * it under the map's "sn" value. It then serialises the whole keystore in memory before writing it
 * to the -file path, replacing any existing file.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.com.google.gson.internal.LinkedTreeMap;
import com.galvonex.kms.client.rest.KMSClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;

public class EXPORTCERT {
  @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
  private String baseUrl;
  @Parameter(names = "-clientId", description = "credentials for KMS", required = true)
  private String clientId;
  @Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
  private String clientSecret;

  @Parameter(names = "-file", description = "output file", converter = FileConverter.class, required = true)
  private File   ksfile;

  @Parameter(names = "-storepass", description = "store password", password = true, required = true)
  private String storePass;
  private char[] cstorePass;

  @Parameter(names = "-help", help = true)
  private boolean help;

  private KMSClient client;

  public static void main(String[] args) throws Exception {
    EXPORTCERT main = new EXPORTCERT();
    JCommander jCommander = new JCommander(main, args);
    jCommander.setProgramName("EXPORTCERT");
    if (main.help) {
      jCommander.usage();
      return;
    }

    main.run();
  }


  public void run() throws Exception {
    cstorePass = storePass.toCharArray();

    storePass = "";

    client = new KMSClient(baseUrl, clientId, clientSecret);

    List<LinkedTreeMap> response = client.listCertificates();

    KeyStore store = KeyStore.getInstance("JKS");
    // Loading from a null stream creates an empty keystore, and this must happen first:
    // setCertificateEntry on an unloaded KeyStore throws KeyStoreException.
    store.load(null, cstorePass);

    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    int size = response.size();
    for (int i = 0 ; i < size ; i++) {
      LinkedTreeMap map = response.get(i);
      // The "cer" text is turned into UTF-8 bytes for the factory. Maps that share an "sn" value
      // overwrite each other, so three certificates with two distinct values leave two entries.
      store.setCertificateEntry((String) map.get("sn"), cf.generateCertificate(new ByteArrayInputStream(((String) map.get("cer")).getBytes("UTF-8"))));
    }

    FileOutputStream fout = null;
    try {

      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // Serialising into a buffer first means an error from store() is thrown before the output
      // file is opened.
      store.store(bout, cstorePass);

      fout = new FileOutputStream(ksfile.getAbsolutePath());

      fout.write(bout.toByteArray());

      System.out.print("File Generated");
    } finally {
      if (fout != null)
        fout.close();
    }
  }

}
