/*
 * Command-line signer for license and activation XML documents. The constructor defines the
 * options; exec parses them and stops through usage when the keystore, store password, alias or
 * key password is missing, then reads the single file argument. With -a the fingerprint
 * placeholder in the text is replaced by this host's fingerprint from LicenseManager before the
 * text is parsed as an activation; otherwise the file is parsed as a license. The document is
 * signed with the chosen key and written as XML to standard output or to the output file.
 */
package com.lorlanix.cs.license;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.lorlanix.common.util.CliUtil;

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
 * Signs a license or activation XML file with a key from the keystore
 * specified on the command line.
 */
public final class SignCLI {

    /**
     * Filled in the constructor; used both for parsing and for the help text.
     */
    private Options options = new Options();
    private static String OPT_KEYSTORE = "keystore";
    private static String OPT_STOREPASS = "storepass";
    private static String OPT_ALIAS = "alias";
    private static String OPT_KEYPASS = "keypass";
    private static String OPT_OUTPUT = "output";

    private SignCLI() {
        options.addOption("l", false, "license");
        options.addOption("a", false, "activation");
        options.addOption(OPT_KEYSTORE, true, "path to keystore");
        options.addOption(OPT_STOREPASS, true, "keystore password");
        options.addOption(OPT_ALIAS, true, "name of key (alias) to sign with");
        options.addOption(OPT_KEYPASS, true, "key password");
        options.addOption(OPT_OUTPUT, true, "output file to store result in");
    }

    /**
     * Prints the error if given, then the help, and always exits: status 0 without a message, 1
     * with one, so callers never continue past it.
     */
    private void usage(String errmsg) {
        if (errmsg != null) {
            System.err.println("error: " + errmsg);
        }
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("SignCLI options doc.xml", options);
        System.exit(errmsg == null ? 0 : 1);
    }

    /**
     * On a parse error usage exits, so the null initial value never reaches exec.
     */
    private CommandLine parseArgs(String[] args) {
        CommandLineParser parser = new GnuParser();
        CommandLine cl = null;

        try {
            cl = parser.parse(options, args);
        } catch (ParseException pe) {
            usage(pe.getMessage());
        }
        return cl;
    }

    private void exec(String[] args) {
        CommandLine cl = parseArgs(args);
        if (!cl.hasOption(OPT_KEYSTORE)) {
            usage("keystore path not specified");
        }
        String keystore = cl.getOptionValue(OPT_KEYSTORE);
        if (!cl.hasOption(OPT_STOREPASS)) {
            usage("keystore password not specified");
        }
        char[] storepass = cl.getOptionValue(OPT_STOREPASS).toCharArray();
        if (!cl.hasOption(OPT_ALIAS)) {
            usage("alias of key to sign with not specified");
        }
        String alias = cl.getOptionValue(OPT_ALIAS);
        if (!cl.hasOption(OPT_KEYPASS)) {
            usage("no key password specified");
        }
        char[] keypass = cl.getOptionValue(OPT_KEYPASS).toCharArray();
        // Defaults to UTF-8 standard output; the output option replaces it with a buffered file
        // writer using FileWriter's default charset.
        Writer output = null;
        try {
            output = new OutputStreamWriter(System.out, "UTF-8");
            if (cl.hasOption(OPT_OUTPUT)) {
                output = new BufferedWriter(new FileWriter(cl.getOptionValue(OPT_OUTPUT)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        // Exactly one positional argument, the document path, is required.
        args = cl.getArgs();
        if (args.length != 1) {
            usage("no arguments specified");
        }

        try {
            SignedDocument doc;
            // -a selects activation; -l, like no flag at all, takes the license branch.
            if (cl.hasOption('a')) {
                String text = Files.toString(new File(args[0]), Charsets.UTF_8);
                // The fingerprint lookup reads LDAP through LicenseManager, so this branch needs
                // directory access.
                text = text.replace("${fingerprint}", LicenseManager.getInstance().getFingerprint());
                doc = new LicenseActivation(text);
            } else {
                doc = new License(new File(args[0]));
            }
            doc.sign(keystore, storepass, alias, keypass);
            doc.toXML(output);
            // Closing flushes the buffered writer; any failure prints a stack trace and exits with
            // status 1.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        CliUtil.toolSetup();
        new SignCLI().exec(args);
    }
}
