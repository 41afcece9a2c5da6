/*
 * Prints what the KMS returns for the key named by -keyId. main parses the flags with JCommander
 * and shows usage for -help. Otherwise run builds a KMSClient from the connection flags, makes one
 * request, and prints the result.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.google.gson.internal.LinkedTreeMap;
import com.galvonex.kms.client.rest.KMSClient;

public class GETKEY {

  @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
  private String baseUrl;
  @Parameter(names = "-clientId", description = "credentials for KMS", required = true)
  private String clientId;
  @Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
  private String clientSecret;

  @Parameter(names = "-keyId", description = "the identifier for the key", required = true)
  private String keyId;

  @Parameter(names = "-help", help = true)
  private boolean help;

  private KMSClient client;

  public static void main(String[] args) throws Exception {
    GETKEY main = new GETKEY();
    JCommander jCommander = new JCommander(main, args);
    jCommander.setProgramName("GETKEY");
    if (main.help) {
      jCommander.usage();
      return;
    }

    main.run();
  }


  public void run() throws Exception {
    client = new KMSClient(baseUrl, clientId, clientSecret);

    // The reply is a single map, printed through its toString as key=value pairs in braces.
    LinkedTreeMap response = client.getKey(keyId);

    System.out.println(response);
  }


}
