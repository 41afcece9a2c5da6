/*
 * Command-line tool that asks the KMS to create a user. main has JCommander fill the annotated
 * fields from the arguments and either prints usage for -help or calls run. run authenticates as
 * clientId and sends the new userId.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

public class CREATEUSER {
    @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
    private String baseUrl;

    @Parameter(names = "-clientId", description = "credentials for KMS", required = true)
    private String clientId;

    @Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
    private String clientSecret;

    @Parameter(names = "-userId", description = "the identifier of the user to create", required = true)
    private String userId;

    @Parameter(names = "-help", help=true)
    private boolean help;

    private KMSClient client;

    public static void main(String[] args) throws Exception {

        CREATEUSER main = new CREATEUSER();      
        JCommander jCommander = new JCommander(main, args);
        jCommander.setProgramName("CREATEUSER");
        
        // help=true lifts the required checks, so returning here keeps run away from fields that
        // may be null.
        if ( main.help ) {
            jCommander.usage();
            return;
        }

        main.run();
    }
    
    public void run() throws Exception {
        client = new KMSClient(baseUrl, clientId, clientSecret);
        client.createUser(userId);
    }
    
}
