/*
 * Command-line tool that decrypts a file locally with keys from a JCEKS keystore file, with no KMS
 * call. main has JCommander fill the annotated fields and either prints usage for -help or calls
 * run. run loads the keystore and then gives it, the same passphrase and the input and output
 * files to the CryptoUtil decrypt helper.
 */
package com.galvonex.kms.cli;

import com.galvonex.com.beust.jcommander.JCommander;
import com.galvonex.com.beust.jcommander.Parameter;
import com.galvonex.com.beust.jcommander.converters.FileConverter;
import com.galvonex.kms.client.util.CryptoUtil;

import java.io.File;
import java.security.KeyStore;

public class DECRYPT {
    @Parameter(names = "-keystore", description = "the input file from which the keystore is loaded", converter = FileConverter.class, required = true)
    private File ksfile;

    @Parameter(names = "-storepass", description = "connection password", password = true, required = true)
    private String storePass;

    /**
     * Set only by run from storePass. The same array both unlocks the keystore and is passed to
     * decrypt, so it must be set before doDecrypt.
     */
    private char[] cstorePass;

    @Parameter(names = "-from", description = "the file to decrypt", converter = FileConverter.class, required = true)
    private File from;

    @Parameter(names = "-to", description = "output file", converter = FileConverter.class, required = true)
    private File to;

    @Parameter(names = "-help", help=true)
    private boolean help;

    private KeyStore store;

    public static void main(String[] args) throws Exception {

        DECRYPT main = new DECRYPT();      
        JCommander jCommander = new JCommander(main, args);
        jCommander.setProgramName("DECRYPT");
        
        // help=true lifts the required checks, so returning here keeps run away from fields that
        // may be null.
        if ( main.help ) {
            jCommander.usage();
            return;
        }

        main.run();
    }
    
    public void run() throws Exception {
        
        cstorePass = storePass.toCharArray();
        // Overwrites the field so that it no longer refers to the entered passphrase; from here on
        // only the char array carries it.
        storePass = "";
        store = CryptoUtil.loadKeyStoreFromFile(ksfile, cstorePass, "JCEKS");
        doDecrypt();
    }
    
    private void doDecrypt() throws Exception {
        CryptoUtil.decrypt(store, cstorePass, from, to);
    }
}
