/*
 * Command-line tool that signs a batch of files with one key held in the KMS. main has JCommander
 * fill the annotated fields from the arguments, prints usage and stops when -help is given, and
 * otherwise calls run, which opens one KMSClient and reuses it for every file.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.rest.KMSClient;
import com.galvonex.kms.client.util.CryptoUtil;

import java.io.File;
import java.util.List;

public class BATCHSIGN {
    @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
    private String baseUrl;

    @Parameter(names = "-clientId", description = "credentials for KMS", required = true)
    private String clientId;

    @Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
    private String clientSecret;

    @Parameter(names = "-keyId", description = "handle to the private key to sign with", required = true)
    private String keyId;

    /**
     * Repeating the flag adds entries, and FileConverter turns each argument into a File.
     */
    @Parameter(names = "-files", description = "the files to hash and sign", converter = FileConverter.class, required = true)
    private List<File> files;

    @Parameter(names = "-help", help=true)
    private boolean help;

    private KMSClient client;

    public static void main(String[] args) throws Exception {

        BATCHSIGN main = new BATCHSIGN();      
        JCommander jCommander = new JCommander(main, args);
        jCommander.setProgramName("BATCHSIGN");
        
        // help=true lifts the required checks, so the other fields may still be null here;
        // returning keeps run from using them.
        if ( main.help ) {
            jCommander.usage();
            return;
        }

        main.run();
    }
    
    public void run() throws Exception {
        client = new KMSClient(baseUrl, clientId, clientSecret);
        
        // Files are signed in argument order, and each is named by its bare file name without the
        // directory. An exception on one file leaves run, so later files are not signed; for
        // example, with -files a -files b, a failure on a skips b.
        for (int i=0, size=files.size(); i<size; i++) {
            File tbs = files.get(i);
            CryptoUtil.sign(client, keyId, tbs.getName(), tbs);
        }
    }
    
}
