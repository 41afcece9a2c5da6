/*
 * Produces PKCS#7 signed data over either the -content string or the -input file, with the
 * signature made through the KMS key named by -keyId. run configures a PKCS7SignedDataGenerator
 * and registers the KMS-backed signer before any generate call. -content takes precedence: it is
 * signed in memory and the result is printed. Without it, the input file is signed into the output
 * file.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.cms.PKCS7SignedDataGenerator;
import com.galvonex.kms.client.rest.KMSClient;

import java.io.File;

public class IMPLICITP7SIGN {
  @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
  private String baseUrl;
  @Parameter(names = "-clientId", description = "credentials for KMS", required = true)
  private String clientId;
  @Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
  private String clientSecret;

  @Parameter(names = "-keyId", description = "handle to the private key to sign with", required = true)
  private String keyId;

  @Parameter(names = "-content", description = "the content to be signed")
  private String content;

  @Parameter(names = "-input", description = "the file to be signed", converter = FileConverter.class)
  private File input;
  @Parameter(names = "-output", description = "output file", converter = FileConverter.class)
  private File output;

  @Parameter(names = "-help", help = true)
  private boolean help;

  private KMSClient client;

  public static void main(String[] args) throws Exception {
    IMPLICITP7SIGN main = new IMPLICITP7SIGN();
    JCommander jCommander = new JCommander(main, args);
    jCommander.setProgramName("IMPLICITP7SIGN");
    if (main.help) {
      jCommander.usage();
      return;
    }

    main.run();
  }


  public void run() throws Exception {
    client = new KMSClient(baseUrl, clientId, clientSecret);

    PKCS7SignedDataGenerator gen = new PKCS7SignedDataGenerator();

    // Generator settings and the signer must be in place before generate is called, which is why
    // they come first.
    gen.withHeaderAndFooterLines(false);

    gen.addPKCS11SignerInfoGenerator(client, keyId);

    // Neither -input nor -output is a required flag, so this branch depends on the caller passing
    // both whenever -content is absent.
    if (content == null) {
      gen.generate(input, output, true, false);
    } else {
      // The content is signed as its UTF-8 bytes, and the returned bytes are decoded as UTF-8 so
      // they can be printed as text.
      System.out.println(new String(gen.generate(content.getBytes("UTF-8"), true, false), "UTF-8"));
    }
  }

}
