/*
 * Command-line client that sends start, status and abort requests for the HSM process to the
 * server over SOAP. main first checks that the license read by the CLI enables storage management,
 * then parses the options added by setupCommandLineOptions and runs one of start, status or abort.
 * Each of those authenticates, sends one request to the server URL and prints the answer. A failed
 * check, a parse error, a missing option or a thrown exception prints a message and exits with
 * status 1.
 */
package com.lorlanix.cs.hsm;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SoapFaultException;
import com.lorlanix.common.soap.SoapTransport;
import com.lorlanix.common.util.CliUtil;
import com.lorlanix.cs.client.LmcSession;
import com.lorlanix.cs.client.soap.LmcAbortHsmRequest;
import com.lorlanix.cs.client.soap.LmcAbortHsmResponse;
import com.lorlanix.cs.client.soap.LmcGetHsmStatusRequest;
import com.lorlanix.cs.client.soap.LmcGetHsmStatusResponse;
import com.lorlanix.cs.client.soap.LmcHsmRequest;
import com.lorlanix.cs.client.soap.LmcSoapClientException;
import com.lorlanix.cs.license.Feature;
import com.lorlanix.cs.license.LicenseAdaptor;
import com.lorlanix.cs.license.LorlanixLicense;
import com.lorlanix.cs.util.BuildInfo;
import com.lorlanix.cs.util.SoapCLI;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.HttpException;

/**
 * This utility may be used to send commands to the HSM service via SOAP.
 */
public class HsmUtil extends SoapCLI {
    /**
     * Short option letters; setupCommandLineOptions pairs them with the long names start, status
     * and abort.
     */
    private static final String OPT_START = "t";
    private static final String OPT_STATUS = "u";
    private static final String OPT_ABORT = "a";

    protected HsmUtil() throws ServiceException {}

    public static void main(String[] args) {
        CliUtil.toolSetup();
        SoapTransport.setDefaultUserAgent("zmhsm", BuildInfo.VERSION);
        // util stays null only when the constructor throws, and that path exits before util is
        // used.
        HsmUtil util = null;
        try {
            util = new HsmUtil();
        } catch (ServiceException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
        try {
            // check license
            LorlanixLicense lorlanixLicense = LicenseAdaptor.getCLIInstance().getLicense();
            // The license check runs before the command line is parsed, so even a usage error is
            // reported only when the feature is enabled.
            boolean isInternalStorageSupportEnabled = lorlanixLicense.isFeatureEnabled(Feature.STORAGE_MANAGEMENT_ENABLED);
            if (!isInternalStorageSupportEnabled) {
                System.err.println("\nError: Your current license doesn't have the StorageManagementEnabled feature enabled. Please contact Lorlanix support for assistance.");
                System.exit(1);
            }

            // parse command line and execute
            util.setupCommandLineOptions();
            CommandLine cl = null;
            try {
                cl = util.getCommandLine(args);
            } catch (ParseException e) {
                System.out.println(e.getMessage());
                util.usage();
                System.exit(1);
            }
            // getCommandLine may return null without throwing; that case exits with status 1 and
            // prints nothing here.
            if (cl == null) {
                System.exit(1);
            }
            // When several options are given, start wins over status and status over abort, so
            // only one request is sent.
            if (cl.hasOption(OPT_START)) {
                // start the HSM process
                util.start();
            } else if (cl.hasOption(OPT_STATUS)) {
                // get status
                util.status();
            } else if (cl.hasOption(OPT_ABORT)) {
                // abort the HSM process
                util.abort();
            } else {
                util.usage();
                System.exit(1);
            }
        } catch (Exception e) {
            // Errors from the license lookup, authentication or a SOAP call land here and print
            // usage before exiting.
            System.err.println(e.getMessage());
            util.usage((Options) null);
            System.exit(1);
        }
    }

    private void start()
    throws SoapFaultException, IOException, ServiceException, LmcSoapClientException, HttpException {
        LmcSession session = auth();
        LmcHsmRequest req = new LmcHsmRequest();
        req.setSession(session);
        // The success message is printed only when invoke returns without throwing.
        req.invoke(getServerUrl());
        System.out.println("HSM process started.");
    }

    private void status()
    throws SoapFaultException, IOException, ServiceException, LmcSoapClientException, HttpException {
        LmcSession session = auth();
        LmcGetHsmStatusRequest req = new LmcGetHsmStatusRequest();
        req.setSession(session);
        LmcGetHsmStatusResponse res = (LmcGetHsmStatusResponse) req.invoke(getServerUrl());
        // A null start date is how the response signals that no session has run since the server
        // restarted.
        if (res.getStartDate() == null) {
            System.out.println("HSM has not run since the last server restart.");
            return;
        }
        StringBuffer buf = new StringBuffer();
        buf.append(res.isRunning() ? "Current" : "Last");
        buf.append(" HSM Session Stats\n");
        // The count leaves out the trailing newline, so the underline matches the header text:
        // "Last HSM Session Stats" has 22 characters and gets 22 dashes, the "Current" form 25.
        int numDashes = buf.length() - 1;
        for (int i = 0; i < numDashes; i++) {
            buf.append("-");
        }
        buf.append("\n");
        buf.append("Start time: " + res.getStartDate() + "\n");
        if (res.getEndDate() != null) {
            buf.append("End time:   " + res.getEndDate() + "\n");
        }
        if (res.getQuery() != null) {
            buf.append("Query :" + res.getQuery() + "\n");
        }
        if (res.isRunning()) {
            buf.append("Currently running");
        } else {
            buf.append("Not currently running");
        }
        // The aborting and aborted flags are appended independently, so both can follow the
        // running state on the same line.
        if (res.isAborting()) {
            buf.append(", aborting");
        }
        if (res.wasAborted()) {
            buf.append(", was aborted");
        }
        buf.append(".\n");
        if (res.getError() != null) {
            buf.append("An error occurred: " + res.getError() + "\n");
        }
        buf.append("Moved " + res.getNumBlobsMoved() + " blobs to volume " + res.getDestVolumeId() + ".\n");
        buf.append("Mailboxes processed: " + res.getNumMailboxes() + " out of " + res.getTotalMailboxes() + ".");
        System.out.println(buf);
    }

    private void abort()
    throws SoapFaultException, IOException, ServiceException, LmcSoapClientException, HttpException {
        LmcSession session = auth();
        LmcAbortHsmRequest req = new LmcAbortHsmRequest();
        req.setSession(session);
        LmcAbortHsmResponse res = (LmcAbortHsmResponse) req.invoke(getServerUrl());
        // The server's answer chooses the message; a false value is reported as no session
        // running.
        if (res.aborted()) {
            System.out.println("Initiated the HSM abort sequence.");
        } else {
            System.out.println("HSM is not running.  Nothing to abort.");
        }
    }

    @Override
    protected void setupCommandLineOptions() {
        // Calling the superclass first keeps its common options, then the three command options
        // are added to the same Options object.
        super.setupCommandLineOptions();
        Options options = getOptions();
        options.addOption(OPT_START, "start", false, "Start the HSM process.");
        options.addOption(OPT_STATUS, "status", false, "Get status on the last HSM session.");
        options.addOption(OPT_ABORT, "abort", false, "Abort the current HSM session.");
    }

    @Override
    protected String getCommandUsage() {
        return "zmhsm <options>";
    }
}
