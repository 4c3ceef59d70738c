// Stand-in for the host server's base of SOAP command-line tools: options, parsing and usage, the
// admin URL of the server, and admin auth with the local config's credentials.
package com.lorlanix.cs.util;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.client.LmcSession;
import com.lorlanix.cs.httpclient.URLUtil;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class SoapCLI {

    private final Options options = new Options();
    private String server = LC.lorlanix_zmprov_default_soap_server.value();
    private boolean disableTargetServerOption;

    protected SoapCLI() throws ServiceException {
    }

    /** A tool that talks to no chosen server when disableTargetServerOption is true: it offers no -s. */
    protected SoapCLI(boolean disableTargetServerOption) throws ServiceException {
        this.disableTargetServerOption = disableTargetServerOption;
    }

    /** The options of every tool: -s server. Subclasses add theirs. */
    protected void setupCommandLineOptions() {
        if (!disableTargetServerOption) {
            options.addOption("s", "server", true, "mail server hostname (default: " + server + ")");
        }
    }

    protected Options getOptions() {
        return options;
    }

    protected CommandLine getCommandLine(String[] args) throws ParseException {
        CommandLine cl = new DefaultParser().parse(options, args);
        if (cl.hasOption("s")) {
            server = cl.getOptionValue("s");
        }
        return cl;
    }

    protected abstract String getCommandUsage();

    protected void usage() {
        usage((Options) null);
    }

    /** Prints the usage with the tool's options and any others given. */
    protected void usage(Options extra) {
        Options all = new Options();
        options.getOptions().forEach(all::addOption);
        if (extra != null) {
            extra.getOptions().forEach(all::addOption);
        }
        new HelpFormatter().printHelp(getCommandUsage(), all);
    }

    /** Prints why the command line was refused and the usage with the tool's trailer, then exits with 1. */
    protected void usage(ParseException e) {
        if (e != null) {
            System.err.println(e.getMessage());
        }
        new HelpFormatter().printHelp(getCommandUsage(), null, options, getTrailer());
        System.exit(1);
    }

    /** What the usage prints after the options, such as examples; none by default. */
    protected String getTrailer() {
        return "";
    }

    protected String getServerUrl() {
        return URLUtil.getAdminURL(server);
    }

    /** Authenticates as the admin of the local config. */
    protected LmcSession auth() throws ServiceException {
        SoapProvisioning prov = new SoapProvisioning();
        prov.soapSetURI(getServerUrl());
        prov.soapLorlanixAdminAuthenticate();
        return new LmcSession(prov.getAuthToken());
    }
}
