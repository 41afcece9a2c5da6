/*
 * Command-line tool that produces a certificate signing request for a certificate known to the KMS
 * and writes it to a local file. main has JCommander fill the annotated fields from the arguments
 * and either prints usage for -help or calls run. run authenticates a KMSClient and passes it, the
 * certificate identifier and the output file to the CryptoUtil helper, which does the work.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.kms.client.util.CryptoUtil;

import java.io.File;

public class CERTREQ {
    @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
    private String baseUrl;

    @Parameter(names = "-clientId", description = "credentials for KMS", required = true)
    private String clientId;

    @Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
    private String clientSecret;

    @Parameter(names = "-certificateId", description = "the identifier for the certificate", required = true)
    private String certificateId;

    /**
     * FileConverter turns the argument into a File; it need not exist yet.
     */
    @Parameter(names = "-file", description = "output file", converter = FileConverter.class, required = true)
    private File outFile;

    @Parameter(names = "-help", help=true)
    private boolean help;

    private KMSClient client;

    public static void main(String[] args) throws Exception {

        CERTREQ main = new CERTREQ();      
        JCommander jCommander = new JCommander(main, args);
        jCommander.setProgramName("CERTREQ");
        
        // help=true lifts the required checks, so the other fields may be null; returning keeps
        // run from using them.
        if ( main.help ) {
            jCommander.usage();
            return;
        }

        main.run();
    }
    
    public void run() throws Exception {
        client = new KMSClient(baseUrl, clientId, clientSecret);
        CryptoUtil.generateCertificateSigningRequest(client, certificateId, outFile);
    }
    
}
