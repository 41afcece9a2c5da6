/*
 * Command-line tool that asks the KMS to switch its HSM operation mode. main has JCommander fill
 * the annotated fields from the arguments and either prints usage for -help or calls run. run
 * authenticates a client and sends the mode.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

public class CHANGEHSMOPERATIONMODE {
    @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
    private String baseUrl;

    @Parameter(names = "-clientId", description = "credentials for KMS", required = true)
    private String clientId;

    @Parameter(names = "-clientSecret", description = "connection password", password = true, required = true)
    private String clientSecret;

    @Parameter(names = "-mode", description = "operation mode", required = true)
    private String mode;

    @Parameter(names = "-help", help=true)
    private boolean help;

    private KMSClient client;

    public static void main(String[] args) throws Exception {

        CHANGEHSMOPERATIONMODE main = new CHANGEHSMOPERATIONMODE();      
        JCommander jCommander = new JCommander(main, args);
        jCommander.setProgramName("CHANGEHSMOPERATIONMODE");
        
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
        // The mode goes to the client as typed; no check of allowed values happens in this class.
        client.changeHsmOperationMode(mode);
    }
    
}
