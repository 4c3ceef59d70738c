/*
 * Runs a background license check every five minutes and shuts the process down once an expired
 * license has outlived its grace period plus a one-hour wait. start schedules checkLicense once on
 * a single daemon thread. For an EXPIRED status, checkLicense asks isEligibleForShutdown, which
 * either sets the remaining minutes or reports that shutdown is due; the servers are then stopped
 * and the mailbox stop script is run. The static fields licenseExpiredTimestamp and
 * remainingMinutesForSystemShutdown carry state between runs and are cleared whenever the status
 * is not EXPIRED.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.utils.DateUtils;
import com.lorlanix.cs.server.ServerManager;
import com.lorlanix.cs.util.Lorlanix;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ProductLicenseChecker {

    private static final String THREAD_NAME = "D-ProductLicenseChecker";
    private static final long LICENSE_CHECK_INITIAL_DELAY_IN_SECONDS = 1;
    /**
     * 300 seconds gives one check every five minutes, after a first check one second after start.
     */
    private static final long LICENSE_CHECK_INTERVAL_PERIOD_IN_SECONDS = 300;
    private static final long LICENSE_EXPIRY_DORMANT_STATE_WAITING_PERIOD_IN_HOURS = 1;
    private static final long MILLISECONDS_IN_AN_HOUR = 60 * 60 * 1000;
    /**
     * When true, error-level logging is suppressed; the debug-level logs are still written.
     */
    private static boolean silentOnError = false;

    private static boolean started = false;
    /**
     * Starts the one-hour wait for the fallback path, used when no signed expiry timestamp can be
     * used.
     */
    private static Long licenseExpiredTimestamp = null;
    private static Long remainingMinutesForSystemShutdown = null;

    private static final String SCRIPT_PATH = "/opt/lorlanix/bin/zmmailboxdctl";
    private static final String OPERATION = "stop";
    private static final int MAX_RETRIES = 3;

    private static ScheduledExecutorService licenseCheckExecutorService =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setName(THREAD_NAME);
                // Being a daemon thread, the checker does not keep the JVM alive by itself.
                t.setDaemon(true);
                return t;
            });

    public static synchronized void start() {
        if (!started) {
            LorlanixLog.system.debug("starting product license checker");
            // With scheduleAtFixedRate, an exception escaping a run stops all later runs, which is
            // why checkLicense catches Exception.
            licenseCheckExecutorService.scheduleAtFixedRate(() -> checkLicense(), LICENSE_CHECK_INITIAL_DELAY_IN_SECONDS,
                    LICENSE_CHECK_INTERVAL_PERIOD_IN_SECONDS, TimeUnit.SECONDS);
            // Together with the synchronized method, this flag makes repeated start calls schedule
            // the task only once.
            started = true;
        } else {
            LorlanixLog.system.debug("Product license checker already started");
        }
    }

    private static void checkLicense() {
        try {
            LorlanixLog.system.debug("[SoftwareStatusCheck] checking license");
            LorlanixLicense license = LicenseAdaptor.getInstance().getLicense();
            LorlanixLicense.Status status = license.getStatus();
            LorlanixLog.system.debug("[SoftwareStatusCheck] License status: %s", status.toString());

            // INVALID is logged, but only EXPIRED goes on to the shutdown logic.
            if ((status == LorlanixLicense.Status.EXPIRED || status == LorlanixLicense.Status.INVALID) && !silentOnError) {
                LorlanixLog.system.error("[SoftwareStatusCheck] License status: %s", status.toString());
            }

            if (status == LorlanixLicense.Status.EXPIRED) {
                if (isEligibleForShutdown(license)) {
                    LorlanixLog.system.error("[SoftwareStatusCheck] License expired for more than 1 hour. Initiating shutdown...");
                    remainingMinutesForSystemShutdown = null;
                    ServerManager.getInstance().stopServers();
                    Lorlanix.shutdown();
                    shutDownMailbox();
                } else {
                    LorlanixLog.system.warn("[SoftwareStatusCheck] License expired. System will initiate server shutdown in : %d minutes",
                            remainingMinutesForSystemShutdown);
                }
            } else {
                // Clearing the timestamp means a later expiry starts a fresh one-hour wait.
                licenseExpiredTimestamp = null;
                remainingMinutesForSystemShutdown = null;
            }
        } catch (Exception e) {
            LorlanixLog.system.debug("[SoftwareStatusCheck] error while checking license status", e);
            if (!silentOnError) {
                LorlanixLog.system.error("[SoftwareStatusCheck] error while checking license status", e);
            }
        }
    }

    private static void shutDownMailbox() {
        boolean isSuccessful = false;
        // Up to three attempts, retried immediately with no delay. Exit code 0 stops the loop; a
        // nonzero code or an exception moves on to the next attempt.
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            LorlanixLog.system.warn("Attempt %d: Initiating mailboxd shutdown...", attempt);
            try {
                ProcessBuilder processBuilder = new ProcessBuilder(SCRIPT_PATH, OPERATION);
                processBuilder.redirectErrorStream(true);
                Process process = processBuilder.start();
                int exitCode = process.waitFor();
                LorlanixLog.system.debug("Mailboxd shutdown exited with code: %d", exitCode);

                if (exitCode == 0) {
                    isSuccessful = true;
                    LorlanixLog.system.info("Mailboxd shutdown completed successfully.");
                    break;
                } else {
                    LorlanixLog.system.warn("Mailboxd shutdown failed with exit code %d. Retrying...", exitCode);
                }
            } catch (Exception e) {
                LorlanixLog.system.error(String.format("Exception while shutting down mailboxd on attempt %d.", attempt), e);
            }
        }
        if (!isSuccessful) {
            // Reached when no attempt returned 0; the JVM then exits with status 1.
            LorlanixLog.system.error("All %d shutdown attempts failed. Performing hard shutdown.", MAX_RETRIES);
            System.exit(1);
        }
    }


    private static boolean isEligibleForShutdown(LorlanixLicense license) throws ServiceException {
        LicenseInfo licenseInfo = license.getLicenseDetails();
        LocalDateTime validUntil = getLicenseExpiryWithTimeStamp(licenseInfo);
        LocalDateTime currentTime = LocalDateTime.now();
        // The signed-expiry path is used only when a timestamp is present, the license details
        // validate and the expiry is already past. For example, expiry at 10:00 with 2 grace days
        // makes shutdown due after 11:00 two days later, and at 9:30 on that day 90 minutes
        // remain.
        if(validUntil != null  && license.validateLicense(licenseInfo) && validUntil.isBefore(currentTime)) {
            long licenseGracePeriodInDays = license.getLicenseGracePeriodInDays();
            LocalDateTime expiryWithGraceAndDormant = validUntil.plusDays(licenseGracePeriodInDays)
                    .plusHours(LICENSE_EXPIRY_DORMANT_STATE_WAITING_PERIOD_IN_HOURS);
            if(expiryWithGraceAndDormant.isAfter(currentTime)){
                remainingMinutesForSystemShutdown = ChronoUnit.MINUTES.between(currentTime, expiryWithGraceAndDormant);
            }
            return currentTime.isAfter(expiryWithGraceAndDormant);
        }
        // The first EXPIRED check records the current time, and shutdown becomes due one hour
        // later. After 40 minutes the remaining time is 20 minutes, with integer division dropping
        // partial minutes.
        if (licenseExpiredTimestamp == null) licenseExpiredTimestamp = System.currentTimeMillis();
        long expiryTimeInMillis = licenseExpiredTimestamp + LICENSE_EXPIRY_DORMANT_STATE_WAITING_PERIOD_IN_HOURS * MILLISECONDS_IN_AN_HOUR;
        long currentTimeMillis = System.currentTimeMillis();
        long remainingMillis = expiryTimeInMillis - currentTimeMillis;
        remainingMinutesForSystemShutdown = remainingMillis / (60 * 1000);
        return currentTimeMillis >= expiryTimeInMillis;
    }

    public static LocalDateTime getLicenseExpiryWithTimeStamp(LicenseInfo licenseInfo) throws ServiceException {
        // Returning null makes isEligibleForShutdown fall back to its own one-hour timer.
        if (licenseInfo == null || licenseInfo.getLicenseActivationDetails() == null || licenseInfo.getLicenseActivationDetails().isEmpty())
            return null;
        Map<String, String> activationDetails = licenseInfo.getLicenseActivationDetails();
        String validUntil = activationDetails.get("ValidUntilTimestamp");
        // The quoted Z is matched as a literal, so the LocalDateTime carries no zone.
        return DateUtils.parseDateTime(validUntil, "yyyyMMddHHmmss'Z'");
    }

    public static void setSilentOnError(boolean silent) {
        silentOnError = silent;
    }
}
