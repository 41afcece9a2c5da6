/*
 * Command-line tool that grants another client permission to run chosen operations on one KMS key.
 * main has JCommander fill the annotated fields from the arguments and either prints usage for
 * -help or calls run. run authenticates as clientId and sends the key, the grantee and the
 * operation list in one call.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

import java.util.List;

public class CREATEGRANT {
    @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
    private String baseUrl;

    @Parameter(names = "-clientId", description = "credentials for KMS", required = true)
    private String clientId;

    @Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
    private String clientSecret;

    @Parameter(names = "-keyId", description = "the unique identifier for the key that the grant applies to", required = true)
    private String keyId;
    
    @Parameter(names = "-granteeClientId", description = "the principal that is given permission to perform the scopes that the grant permits", required = true)
    private String granteeClientId;

    /**
     * Repeating -operations adds one entry per occurrence, so the list always has at least one
     * entry when parsing succeeds.
     */
    @Parameter(names = "-operations", description = "a list of operations that the grant permits", required = true)
    private List<String> operations;

    @Parameter(names = "-help", help=true)
    private boolean help;

    private KMSClient client;

    public static void main(String[] args) throws Exception {

        CREATEGRANT main = new CREATEGRANT();      
        JCommander jCommander = new JCommander(main, args);
        jCommander.setProgramName("CREATEGRANT");
        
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
        client.createGrant(keyId, granteeClientId, operations);
    }
    
}
