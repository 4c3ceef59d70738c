/*
 * Command-line tool that signs a license XML file with a key from a keystore and writes the signed
 * XML to UTF-8 standard output, or to a file when the output option is given. Arguments are parsed
 * with commons-cli against the shared option table, and each missing required option ends the run
 * through usage. It then opens the writer, checks that there is exactly one license path, and
 * loads, signs and serialises the license in that order.
 */
package com.lorlanix.cs.license;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Sign a Lorlanix Network license
 *
 */

class SignLicense {
    /**
     * Filled by the static block before main runs; parsing and the help text both read this one
     * table.
     */
    private static Options mOptions = new Options();
    private static String OPT_KEYSTORE = "keystore";
    private static String OPT_STOREPASS = "storepass";
    private static String OPT_ALIAS = "alias";
    private static String OPT_KEYPASS = "keypass";
    private static String OPT_OUTPUT = "output";

    static {
        mOptions.addOption(OPT_KEYSTORE, true, "path to keystore");
        mOptions.addOption(OPT_STOREPASS, true, "keystore password");
        mOptions.addOption(OPT_ALIAS, true, "name of key (alias) to sign with");
        mOptions.addOption(OPT_KEYPASS, true, "key password");
        mOptions.addOption(OPT_OUTPUT, true, "output file to store result in");
    }

    /**
     * Never returns: it exits with status 0 when errmsg is null and 1 otherwise, so callers need
     * no code after it.
     */
    private static void usage(String errmsg) {
        if (errmsg != null)
            System.err.println("error: " + errmsg);

        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("SignLicense options license.xml", mOptions);
        System.exit(errmsg == null ? 0: 1);
    }

    /**
     * The null return is never reached on a parse error, because usage exits first.
     */
    private static CommandLine parseArgs(String[] argv) {
        CommandLineParser parser = new GnuParser();
        CommandLine cl = null;
        try {
            cl = parser.parse(mOptions, argv);
        } catch (ParseException e) {
            usage(e.getMessage());
        }
        
        return cl;
    }

    public static void main(String[] argv) {
        CommandLine cl = parseArgs(argv);
        
        // Each presence check must come before its getOptionValue, since toCharArray on an absent
        // option's null value would throw.
        if (!cl.hasOption(OPT_KEYSTORE))
            usage("keystore path not specified");
        String keyStoreFilename = cl.getOptionValue(OPT_KEYSTORE);

        if (!cl.hasOption(OPT_STOREPASS))
            usage("keystore password not specified");
        char[] keyStorePass = cl.getOptionValue(OPT_STOREPASS).toCharArray();

        if (!cl.hasOption(OPT_ALIAS))
            usage("alias of key to sign with not specified");
        String keyAlias = cl.getOptionValue(OPT_ALIAS);

        if (!cl.hasOption(OPT_KEYPASS))
            usage("no key password specified");
        char[] keyPass = cl.getOptionValue(OPT_KEYPASS).toCharArray();

        Writer out = null;
        try {
            // Standard output is the default, and the output option replaces it with a buffered
            // file writer.
            out = new OutputStreamWriter(System.out, "utf8");
            if (cl.hasOption(OPT_OUTPUT))
                out = new BufferedWriter(new FileWriter(cl.getOptionValue(OPT_OUTPUT)));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        
        String[] args = cl.getArgs();
        // Any count other than one, zero or several, exits with status 1.
        if (args.length != 1)
            usage("no arguments specified");
        
        try {
            License license = new License(new File(args[0]));
            license.sign(keyStoreFilename, keyStorePass, keyAlias, keyPass);
            // The XML goes to whichever writer was chosen above.
            license.toXML(out);
            // Closing flushes the buffered file writer, without which file output could be
            // incomplete.
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
