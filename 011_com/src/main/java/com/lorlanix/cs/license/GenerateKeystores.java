/*
 * Reads a JKS keystore from disk, re-serializes it to bytes and prints Java source for a class
 * that holds those bytes, the two passwords and the alias in a static map under the key "tls".
 * main parses the options with commons-cli and stops through usage if any of the four required
 * options is missing. It then turns the keystore into bytes, wraps them with the passwords and
 * alias in a KeystoreProperties, and hands that to writeTheOutput. The source goes to standard
 * output as UTF-8 unless an output file is named.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.util.LorlanixLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

// Sample java command line to execute this class
// nohup java -cp .:/opt/lorlanix/lib/jars/com.lorlanix.license.jar:/opt/lorlanix/lib/jars/com.lorlanix.cs.jar:/opt/lorlanix/lib/jars/apache-log4j.jar:/opt/lorlanix/lib/jars/* com.lorlanix.cs.license.GenerateKeystores -keystore somerkeystore.jks -alias tlsalias -keypass pass -storepass store -output=keystore.txt
class GenerateKeystores {

    /**
     * The same type is used both to load the file and to store it again, so the input must be a
     * JKS keystore; any other format fails the load and surfaces as a TLSException.
     */
    private static final String KEYSTORE_TYPE = "JKS";

    /**
     * Filled once by the static block and shared by the parser and the help text, so a new option
     * must be added there to be accepted and listed.
     */
    private static Options mOptions = new Options();

    private static String OPT_KEYSTORE  = "keystore";   // keystore path
    private static String OPT_STOREPASS = "storepass";  // keystore password
    private static String OPT_KEYPASS   = "keypass";    // alias key password
    private static String OPT_ALIAS     = "alias";      // keystore alias stored as bytes
    private static String OPT_OUTPUT    = "output";     // output file to store result in

    static {
        // Each option takes a value (second argument true), but none is marked required here; main
        // checks that each one is present.
        mOptions.addOption(OPT_KEYSTORE, true, "path to keystore");
        mOptions.addOption(OPT_STOREPASS, true, "keystore password");
        mOptions.addOption(OPT_KEYPASS, true, "alias key password");
        mOptions.addOption(OPT_ALIAS, true, "keystore alias used to sign the data");
        mOptions.addOption(OPT_OUTPUT, true, "output file to store result in");
    }

    /**
     * Always ends the JVM, with status 0 when errmsg is null (plain help) and 1 otherwise, so
     * callers never continue past a call to it.
     */
    private static void usage(String errmsg) {
        if (errmsg != null) {
            System.err.println("error: "+errmsg);
        }
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("GenerateCerts options", mOptions);

        System.exit((errmsg == null)? 0 : 1);
    }

    /**
     * On a parse error usage exits the process, so a null CommandLine never reaches main.
     */
    private static CommandLine parseArgs(String args[]) {
        CommandLineParser parser = new GnuParser();

        CommandLine cl = null;
        try {
            cl = parser.parse(mOptions, args);
        } catch(ParseException pe) {
            usage(pe.getMessage());
        }

        return cl;
    }
    public static void main(String[] args) throws Exception {
        CommandLine cl = parseArgs(args);

        // Checked in this order, so only the first missing option is reported before exit.
        if (!cl.hasOption(OPT_KEYSTORE))  usage("keystore path not specified");
        if (!cl.hasOption(OPT_STOREPASS)) usage("keystore password not specified");
        if (!cl.hasOption(OPT_KEYPASS))   usage("key password for the alias is not specified");
        if (!cl.hasOption(OPT_ALIAS))     usage("keystore alias name to be stored as bytes not specified");

        String keystore    = cl.getOptionValue(OPT_KEYSTORE);  // keystore path
        String storepass   = cl.getOptionValue(OPT_STOREPASS); // keystore password
        String keypass     = cl.getOptionValue(OPT_KEYPASS);   // alias key password
        String alias       = cl.getOptionValue(OPT_ALIAS);     // keystore alias stored as bytes
        // A null value selects standard output in writeTheOutput.
        String outputFile  = null;                             // output file to store result in
        if (cl.hasOption(OPT_OUTPUT)) {
            outputFile = cl.getOptionValue(OPT_OUTPUT);
        }

        byte[] keystoreByteArray = convertToBytesArray(keystore, storepass);

        KeystoreProperties keystoreProperties = new KeystoreProperties(keystoreByteArray, storepass, keypass, alias);
        writeTheOutput(keystoreProperties, outputFile);
    }

    /**
     * The bytes come from KeyStore.store rather than from the raw file, so they are the keystore
     * as re-serialized with the same store password. Any failure (missing file, wrong password,
     * wrong format) is logged and rethrown as TLSException, which propagates out of main.
     */
    private static byte[] convertToBytesArray(String keystoreFilePath, String storePass) throws TLSException {
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(Files.newInputStream(Paths.get(keystoreFilePath)));
            ks.load(bufferedInputStream, storePass.toCharArray());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, storePass.toCharArray());
            byte[] bytes = out.toByteArray();
            return bytes;
        } catch(Exception ex) {
            String errorMsg = "not able to convert to byte array";
            LorlanixLog.extensions.error(errorMsg, ex);
            throw new TLSException(errorMsg, ex);
        }
    }

    /**
     * Opens a UTF-8 writer on standard output first and replaces it with a FileWriter when
     * outputFile is set. Failure to open either prints the stack trace and exits with status 1, so
     * output is non-null below.
     */
    private static void writeTheOutput(KeystoreProperties keystoreProps, String outputFile) {
        PrintWriter output = null;
        try {
            output = new PrintWriter(new OutputStreamWriter(System.out, "utf8"));
            if (null != outputFile) {
                output = new PrintWriter(new FileWriter(outputFile));
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        output.println("/*");
        output.println(" * ***** BEGIN LICENSE BLOCK *****");
        output.println(" * Lorlanix Collaboration Suite, Network Edition.");
        output.println(" * Copyright (C) 2023 Example Vendor Ltd.  All Rights Reserved");
        output.println(" * ***** END LICENSE BLOCK *****");
        output.println(" */");

        output.println("/* WARNING: This code was generated.  Do not modify. */");
        output.println("package com.lorlanix.cs.license;");
        output.println();
        output.println("import java.util.HashMap;");
        output.println();
        // The generated class stores the keystore under the fixed key "tls".
        output.println("class ToolsKeystores {");
        output.println();
        output.println("    static HashMap<String, KeystoreProperties> keystoresProps = new HashMap<String, KeystoreProperties>();");
        output.println();
        output.println("    static {");
        output.println("        keystoresProps.put(\"tls\",");
        output.println("                new KeystoreProperties(");
        output.println("                        new byte[] {");
        output.print("                                ");
        // Each byte is printed as a signed decimal followed by a comma, all on one line, so a byte
        // of -2 becomes "-2,". Java accepts the trailing comma in an array initializer, and the
        // closing brace printed next lands on the same line.
        for (int i = 0; i < keystoreProps.getKeystore().length; i++) {
            output.print(keystoreProps.getKeystore()[i] + ",");
        }
        output.println("                        },");
        // The passwords and alias are written verbatim between double quotes.
        output.println("                        \"" + keystoreProps.getStorepass() + "\",");
        output.println("                        \"" + keystoreProps.getKeypass() + "\",");
        output.println("                        \"" + keystoreProps.getAlias() + "\")");
        output.println("                );");
        output.println("    }");
        output.println();
        output.println("}");

        // Closing flushes the buffered writer; without it the generated text may never reach the
        // file or console.
        output.close();
    }
}
