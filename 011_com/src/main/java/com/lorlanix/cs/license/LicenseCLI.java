/*
 * Command-line tool for managing the server license. main builds the option table, and exec
 * configures logging and the SOAP user agent, then parses the arguments. exec then runs exactly
 * one action, chosen by the first matching option in a fixed if-else order, and hands the work to
 * LicenseAdaptor and related services. Results go to standard output. Any Throwable from an action
 * is caught in exec, its message printed to standard error and the process exits with 1. Exit
 * codes also signal outcomes to scripts, for example 2 when printStatus finds the license not
 * activated, and 0 or 1 from featureCheck with forceQuit.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.net.SocketFactories;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SoapTransport;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.license.LorlanixLicense.Status;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.ServiceResponse;
import com.lorlanix.cs.util.BuildInfo;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

public final class LicenseCLI {
    /**
     * Option table shared by parseArgs, which parses the arguments against it, and usage, which
     * prints it as the help text.
     */
    private final Options options;

    /**
     * Registers each option with a short name, a long name, whether it takes an argument, and help
     * text. exec tests the short names, so renaming one here means changing the matching hasOption
     * call too.
     */
    LicenseCLI() {
        options = new Options();
        options.addOption("a", "activate", true, "activate license with License Portal");
        options.addOption("c", "check", false, "check if a valid license is installed");
        options.addOption("fc", "featureCheck", true, "check if a feature is available with this license");
        options.addOption("h", "help", false, "show usage summary");
        options.addOption("p", "print", false, "show items in the installed license");
        options.addOption("oc", "offlineActivationRequestCert", false, "gets offline request code");
        options.addOption("A", "offlineActivate", true, "activates license offline by importing license certificate file");
        // Modifier, not an action: with -a, -A, -oc and -da it selects the adaptor's in-process
        // method instead of the request-sending variant.
        options.addOption("l", "ldap", false, "install on ldap only");
        options.addOption("v", "validate", false, "to validate the license");
        options.addOption("rc", "refreshCache", false, "refreshes the license cache");
        options.addOption("nl", "network", true, "gets activation certificate for given network license code for offline mode");
        options.addOption("pl", "product", true, "gets activation certificate for given product license code for offline mode");
        options.addOption("da", "offlineDeactivateCertRequest",false, "Deactivates active offline licenses, moving them to grace period. Cannot deactivate expired or invalid licenses. Irreversible; offline activation required to restore active status.");
        options.addOption("fq", "forceQuit", false, "force quit feature check");
        options.addOption("st", "exportStartTime", true, "start time for offline license info export, accepts date in MM-dd-yyyy format, example: --exportStartTime 04-15-2024");
        options.addOption("et", "exportEndTime", true, "end time for offline license info export, accepts date in MM-dd-yyyy format, example: --exportEndTime 05-15-2024");
        options.addOption("ex", "exportOfflineLicenseData", false, "export offline license data. usage: `zmlicensectl --exportOfflineLicenseData` or `zmlicensectl --exportOfflineLicenseData --exportStartTime 2024/04/24 --exportEndTime 2024/05/16` ");
        options.addOption("ur", "usageReporting", true, "lets users manually run or get status of usage reporting");
        options.addOption("rl", "refreshLDSHostURL", false, "updates license daemon server host url");
        options.addOption("ct", "connectionTest",false, "checks for connection status with nalpeiron server");
        options.addOption("zurm", "lorlanixUsageReportingModule", true, "Generates a usage report. Use csv to generate a CSV report containing account-level enabled feature information"
                + "and dryRun to generate a JSON data replicating the Editions that gets posted to usage portal");
        options.addOption("gfl", "getForcedElectionLeader", false, "displays the server currently designated as the forced leader for usage reporting");
        options.addOption("sfl", "setForcedElectionLeader", true, "forces usage reporting to run only on the designated server, this overrides the default leader election process. accepts `lorlanixId` of the server for setting the leader or `reset` for deleting the forced leader");
    }

    /**
     * Prints an optional error and the help text, then terminates the JVM: exit 0 when errmsg is
     * null (plain help), 1 otherwise, so a caller never continues past it.
     */
    private void usage(String errmsg) {
        if (errmsg != null) {
            System.err.println("Error: " + errmsg);
        }
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("zmlicense [options]", options);
        System.exit((errmsg == null) ? 0 : 1);
    }

    /**
     * Uses the GNU-style parser over the option table. A ParseException goes to usage, which exits
     * with 1, so cl is never null when it is dereferenced below. -h prints help and exits 0 before
     * any action runs.
     */
    private CommandLine parseArgs(String args[]) {
        CommandLineParser parser = new GnuParser();
        CommandLine cl = null;

        try {
            cl = parser.parse(options, args);
        } catch (ParseException pe) {
            usage(pe.getMessage());
        }

        if (cl.hasOption('h')) {
            usage(null);
        }
        return cl;
    }

    /**
     * The logger and user agent are configured before any adaptor or SOAP call. Because the
     * branches form one if-else chain, only the first matching action runs; for example -a
     * together with -c only activates.
     */
    private void exec(String args[]) {
        setUpLogger();
        SoapTransport.setDefaultUserAgent("zmlicense", BuildInfo.VERSION);

        CommandLine cl = parseArgs(args);

        try {
            // Obtained before dispatch, so a failure here is reported through the catch below like
            // any action failure.
            LicenseAdaptor licenseAdaptor = LicenseAdaptor.getCLIInstance();

            if (cl.hasOption('a')) {
                String licenseCode = cl.getOptionValue('a');
                String licenseActivationResponse = null;
                // -l picks activateLicense and reports the ServiceResponse status message;
                // otherwise the request-sending call returns the status string directly.
                if(cl.hasOption('l')) {
                    ServiceResponse response = licenseAdaptor.activateLicense(licenseCode);
                    licenseActivationResponse = response.getStatusMessage();
                } else {
                    licenseActivationResponse = licenseAdaptor.sendActivateLicenseRequest(licenseCode);
                }

                String msg = String.format("License activation for %s  is successful, status : %s", licenseCode, licenseActivationResponse);
                System.out.println(msg);
            } else if (cl.hasOption('A')) {
                String activationCertificateRequestFile = cl.getOptionValue('A');

                String activationResponse = null;
                if(cl.hasOption('l')) {
                    activationResponse = licenseAdaptor.getOfflineActivationResponse(activationCertificateRequestFile);
                } else {
                    activationResponse = licenseAdaptor.sendSoapRequestForOfflineActivation(activationCertificateRequestFile);
                }

                String msg = String.format("License activation is successful, status : %s", activationResponse);
                System.out.println(msg);
            } else if (cl.hasOption("oc")) {
                String productLicenseCode = cl.getOptionValue("pl");
                String networkLicenseCode = cl.getOptionValue("nl");

                CLIInputValidator.validateActivationRequestCertInput(cl, productLicenseCode, networkLicenseCode);

                String offLicenseRequestCertResponse = null;
                if(cl.hasOption('l')){
                    offLicenseRequestCertResponse = licenseAdaptor.getOfflineLicenseRequestCertResponse(productLicenseCode, networkLicenseCode, "GetActCertReq");
                } else {
                    offLicenseRequestCertResponse = licenseAdaptor.sendGetLicenseCertificateRequest(productLicenseCode, networkLicenseCode, "GetActCertReq");
                }
                System.out.println(offLicenseRequestCertResponse);
            } else if (cl.hasOption("da")){
                String productLicenseCode = cl.getOptionValue("pl");
                String networkLicenseCode = cl.getOptionValue("nl");

                CLIInputValidator.validateActivationRequestCertInput(cl, productLicenseCode, networkLicenseCode);
                String offLicenseRequestCertResponse = null;
                if(cl.hasOption('l')) {
                    offLicenseRequestCertResponse = licenseAdaptor.getOfflineLicenseRequestCertResponse(productLicenseCode, networkLicenseCode, "GetDeactCertReq");
                } else {
                    offLicenseRequestCertResponse = licenseAdaptor.sendGetLicenseCertificateRequest(productLicenseCode, networkLicenseCode, "GetDeactCertReq");
                }
                System.out.println(offLicenseRequestCertResponse);
            } else if (cl.hasOption("fc")) {
                String featureCode = cl.getOptionValue("fc");
                LorlanixLicense license = licenseAdaptor.getLicense();
                if (!isLicenseActivated(license)) {
                    if (cl.hasOption("fq")) {
                        System.exit(1);
                    }
                    throw new LicenseException("License is not activated.");
                }
                Feature feature = Feature.fromCode(featureCode);
                String status = license.getFeatureStatus(feature);
                if (cl.hasOption("fq")) {
                    if (status.contains("Feature authorized for use") || status.contains("Authorized for use")) {
                        System.exit(0);
                    } else {
                        System.exit(1);
                    }
                }
                System.out.println("Feature " + feature.getName() + "[" + feature.getCode() + "] Status: " + status);
            } else if (cl.hasOption('p')) {
                LorlanixLicense license = licenseAdaptor.getLicense();
                Status status = license.getStatus();
                if (!isLicenseActivated(license)) {
                    throw new LicenseException("License is not activated.");
                } else if (isLicenseValid(status) || Status.EXPIRED.equals(status)) {
                    LicenseInfo licenseInfo = license.getLicenseDetails();
                    // Removal works on the map returned by getLicenseFeatureDetails, so the hidden
                    // keys are gone before printLicenseInfo iterates it.
                    for (String key : UsageReportingPackagingInfo.HIDDEN_LICENSE_ATTRS) {
                        licenseInfo.getLicenseFeatureDetails().remove(key);
                    }
                    printLicenseInfo(licenseInfo);
                    System.exit(0);
                }
                printStatus(license, status);
            } else if (cl.hasOption('c')) {
                System.out.println("checking license status. . .");
                LorlanixLicense license = licenseAdaptor.getLicense();
                Status status = license.getStatus();
                printStatus(license, status);
            } else if(cl.hasOption('v')) {
                System.out.println("Verifying the signature");
                LorlanixLicense license = licenseAdaptor.getLicense();
                if(!isLicenseActivated(license)) {
                    throw new LicenseException("License is not activated.");
                }
                String msg = verifyLicense();
                System.out.println(msg);
            } else if(cl.hasOption("rc")) {
                System.out.println("refreshing the license cache..");
                boolean isCacheRefreshed = licenseAdaptor.refreshCache();
                System.out.println("Cache refreshed status : " + isCacheRefreshed);
            } else if (cl.hasOption("ex")){
                // The export parameters are built from the parsed command line by
                // CLIInputValidator before the export request is made.
                Map<String, String> exportTimeIntervals = CLIInputValidator.buildRequestParams(cl);
                ServiceResponse exportOfflineLicenseDataResponse = licenseAdaptor.exportOfflineLicenseData(exportTimeIntervals);
                System.out.println("Offline License Export Data Status: " + exportOfflineLicenseDataResponse.getStatusMessage());
            } else if (cl.hasOption("ur")){
                String operationType = cl.getOptionValue("ur");
                LorlanixLicense license = LicenseAdaptor.getInstance().getLicense();
                // Usage reporting requires status exactly OK; unlike isLicenseValid, the grace
                // period is rejected here.
                if(license.getStatus() != Status.OK){
                    throw new LicenseException("Error - invalid license to running usage reporting");
                }

                CLIInputValidator.validateUsageReportingOpts(operationType);

                String usageReportingStats = licenseAdaptor.runUsageReportingManually(operationType);
                System.out.println(usageReportingStats);
            } else if(cl.hasOption("rl")) {
                System.out.println("refreshing License Daemon Host URL..");
                DaemonServiceRepositoryImpl.refreshLDSHostURL();
                System.out.println("refreshed License Daemon Host URL.");
            } else if (cl.hasOption("ct")){
                System.out.println("checking connection...");
                String connectionStatus = licenseAdaptor.getNalpeironConnectionStatus();
                System.out.println(connectionStatus);
            } else if(cl.hasOption("zurm")) {
                // The action value is validated first, then the scheduler is initialised for a dry
                // run, and only then is the reporting-enabled flag read. A disabled flag ends the
                // run with exit 0 before any report is produced.
                String operationType = cl.getOptionValue("zurm");
                CLIInputValidator.validateZurtDryRunOpts(operationType);
                LicenseUsageReportingScheduler.initForDryRun();

                if (!LicenseUsageReportingScheduler.isReportingEnabled()) {
                    System.out.println("Package usage reporting is disabled. Skipping the run.");
                    System.exit(0);
                }

                // Values are compared case-insensitively with the enum's type strings, so any
                // letter case of those strings selects the branch.
                if(operationType.equalsIgnoreCase(CLIInputValidator.LorlanixUsageReportingModuleAction.DRY_RUN.getType())){
                    System.out.println("Running lorlanix usage reporting module dry run...");
                    String report = licenseAdaptor.getUsageDataReport(operationType);
                    System.out.println(report);
                } else if(operationType.equalsIgnoreCase(CLIInputValidator.LorlanixUsageReportingModuleAction.CSV.getType())) {
                    System.out.println("Generating the accounts csv file...");
                    UsageDataCollectorService usageDataCollectorService = new UsageDataCollectorServiceImpl();
                    usageDataCollectorService.generateCSV();
                    System.out.println("CSV file generated...");
                }
            } else if(cl.hasOption("sfl")) {
                String forcedLeaderLorlanixId = cl.getOptionValue("sfl");
                String status = licenseAdaptor.setForcedLeaderForUsageReporting(forcedLeaderLorlanixId);
                System.out.println(status);
            } else if(cl.hasOption("gfl")) {
                String getForceLeaderHost = licenseAdaptor.getForcedLeaderForUsageReporting();
                System.out.println(getForceLeaderHost);
            } else {
                usage(null);
                System.exit(1);
            }
        } catch (Throwable e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Sets log4j to INFO from the configured properties, registers socket protocols and replaces
     * the default SOAP socket timeout with the CLI-specific one. It also detaches the CONSOLE
     * appender from the root logger, so log lines do not mix into the command output;
     * updateLoggers applies the changed configuration to loggers already created.
     */
    private void setUpLogger() {
        LorlanixLog.toolSetupLog4j("INFO", LC.lorlanix_log4j_properties.value());
        SocketFactories.registerProtocols();
        LC.httpclient_soaphttptransport_so_timeout.setDefault(LC.cli_httpclient_soaphttptransport_so_timeout.longValue());
        LoggerContext context = LoggerContext.getContext(false);
        Configuration configuration = context.getConfiguration();
        configuration.getRootLogger().removeAppender("CONSOLE");
        context.updateLoggers();
    }

    /**
     * A null info prints License Expired. Activation details are printed only when the map is
     * present and non-empty. ValidFrom is converted to a UTC timestamp, while ValidUntilTimestamp
     * is printed as stored.
     */
    private void printLicenseInfo(LicenseInfo licenseInfo) {
        if (null == licenseInfo) {
            System.out.println("License Expired");
        } else {
            System.out.println("Current activated license : " + licenseInfo.getLicenseId());
            System.out.println("Activated Product Version : " + licenseInfo.getActivatedProductVersion());
            if(null != licenseInfo.getLicenseActivationDetails() && !licenseInfo.getLicenseActivationDetails().isEmpty()) {
                // A missing ValidFrom becomes NA, which then fails to parse in
                // generateTimestampWithUTCFormat and comes back as NA.
                String validFrom = licenseInfo.getLicenseActivationDetails().get("ValidFrom") == null ? "NA" : (String) licenseInfo.getLicenseActivationDetails().get("ValidFrom") ;
                String validUntil = licenseInfo.getLicenseActivationDetails().get("ValidUntilTimestamp") == null ? "NA" : (String) licenseInfo.getLicenseActivationDetails().get("ValidUntilTimestamp");
                System.out.println("LDS Device Id : " + (String) licenseInfo.getLicenseActivationDetails().get("ActivationComputerId"));
                System.out.println("Valid from : " + generateTimestampWithUTCFormat(validFrom));
                System.out.println("Valid until : " + validUntil + "\n");
            }

            for (Map.Entry<String, LicenseInfo.FeatureStatus> feature : licenseInfo.getLicenseFeatureDetails().entrySet()) {
                // The features-on-hold entry is skipped, matched case-insensitively by name.
                if (!InternalFeature.FEATURES_ON_HOLD.getName().equalsIgnoreCase(feature.getKey())) {
                    LicenseInfo.FeatureStatus featureStatus = feature.getValue();
                    String statusMsg = featureStatus.getStatusMsg();
                    String totalLimit = featureStatus.getTotalLimit();
                    String usedLimit = featureStatus.getUsedLimit();
                    Long overUsedCount = featureStatus.getOverusedCount();
                    // Numeric limits get a multi-line block with total and used counts; otherwise
                    // only the feature name and status are printed.
                    if (LorlanixLicense.isNumeric(totalLimit)) {
                        StringBuilder featureInfo = new StringBuilder();
                        featureInfo.append("Feature : ").append(feature.getKey()).append("\n\t");
                        featureInfo.append("Status: ").append(statusMsg).append("\n\t");
                        featureInfo.append("Total Limit: ").append(totalLimit).append("\n\t");
                        featureInfo.append("Used Limit: ").append(usedLimit).append("\n");
                        // Overused count appears only when the used and total strings are equal
                        // and the count is positive, e.g. total 10, used 10, overused 3 adds the
                        // extra line.
                        if(totalLimit.equals(usedLimit) && overUsedCount > 0) {
                            featureInfo.append("\t");
                            featureInfo.append("Overused Count: ").append(overUsedCount).append("\n");
                        }
                        System.out.printf(featureInfo.append("\n").toString());
                    } else {
                        System.out.printf("Feature : %s\n\tStatus: %s%n%n", feature.getKey(), statusMsg);
                    }
                }
            }
        }
    }

    /**
     * Reads a yyyy-MM-dd date as midnight in America/Chicago and returns the same instant in UTC
     * as yyyyMMddHHmmssZ. Midnight there is 05:00 UTC under daylight saving and 06:00 otherwise,
     * so the result ends in 050000Z or 060000Z. Unparseable input such as NA yields NA.
     */
    private String generateTimestampWithUTCFormat(String validFrom) {
        try {
            DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'");

            LocalDateTime localDateTime = LocalDate.parse(validFrom, inputFormatter).atStartOfDay();

            ZonedDateTime ctDateTime = ZonedDateTime.of(localDateTime, ZoneId.of("America/Chicago"));

            ZonedDateTime utcDateTime = ctDateTime.withZoneSameInstant(ZoneId.of("UTC"));

            return utcDateTime.truncatedTo(ChronoUnit.SECONDS).format(outputFormatter);
        } catch (java.time.format.DateTimeParseException e) {
            LorlanixLog.system.debug("Invalid date format provided", e);
            return "NA";
        }
    }

    /**
     * Builds its own LicenseService over a new DaemonServiceRepositoryImpl rather than going
     * through the adaptor, then fetches license info with true and checks it. A ServiceException
     * is logged at debug and reported with the same not-valid message as a failed check, so the
     * user sees both cases the same way.
     */
    private String verifyLicense() {
        try {
                LicenseService licenseService = new LicenseServiceImpl(new DaemonServiceRepositoryImpl());
                LicenseInfo licenseInfo = licenseService.getLicenseInfo(true);
                boolean isValid = licenseService.verifyLicense(licenseInfo);
                String msg;
                if(isValid) {
                    msg = "License details are valid";
                } else {
                    msg = "License details are not valid";
                }
                return msg;
        } catch (ServiceException e) {
            LorlanixLog.system.debug("License signature verification failed", e);
            return "License details are not valid";
        }
    }

    /**
     * Null counts as not activated. Any status other than NOT_INSTALLED and NOT_ACTIVATED,
     * including EXPIRED and INVALID, counts as activated.
     */
    boolean isLicenseActivated(LorlanixLicense license) throws ServiceException {
        if (null == license) {
            return false;
        } else {
            Status licenseStatus = license.getStatus();
            return (licenseStatus != Status.NOT_INSTALLED && licenseStatus != Status.NOT_ACTIVATED) ? true : false;
        }
    }

    /**
     * Maps a status to output and exit code. OK and grace period print the installed code and
     * return, EXPIRED prints and returns, NOT_ACTIVATED exits 2, and any unlisted status prints
     * its name and exits 1.
     */
    private void printStatus(LorlanixLicense license, Status status) throws LicenseException {
        switch (status) {
            case OK :
            case LICENSE_GRACE_PERIOD :
                String msg = String.format("Current license code : %s, Activation status: %s",
                    license.getCurrentInstalledLicenseCode(), status);
                System.out.println(msg);
                break;
            case EXPIRED :
                System.out.println("License is expired.");
                break;
            case NOT_ACTIVATED :
                System.out.println("License is not activated.");
                System.exit(2);
                break;
            // Exceeded activations print a message only when the network realtime license in the
            // config is non-empty; otherwise nothing is printed and the method returns normally.
            case NUMBER_OF_ACTIVATIONS_EXCEED :
                String activatedLicenseCode = getLicenseCodeFromLdap();
                if (!StringUtil.isNullOrEmpty(activatedLicenseCode)) {
                    System.out.println("Number of license activations exceeded. License is not active");
                }
                break;
            default :
                System.out.println(status.toString());
                System.exit(1);
                break;
        }
    }

    /**
     * True only for OK and LICENSE_GRACE_PERIOD; calling equals on the constants also gives false
     * for a null status.
     */
    boolean isLicenseValid(Status status) {
        if (Status.OK.equals(status) || Status.LICENSE_GRACE_PERIOD.equals(status)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the network realtime license attribute from the global config. A ServiceException is
     * wrapped, so it reaches exec's catch as a LicenseException and ends the process with exit 1.
     */
    private String getLicenseCodeFromLdap() throws LicenseException {
        try {
            String licenseCode = Provisioning.getInstance().getConfig().getNetworkRealtimeLicense();
            return licenseCode;
        } catch (ServiceException e) {
            throw new LicenseException("Failed to load license", e);
        }
    }

    /**
     * Entry point; all work and exit handling happen in exec.
     */
    public static void main(String args[]) {
        new LicenseCLI().exec(args);
    }
}
