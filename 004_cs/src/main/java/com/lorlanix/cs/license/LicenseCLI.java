/*
 * Command-line tool that parses options with Commons CLI and runs one action, chosen by checking
 * options in a fixed priority order. With -t it only loads and prints a license (-i) or activation
 * (-A) file and reports problems, without installing anything. Otherwise it goes through the
 * LicenseManager singleton, and -l picks the manager's direct install or activate call over the
 * matching send...Request call. Any failure prints its message and exits with code 1, while -c
 * reports the license status through its exit code.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.soap.SoapTransport;
import com.lorlanix.common.util.CliUtil;
import com.lorlanix.cs.util.BuildInfo;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public final class LicenseCLI {

    /**
     * Filled once in the constructor and shared by parseArgs and the help text in usage.
     */
    private final Options options = new Options();

    private LicenseCLI() {
        // -A and -i take a file path argument; every other option is a plain flag.
        options.addOption("A", "file-activate", true,
                "activate license with a file provided by Lorlanix Support in case you can't connect to License Portal");
        options.addOption("a", "activate", false, "activate license with License Portal");
        options.addOption("c", "check", false, "check if a valid license is installed");
        options.addOption("f", "fingerprint", false, "show fingerprint of this system");
        options.addOption("h", "help", false, "show usage summary");
        options.addOption("i", "install", true, "install specified license file");
        options.addOption("l", "ldap", false, "install on ldap only");
        options.addOption("p", "print", false, "show items in the installed license");
        // Has no short name, so exec looks it up by its long name "ping".
        options.addOption(null, "ping", false, "ping License Portal");
        options.addOption("t", "test", false, "use with [-A|-i] to validate the license file");
    }

    /**
     * Never returns: it exits with 0 when there is no error message, as for -h, and with 1
     * otherwise.
     */
    private void usage(String errmsg) {
        if (errmsg != null) {
            System.err.println("Error: " + errmsg);
        }
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("zmlicense [options]", options);
        System.exit(errmsg == null ? 0 : 1);
    }

    private CommandLine parseArgs(String[] args) {
        CommandLineParser parser = new GnuParser();
        CommandLine cl = null;
        try {
            cl = parser.parse(options, args);
        } catch(ParseException pe) {
            // usage exits here, so cl below is always set once parsing gets past this catch.
            usage(pe.getMessage());
        }
        if (cl.hasOption('h')) {
            usage(null);
        }
        return cl;
    }

    private void exec(String[] args) {
        // Runs before parsing, so any later SOAP request carries the zmlicense user agent and
        // build version.
        CliUtil.toolSetup();
        SoapTransport.setDefaultUserAgent("zmlicense", BuildInfo.VERSION);
        CommandLine cl = parseArgs(args);
        try {
            // With -t, -i wins over -A; if neither is given, the method returns with no output.
            if (cl.hasOption('t')) {
                if (cl.hasOption('i')) {
                    License license = new License(new File(cl.getOptionValue('i')));
                    System.out.println("[License]");
                    license.print(System.out);
                    System.out.println();
                    // Any status other than OK is printed only as a warning, and the exit code
                    // stays 0.
                    switch (license.getStatus()) {
                    case OK:
                        System.out.println("INFO: No problems were detected with this file.");
                        break;
                    default:
                        System.out.println("WARN: " + license.getStatus());
                        break;
                    }
                } else if (cl.hasOption('A')) {
                    LicenseActivation activation = new LicenseActivation(new File(cl.getOptionValue('A')));
                    System.out.println("[Activation]");
                    activation.print(System.out);
                    System.out.println();
                    // A file missing a required item has already failed in the constructor and
                    // ends in the catch below; isValid is the further check, reported with the
                    // INVALID status label.
                    if (activation.isValid()) {
                        System.out.println("INFO: No problems were detected with this file.");
                    } else {
                        System.out.println("WARN: " + License.Status.INVALID);
                    }
                }
                return;
            }
            // Only the first of i, a, A, p, c, f and ping that is present runs.
            LicenseManager lm = LicenseManager.getInstance();
            if (cl.hasOption('i')) {
                String file = cl.getOptionValue('i');
                // With -l the file is opened as a stream for installLicense; without it, the File
                // goes to sendInstallLicenseRequest.
                if (cl.hasOption('l')) {
                    lm.installLicense(new FileInputStream(file));
                } else {
                    lm.sendInstallLicenseRequest(new File(file));
                }
            } else if (cl.hasOption('a')) {
                if (cl.hasOption('l')) {
                    lm.activateLicense();
                } else {
                    lm.sendActivateLicenseRequest();
                }
            } else if (cl.hasOption('A')) {
                String file = cl.getOptionValue('A');
                if (cl.hasOption('l')) {
                    lm.activateLicense(new FileInputStream(file));
                } else {
                    lm.sendActivateLicenseRequest(new File(file));
                }
            } else if (cl.hasOption('p')) {
                License license = lm.getLicense();

                // Throwing sends this case to the catch, which prints the message and exits with
                // 1.
                if (license.getStatus() == License.Status.NOT_INSTALLED) {
                    throw new LicenseException("license is not installed.");
                }

                System.out.println("[License]");
                license.print(System.out);
                LicenseActivation activation = license.getActivation();
                // The activation section is printed only when an activation is present and
                // non-empty.
                if (activation != null && !activation.isEmpty()) {
                    System.out.println("[Activation]");
                    activation.print(System.out);
                }
            } else if (cl.hasOption('c')) {
                License license = lm.getLicense();
                License.Status status = license.getStatus();
                System.out.println(status.toString());

                // Exit codes: OK and both grace periods return normally (0), NOT_ACTIVATED exits
                // with 2, and every other status exits with 1 below.
                switch (status) {
                case OK:
                case LICENSE_GRACE_PERIOD:
                case ACTIVATION_GRACE_PERIOD:
                    return;
                case NOT_ACTIVATED:
                    System.exit(2);
                    break;
                default:
                    break;
                }

                System.exit(1);
            } else if (cl.hasOption('f')) {
                System.out.println(lm.getFingerprint());
            } else if (cl.hasOption("ping")) {
                System.out.println(lm.pingLicensePortal());
            } else {
                usage(null);
                System.exit(1);
            }
        } catch (Throwable e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        new LicenseCLI().exec(args);
    }

}
