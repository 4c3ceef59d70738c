/*
 * Reads every certificate from a JKS keystore and writes Java source for a class Certs, whose
 * static HashMap maps each keystore alias to that certificate's encoded bytes as a byte array
 * literal. Command-line options are parsed with Apache Commons CLI. The keystore path and password
 * are required. Output goes to standard output in UTF-8 unless an output file is named.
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

class GenerateCerts {
    /**
     * Shared by parseArgs, which parses against it, and usage, which prints help for it.
     */
    private static Options mOptions = new Options();

    private static String OPT_KEYSTORE = "keystore";
    private static String OPT_STOREPASS = "storepass";
    private static String OPT_OUTPUT = "output";

    static {
        mOptions.addOption(OPT_KEYSTORE, true, "path to keystore");
        mOptions.addOption(OPT_STOREPASS, true, "keystore password");
        mOptions.addOption(OPT_OUTPUT, true, "output file to store result in");
    }

    /**
     * Never returns: it exits with status 0 when errmsg is null and 1 otherwise, so callers need
     * no code after a failed check.
     */
    private static void usage(String errmsg) {
        if (errmsg != null)
            System.err.println("error: " + errmsg);
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("GenerateCerts options", mOptions);
        System.exit(errmsg == null ? 0 : 1);
    }

    private static CommandLine parseArgs(String[] args) {
        CommandLineParser parser = new GnuParser();
        CommandLine cl = null;
        try {
            cl = parser.parse(mOptions, args);
        } catch (ParseException pe) {
            // usage exits here, so the null cl returned below is never reached by main.
            usage(pe.getMessage());
        }
        return cl;
    }

    public static void main(String[] args) throws Exception {
        CommandLine cl = parseArgs(args);
        if (!cl.hasOption(OPT_KEYSTORE))
            usage("keystore path not specified");
        String keystore = cl.getOptionValue(OPT_KEYSTORE);
        if (!cl.hasOption(OPT_STOREPASS))
            usage("keystore password not specified");
        char[] storepass = cl.getOptionValue(OPT_STOREPASS).toCharArray();
        PrintWriter output = null;
        try {
            // The standard output writer is built first and replaced only when the output option
            // is present; any failure opening the writers prints the stack trace and exits with
            // status 1.
            output = new PrintWriter(
                new OutputStreamWriter(System.out, "utf8"));
            if (cl.hasOption(OPT_OUTPUT))
                output = new PrintWriter(new FileWriter(cl.getOptionValue(OPT_OUTPUT)));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        // The keystore password is used both to open the store and for load's integrity check.
        ks.load(new BufferedInputStream(new FileInputStream(keystore)),
                storepass);

        output.println("/* WARNING: This code was generated.  Do not modify. */");
        output.println("package com.lorlanix.cs.license;");
        output.println();
        output.println("import java.util.HashMap;");
        output.println();
        output.println("class Certs {");
        output.println();
        output.println("    static HashMap<String,byte[]> certs = new HashMap<String,byte[]>();");
        output.println();
        output.println("    static {");
        Enumeration<String> e = ks.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            Certificate cert = ks.getCertificate(alias);
            byte[] encodedCert = cert.getEncoded();
            // Each alias becomes one put call in the generated static block, so the map holds one
            // entry per keystore alias.
            output.println("        certs.put(\"" + alias  + "\", new byte[] {");
            output.print("            ");
            for (int i = 0; i < encodedCert.length; i++) {
                // Java bytes are signed, so each value prints as a signed decimal: 0x30 prints 48
                // and 0x82 prints -126. The trailing comma after the last element is legal in an
                // array initializer.
                output.print(encodedCert[i] + ",");
            }
            output.println();
            output.println("            });");
        }
        output.println("    }");
        output.println();
        output.println("}");
        // Closing flushes the buffered writer; without it the generated source could be cut short.
        output.close();
    }
}
