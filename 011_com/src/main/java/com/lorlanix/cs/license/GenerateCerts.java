/*
 * Command-line tool that loads a JKS keystore and writes Java source for a class holding a static
 * HashMap from each alias to that certificate's getEncoded() bytes. Options are parsed with
 * commons-cli. A missing keystore, password or class name prints usage and exits with status 1.
 * Output goes to standard output as UTF-8 unless the output option names a file.
 */
package com.lorlanix.cs.license;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class extracts public certificates from a key store, and outputs a Java
 * class which contains them in the form of a map of byte arrays.
 *
 */
class GenerateCerts {

    /**
     * The options are registered in the static block, so they are complete before parseArgs or
     * usage reads them.
     */
    private static Options mOptions = new Options();
    private static String OPT_KEYSTORE = "keystore";
    private static String OPT_STOREPASS = "storepass";
    private static String OPT_OUTPUT_CLASS_NAME = "outputClassname";
    private static String OPT_OUTPUT = "output";

    static {
        mOptions.addOption(OPT_KEYSTORE, true, "path to keystore");
        mOptions.addOption(OPT_STOREPASS, true, "keystore password");
        mOptions.addOption(OPT_OUTPUT_CLASS_NAME, true, "cert class name");
        mOptions.addOption(OPT_OUTPUT, true, "output file to store result in");
    }

    /**
     * Never returns, because it always ends the JVM: a null message means plain help and exit
     * status 0, and any message means exit status 1. That is why main can read option values right
     * after each hasOption check.
     */
    private static void usage(String errmsg) {
        if (errmsg != null) {
            System.err.println("error: " + errmsg);
        }
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("GenerateCerts options", mOptions);
        System.exit(errmsg == null ? 0 : 1);
    }

    /**
     * On a ParseException, usage exits, so a null CommandLine is never returned to main.
     */
    private static CommandLine parseArgs(String args[]) {
        CommandLineParser parser = new GnuParser();
        CommandLine cl = null;
        try {
            cl = parser.parse(mOptions, args);
        } catch (ParseException pe) {
            usage(pe.getMessage());
        }
        return cl;
    }

    public static void main(String[] args) throws Exception {
        CommandLine cl = parseArgs(args);

        if (!cl.hasOption(OPT_KEYSTORE)) {
            usage("keystore path not specified");
        }
        String keystore = cl.getOptionValue(OPT_KEYSTORE);

        if (!cl.hasOption(OPT_STOREPASS)) {
            usage("keystore password not specified");
        }
        // KeyStore.load takes the password as a char array.
        char[] storepass = cl.getOptionValue(OPT_STOREPASS).toCharArray();

        if (!cl.hasOption(OPT_OUTPUT_CLASS_NAME)) {
            usage("cert class name not specified");
        }
        String className = cl.getOptionValue(OPT_OUTPUT_CLASS_NAME);

        PrintWriter output = null;
        try {
            // The stdout writer is created first and replaced when a file is given. FileWriter
            // uses the platform default charset, not the UTF-8 used for stdout.
            output = new PrintWriter(new OutputStreamWriter(System.out,"utf8"));
            if (cl.hasOption(OPT_OUTPUT)) {
                output = new PrintWriter(
                    new FileWriter(cl.getOptionValue(OPT_OUTPUT)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        // Any load failure, such as a missing file or a wrong password, propagates out of main,
        // since main declares throws Exception.
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new BufferedInputStream(new FileInputStream(keystore)), storepass);

        output.println("/*");
        output.println(" * ***** BEGIN LICENSE BLOCK *****");
        output.println(" * Lorlanix Collaboration Suite, Network Edition.");
        output.println(" * Copyright (C) 2023 Example Vendor, Inc.  All Rights Reserved");
        output.println(" * ***** END LICENSE BLOCK *****");
        output.println(" */");
        output.println("/* WARNING: This code was generated.  Do not modify. */");
        output.println("package com.lorlanix.cs.license;");
        output.println();
        output.println("import java.util.HashMap;");
        output.println();
        output.println("class " + className + " {");
        output.println();
        output.println("    static HashMap<String,byte[]> certs = new HashMap<String,byte[]>();");
        output.println();
        output.println("    static {");

        // Every alias in the keystore becomes one map entry, in whatever order the keystore
        // enumerates them.
        Enumeration<String> e = ks.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            Certificate cert = ks.getCertificate(alias);
            byte[] encodedCert = cert.getEncoded();
            output.println("        certs.put(\"" + alias + "\", new byte[] {");
            output.print("            ");
            // Each byte is printed as a signed decimal followed by a comma, so an unsigned 200
            // appears as -56. The final trailing comma is legal inside a Java array initializer.
            for (int i = 0; i < encodedCert.length; i++) {
                output.print(encodedCert[i] + ",");
            }
            output.println();
            output.println("            });");
        }

        output.println("    }");
        output.println();
        output.println("}");

        // Closing flushes the buffered PrintWriter; without it, the generated source could be cut
        // off.
        output.close();
    }
}
