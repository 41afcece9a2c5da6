/*
 * Prints what the KMS returns for one certificate identifier. main parses the flags with
 * JCommander and shows usage for -help. Otherwise run builds a KMSClient from the connection
 * flags, asks for the certificate by -certificateId, and prints the result.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.google.gson.internal.LinkedTreeMap;
import com.galvonex.kms.client.rest.KMSClient;

import java.util.List;

public class GETCERT {

  @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
  private String baseUrl;
  @Parameter(names = "-clientId", description = "credentials for KMS", required = true)
  private String clientId;
  @Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
  private String clientSecret;

  @Parameter(names = "-certificateId", description = "the identifier for the certificate", required = true)
  private String certificateId;

  @Parameter(names = "-help", help = true)
  private boolean help;

  private KMSClient client;

  public static void main(String[] args) throws Exception {
    GETCERT main = new GETCERT();
    JCommander jCommander = new JCommander(main, args);
    jCommander.setProgramName("GETCERT");
    if (main.help) {
      jCommander.usage();
      return;
    }

    main.run();
  }


  public void run() throws Exception {
    client = new KMSClient(baseUrl, clientId, clientSecret);

    // The result is a list of maps, so printing uses their toString forms: entries appear as
    // key=value pairs in braces inside a bracketed list.
    List<LinkedTreeMap> response = client.getCertificates(certificateId);

    System.out.println(response);
  }


}
