/*
 * Command-line tool that changes a user's KMS password. main has JCommander fill the annotated
 * fields from the arguments and either prints usage for -help or calls run. run checks the
 * confirmation, logs in with the old password and asks the KMS to set the new one.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.kms.client.rest.KMSClient;

public class CHANGEPASSWORD {
    @Parameter(names = "-baseUrl", description = "base URL of the KMS", required = true)
    private String baseUrl;

    @Parameter(names = "-userId", description = "credentials for KMS", required = true)
    private String userId;

    @Parameter(names = "-oldPassword", description = "old password", password = true, required = true)
    private String oldPassword;

    @Parameter(names = "-newPassword", description = "new password", password = true, required = true)
    private String newPassword;

    @Parameter(names = "-confirmPassword", description = "confirm password", password = true, required = true)
    private String confirmPassword;

    @Parameter(names = "-help", help=true)
    private boolean help;

    private KMSClient client;

    public static void main(String[] args) throws Exception {

        CHANGEPASSWORD main = new CHANGEPASSWORD();      
        JCommander jCommander = new JCommander(main, args);
        jCommander.setProgramName("CHANGEPASSWORD");
        
        // help=true lifts the required checks, so returning here keeps run away from fields that
        // may be null.
        if ( main.help ) {
            jCommander.usage();
            return;
        }

        main.run();
    }
    
    public void run() throws Exception {
        // The check comes before any client is built, so a mismatch such as new "a1" against
        // confirm "a2" ends with IllegalArgumentException and no request.
        if ( !newPassword.equals(confirmPassword) ) 
            throw new IllegalArgumentException("confirm password not match");
            
        // The same userId is both the login and the account whose password changes.
        client = new KMSClient(baseUrl, userId, oldPassword);
        client.changePassword(userId, newPassword);
    }
    
}
