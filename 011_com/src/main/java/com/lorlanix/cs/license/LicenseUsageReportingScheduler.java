package com.lorlanix.cs.license;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.UsageCorrectionNotifier;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.ZAttrCos;
import com.lorlanix.cs.account.ldap.LdapProv;
import com.lorlanix.cs.license.common.Attachments;
import com.lorlanix.cs.license.common.LicenseCountAttributeMapping;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.SingletonObjectMapper;
import com.lorlanix.cs.license.common.TextAttachment;
import com.lorlanix.cs.license.common.UsageCorrectionEvent;
import com.lorlanix.cs.license.common.UsageCorrectionFeatureData;
import com.lorlanix.cs.license.common.UsageReportingType;
import com.lorlanix.cs.license.entity.Report;
import com.lorlanix.cs.license.preExpiry.LicensePreExpiryNotificationHandler;
import com.lorlanix.cs.license.usageReporting.UsageDataRequest;
import com.lorlanix.cs.license.usageReporting.UsageDataResponse;
import com.lorlanix.cs.license.utils.DateUtils;
import com.lorlanix.cs.license.utils.FOHEncryptionUtils;
import com.lorlanix.cs.util.BuildInfo;
import com.lorlanix.soap.admin.type.CountObjectsType;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.mail.MessagingException;

public class LicenseUsageReportingScheduler {

    // calculation to run every 24 hours
    private static final long LICENSE_CHECK_INTERVAL_PERIOD_IN_MINUTES = 1440;
    private static ScheduledFuture<?> usageReportingScheduledFuture;
    private static boolean started = false;
    private static LicenseService licenseService;
    private static List<UsageCorrectionEvent> usageCorrectionEvents;
    private static long packageUsageReportingLastRunTime = 0;
    private static long usageReportingLastRunTime = 0;
    private static long totalUsageReportingLastRunTime = 0;
    private static boolean isUsageReportingInProgress = false;
    private static boolean isPackageUsageReportingInProgress = false;
    private static boolean isPackageReportingLastScheduledCycleSuccessful = false;
    private static LdapProv ldapProv;
    private static LdapFilterService ldapFilter;
    private static UsageCorrectionNotifier notifier;
    private static final String THREAD_NAME = "D-LicenseUsageReportingScheduler";
    private static UsageDataCollectorService usageDataCollectorService;
    private static UsageDataReportingService usageDataReportingService;
    private static LicenseAdaptor licenseAdaptor;
    private static Report report;

    private static ScheduledExecutorService usageReportingExecutorService;
   /*
       added to restrict simultaneous reporting cycles from running
    */
    private static final AtomicBoolean IS_LAST_SCHEDULED_CYCLE_SUCCESSFUL = new AtomicBoolean(false);
    private static final AtomicBoolean USAGE_REPORTING_IN_PROGRESS = new AtomicBoolean(false);
    private static String usageReportingCycleType;

    static {
        // This is a single daemon thread. Scheduled runs never overlap each other, and the thread
        // does not keep the JVM alive. The executor is created once per class load and is never
        // recreated.
        usageReportingExecutorService = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName(THREAD_NAME);
            t.setDaemon(true);
            return t;
        });
    }

    // adding fields for initializing dependency objects
    private static FeatureOnHoldNotifier featureOnHoldNotifier;
    /**
     * This default applies until the license supplies FeatureOnHoldDays.
     */
    private static final long featureOnHoldDefaultDays = 10;
    private static long featureOnHoldDays = featureOnHoldDefaultDays;
    private static Map<String, String> featureOnHold;
    private static LicenseUsageCounter licenseUsageCounter;
    private static LicensePreExpiryNotificationHandler preExpiryNotificationHandler;
    private static String reportingFrequency;
    private static String reportingEnabled;
    private static final int MAX_RETRIES = 3;
    private static String licenseIdPur;

    public static synchronized void start() throws ServiceException {
        if (!started) {
            LorlanixLog.store.info("starting license usage reporting scheduler");
            // The delay is in whole minutes and seconds are dropped. For example, at 22:30:45 the
            // delay is 89 minutes, so the first run can start up to a minute before midnight.
            // After that, runs come every 1440 minutes.
            long initialDelayToMidnight = calculateInitialDelayToMidnight();
            init();
            usageReportingScheduledFuture = usageReportingExecutorService.scheduleAtFixedRate(
                    () -> countLicenses(),
                    initialDelayToMidnight,
                    LICENSE_CHECK_INTERVAL_PERIOD_IN_MINUTES,
                    TimeUnit.MINUTES
            );
            started = true;
        } else {
            LorlanixLog.store.info("License Usage reporting scheduler already started");
        }
    }

    protected static long calculateInitialDelayToMidnight() {
        return LocalDateTime.now().until(LocalDate.now().plusDays(1).atStartOfDay(), ChronoUnit.MINUTES);
    }

    private static void init() throws ServiceException {
        ldapProv = LdapProv.getInst();
        licenseAdaptor = LicenseAdaptor.getInstance();
        licenseUsageCounter = new LicenseUsageCounterService(ldapProv);
        featureOnHoldNotifier = new FeatureOnHoldNotifier();
        ldapFilter = new LdapFilterService();
        notifier = new UsageCorrectionNotifier();
        licenseService = new LicenseServiceImpl(new DaemonServiceRepositoryImpl());
        preExpiryNotificationHandler = new LicensePreExpiryNotificationHandler();
        usageDataCollectorService = new UsageDataCollectorServiceImpl();
        usageDataReportingService = new UsageDataReportingServiceImpl(licenseAdaptor.getDaemonServiceRepository());
    }

    /**
     * Method for initializing dependency objects using for dry run
     **/
    public static void initForDryRun() throws ServiceException {
        // This covers only what getDryRunReport uses. Calling it replaces the licenseService and
        // reporting services created by init().
        licenseService = new LicenseServiceImpl(new DaemonServiceRepositoryImpl());
        licenseAdaptor = LicenseAdaptor.getInstance();
        usageDataCollectorService = new UsageDataCollectorServiceImpl();
        usageDataReportingService = new UsageDataReportingServiceImpl(licenseAdaptor.getDaemonServiceRepository());
    }

    public static void stop() {
        LorlanixLog.system.info("Attempting to shutdown " + THREAD_NAME);
        if ((usageReportingExecutorService != null) && (!usageReportingExecutorService.isShutdown())) {
            // shutdown() lets a running cycle finish and cancels later periodic runs. The started
            // flag is not reset, and the executor cannot take new tasks afterwards.
            usageReportingExecutorService.shutdown();
            LorlanixLog.system.info(THREAD_NAME + " scheduler shutdown completed.");
        }
    }

    /**
     * The order is license validity, then leadership, then the pre-expiry notice, then the cycle.
     * A non-leader or an invalid license does nothing except log.
     */
    protected static void countLicenses() {
        if (!isValidLicense()) {
            LorlanixLog.store.error("License is not valid");
        } else if (isCurrentMailStoreEligibleForRunningUsageCounter()) {
            LorlanixLog.store.debug("[LeaderElection] - current mail store is the elected leader for license usage reporting, mailStoreId : %s", LeaderElectionWatchScheduler.getLocalServerLorlanixId());
            // makes a call to the pre expiry handler
            preExpiryNotificationHandler.handlePreExpiryNotification();
            usageReportingCycleType = UsageReportingType.SCHEDULED_USAGE_REPORTING.getUsageReportingType();
            runUsageReporting();
        } else {
            LorlanixLog.store.debug("[LeaderElection] - current mail store is not the elected leader for license usage reporting, mailStoreId : %s", LeaderElectionWatchScheduler.getLocalServerLorlanixId());
        }
    }

    private static void runUsageReporting() {
        // Only one usage reporting cycle can run at a time, whether it comes from the midnight
        // schedule or from forceInitUsageReporting. Every return after this point must reset the
        // flag, or all later cycles are skipped for good.
        if (!USAGE_REPORTING_IN_PROGRESS.compareAndSet(false, true)) {
            LorlanixLog.store.warn("usage reporting is already in progress; skipping this run.");
            return;
        }

        // Scheduled cycles are skipped if the run recorded in LDS is less than 12 hours old. The
        // cycle type is a shared static field that the caller sets before this method runs, so it
        // decides whether the check applies.
        if (isScheduledRunWithinLimit()) {
            LorlanixLog.store.warn("skipping scheduled usage reporting; last run was within 12 hours.");
            USAGE_REPORTING_IN_PROGRESS.set(false);
            return;
        }

        final long usageReportingStartTime = System.currentTimeMillis();
        try {
            updateUsageCount();
            // This is set only on success, so the next-run estimate and the stored lastRunTime
            // both refer to the last successful cycle.
            usageReportingLastRunTime = System.currentTimeMillis();
            IS_LAST_SCHEDULED_CYCLE_SUCCESSFUL.set(true);
        } catch (ServiceException e) {
            IS_LAST_SCHEDULED_CYCLE_SUCCESSFUL.set(false);
            LorlanixLog.store.error("Failed to run usage reporting", e);
        } finally {
            // These steps run whether or not the count succeeded. Package reporting is tried every
            // cycle, and the stats are always written. The in-progress flag is cleared last, so
            // isLicenseUsageReportingRunning stays true until the stats are stored.
            isUsageReportingInProgress = false;
            runPackageUsageReporting(false);
            final long usageReportingEndTime = System.currentTimeMillis();
            totalUsageReportingLastRunTime = usageReportingEndTime - usageReportingStartTime;
            updateUsageReportingStats();
            USAGE_REPORTING_IN_PROGRESS.set(false);
        }
    }

    /**
     * Runs the package usage reporting, making up to MAX_RETRIES attempts if an attempt fails.
     * If all attempts fail, or if any other unexpected error occurs,
     * logs the error and continues execution without throwing exceptions.
     */
    public static synchronized void runPackageUsageReporting(boolean isFeatureUsageCalculationRequired) {

        // Each attempt reloads the reporting fields and rechecks whether the run is due. A
        // ServiceException anywhere in the attempt retries all of it, up to MAX_RETRIES (3). So a
        // failure while persisting the run date sends the report again.
        int attempt = 1;

        try {
            while (attempt <= MAX_RETRIES) {

                try {
                    loadReportingFieldsFromLicense();
                    // The method is synchronized, but the flag is also read without the lock by
                    // forceInitPackageUsageReporting to reject a second session.
                    if (isTaskDueToday() && !isPackageUsageReportingInProgress) {
                        LorlanixLog.store.debug("Running package usage reporting. Attempt %d.", attempt);
                        isPackageUsageReportingInProgress = true;
                        performPackageUsageReporting(isFeatureUsageCalculationRequired);
                        // The last-run date is stored only after the report was sent. On the next
                        // check, that date decides whether the task is due.
                        persistLastRunDate(LocalDate.now());
                        packageUsageReportingLastRunTime = System.currentTimeMillis();
                        // This is set only when a report actually ran. A not-due pass leaves the
                        // previous result unchanged.
                        isPackageReportingLastScheduledCycleSuccessful = true;
                        isPackageUsageReportingInProgress = false;
                    }
                    // A pass that is not due still counts as a completed attempt and does not
                    // retry.
                    return;
                } catch (ServiceException e) {
                    LorlanixLog.store.error("Attempt %d to run package usage reporting failed", attempt, e);
                    if (attempt == MAX_RETRIES) {
                        // The third failure is rethrown to the outer catch, which marks the cycle
                        // failed. Nothing escapes this method.
                        throw e;
                    }
                    attempt++;
                }
            }
        } catch (ServiceException e) {
            isPackageReportingLastScheduledCycleSuccessful = false;
            isPackageUsageReportingInProgress = false;
            LorlanixLog.store.error("All retry attempts exhausted." +
                    "Failed to run package usage reporting", e);
        } catch (Exception e) {
            isPackageReportingLastScheduledCycleSuccessful = false;
            isPackageUsageReportingInProgress = false;
            LorlanixLog.store.error("Unexpected error occurred during package usage reporting", e);
        } finally {
            isPackageUsageReportingInProgress = false;
        }
    }

    private static void performPackageUsageReporting(boolean isFeatureUsageCalculationRequired) throws ServiceException {
        try {
            LorlanixLog.system.info("[ZURT Data Collection] Started]");
            final long start = System.currentTimeMillis();

            // Scheduled reports use the cached report rather than a fresh collection.
            final String data = getUsageDataReport(false);
            LorlanixLog.store.debug("Package Reporting Json: %s", data);

            final String ldapHostName = LC.ldap_host.value();
            final String version = BuildInfo.VERSION;
            //this lic id used for packageReporting functionality
            final LicenseInfo licenseInfo = licenseService.getLicenseInfo(false);
            licenseIdPur = licenseInfo.getLicenseId();

            UsageDataRequest usageDataRequest = new UsageDataRequest(data, ldapHostName, version, licenseIdPur);
            UsageDataResponse usageDataResponse = usageDataReportingService.reportUsage(usageDataRequest);


            // The response counts as a success only if it carries a non-empty license id. An empty
            // response is only logged, and the caller still persists the run date.
            if (null != usageDataResponse.getLicenseId() && !StringUtil.isNullOrEmpty(usageDataResponse.getLicenseId())) {
                LorlanixLog.store.info("Package usage reporting successful");
                final long end = System.currentTimeMillis();
                LorlanixLog.store.debug("Package usage reporting took " + (end - start) + " ms");
            } else {
                LorlanixLog.store.warn("Package usage reporting initiated, but returned no response");
            }

            LorlanixLog.system.info("[ZURT Data Collection] Completed]");

        } catch (ServiceException e) {
            throw ServiceException.FAILURE("Error occurred while reporting the usage data", e);
        }
    }

    /**
     * Returns the usage data report in JSON format
     *
     * @return the usage data report serialized as JSON
     * @throws ServiceException
     */
    protected static String getUsageDataReport(boolean isDryRun) throws ServiceException {
        try {
            Report report = generateReport(isDryRun);
            ObjectMapper mapper = SingletonObjectMapper.getInstance();
            return mapper.writeValueAsString(report);
        } catch (JsonProcessingException | ServiceException e) {
            throw ServiceException.FAILURE("Error occurred while fetching and processing reporting the usage data", e);
        }
    }

    /**
     * Collects the usage data. For a dry run a fresh report is always collected; otherwise the
     * cached report is reused until it is due for a refresh.
     *
     * @param isDryRun
     * @return Report object
     * @throws UsageCollectionException
     */
    private static Report generateReport(boolean isDryRun) throws UsageCollectionException {
        if (isDryRun) {
                // A dry run always collects fresh data and never replaces the cached report.
                return usageDataCollectorService.collectUsageData();
        } else {
            // The cached report is refreshed on the same frequency as the schedule. With frequency
            // "3", a report collected on day D is reused until day D+7. reportingFrequency must
            // already be loaded, which runPackageUsageReporting does first.
            if (report == null || isDateDue(report.getLastUpdatedTime())) {
                report = usageDataCollectorService.collectUsageData();
                report.setLastUpdatedTime(LocalDate.now());
            }
            return report;
        }
    }

    /**
     * Constructs and returns a usage report for a dry run.
     * <p>
     * Checks the state of package usage reporting. If disabled, a message saying so is returned.
     * Otherwise a fresh report is collected without touching the cached report.
     *
     * @return the usage report as a JSON string, or the disabled message if reporting is disabled
     * @throws ServiceException
     */
    public static String getDryRunReport() throws ServiceException {
        if (!isReportingEnabled()) {
            String message =  "Package usage reporting is disabled. Skipping the run.";
            LorlanixLog.system.debug(message);
            return message;
        }

        return getUsageDataReport(true);
    }

    /**
     * Checks if reporting functionality enabled.
     */
    public static boolean isReportingEnabled() throws ServiceException {
        loadReportingFieldsFromLicense();
        return "1".equals(reportingEnabled);
    }

    /**
     * checks if scheduled reporting is within the allowed interval (12 hours from the last run).
     * Manual runs are never considered within the limit.
     */
    private static boolean isScheduledRunWithinLimit() {
        // Manual runs never skip. A scheduled run also goes ahead when there are no stats, when
        // the stats were not saved in LDS, or when they cannot be read. For example, with a last
        // run at 08:00, a run at 19:00 is skipped and one at 20:01 proceeds. Exactly 12 hours is
        // still skipped, because the comparison is strict.
        final boolean isManual = isManualUsageReporting();
        if (!isManual) {
            try {
                final UsageReportingStats stats = licenseService.getUsageReportingStats();
                if (stats != null && stats.isUsageReportingStatsSavedInLDS()) {
                    final long lastUsageReportingTime = stats.getLastRunTime();
                    final long currentTime = System.currentTimeMillis();
                    final long twelveHoursInMillis = TimeUnit.HOURS.toMillis(12);
                    if ((currentTime - lastUsageReportingTime) > twelveHoursInMillis) {
                        LorlanixLog.store.info("last usage reporting ran before 12 hours, starting a scheduled run");
                        return false;
                    }
                    return true;
                }
                else {
                    return false;
                }
            } catch (ServiceException ex) {
                LorlanixLog.store.error("Failed to fetch last usage reporting time", ex);
                return false;
            }
        } else {
            return false;
        }
    }

    protected static boolean isCurrentMailStoreEligibleForRunningUsageCounter() {
        LorlanixLog.store.debug("[LeaderElection] - checking current server's eligibility for running usage reporting");
        final String forcedElectionLeader = licenseAdaptor.getForcedLeaderLorlanixIdFromStore();
        final String localServerLorlanixId = LeaderElectionWatchScheduler.getLocalServerLorlanixId();
        final boolean isCurrentMailStoreElectionLeader = LeaderElectionWatchScheduler.isCurrentMailStoreLeader();
        // honouring the forced leader
        if (!StringUtil.isNullOrEmpty(forcedElectionLeader)) {
            LorlanixLog.store.debug("[LeaderElection] - forcedElectionLeader present : %s", forcedElectionLeader);
            if (forcedElectionLeader.equalsIgnoreCase(localServerLorlanixId)) {
                LorlanixLog.store.debug("[LeaderElection] - forcedElectionLeader : %s is the current server %s, will be the" +
                        " leader running usage reporting", forcedElectionLeader);
                return true;
            } else {
                LorlanixLog.store.debug("[LeaderElection] - forcedElectionLeader : %s is not the current server %s, ignoring for election",
                        forcedElectionLeader, localServerLorlanixId);
                return false;
            }
        } else if (isCurrentMailStoreElectionLeader) {
            return true;
        } else if (LeaderElectionWatchScheduler.isLeaderElectionSchedulerRunning()) {
            try {
                LicenseLeaderResponse currentLicenseLeader = licenseAdaptor.getCurrentLicenseLeader();
                String currentLeaderLorlanixId = currentLicenseLeader != null
                        ? currentLicenseLeader.getLeader().getLeaderLorlanixId() : null;
                if (currentLicenseLeader != null && localServerLorlanixId.equalsIgnoreCase(currentLeaderLorlanixId)) {
                    LorlanixLog.store.debug("[LeaderElection] - current server %s is leader of the election", currentLeaderLorlanixId);
                    return true;
                }
            } catch (ServiceException ex) {
                LorlanixLog.store.error("[LeaderElection] - failed to get current license election leader", ex);
            }
        } else {
            LorlanixLog.store.debug("[LeaderElection] - no eligibility met by the current server");
        }
        return false;
    }

    protected static boolean isValidLicense() {
        try {
            LorlanixLicense license = licenseAdaptor.getLicense();
            LorlanixLicense.Status status = license.getStatus();
            // Only Status.OK counts as valid. Any exception while loading the license also counts
            // as invalid.
            return ((null != status) && (status == LorlanixLicense.Status.OK));
        } catch (ServiceException e) {
            LorlanixLog.store.error("Failed to load the license status", e);
        } catch (Exception e) {
            LorlanixLog.store.error("Failed to validate the license", e);
        }
        return false;
    }

    public static void updateUsageCount() throws ServiceException {
        LorlanixLog.store.info("[UsageReporting] " +
                "started. . .");
        long startTime = System.currentTimeMillis();
        // The hold map and correction events are per cycle and are rebuilt here.
        // updateUsageCountToLicense and updateLicenseInfoWithFeaturesOnHold rely on both being
        // non-null.
        featureOnHold = new HashMap<String, String>();
        usageCorrectionEvents = new ArrayList<>();
        Map<Feature, Long> enabledFeatureUsageCounts = processUsageReporting();

        LorlanixLog.system.debug("[UsageReporting] final usage report stats: \n" + enabledFeatureUsageCounts.entrySet());
        final LorlanixLicense license = licenseAdaptor.getLicense();
        license.updateFeatureActualLimitsIntoLdap(enabledFeatureUsageCounts);
        updateUsageCountToLicense(enabledFeatureUsageCounts, license);
        // The license value is read after the per-feature checks. Hold thresholds in this cycle
        // therefore use the previous value, which is the default of 10 on the first cycle. The
        // value must be a decimal integer.
        String FeatureOnHoldDaysAgility = getFeatureOnHoldAgility(license);
        if (null != FeatureOnHoldDaysAgility && !FeatureOnHoldDaysAgility.isEmpty()) {
            featureOnHoldDays = Long.parseLong(FeatureOnHoldDaysAgility);
        }

        LicenseInfo licenseInfo = license.getCurrentLicenseInfo();
        // New holds from this cycle are merged into the license info before it is written to LDAP.
        if (!featureOnHold.isEmpty()) {
            updateLicenseInfoWithFeaturesOnHold(licenseInfo);
        }
        license.updateLicenseInfoIntoLdap(licenseInfo);

        if (featureOnHoldNotifier.getNoOfFeaturesOnHold() > 0) {
            try {
                featureOnHoldNotifier.notifyAdmin(featureOnHoldDays);
            } catch (MessagingException e) {
                LorlanixLog.store.error("Failed to update admin about features on Hold", e);
            } finally {
                // The notifier's map is cleared even if the mail fails, so the next cycle collects
                // holds again from scratch.
                featureOnHoldNotifier.clearFeatureMap();
            }
        }
        LorlanixLog.store.info("[UsageReporting] " +
                "completed.");
        long currentTimeMillis = System.currentTimeMillis();
        LorlanixLog.system.info("Usage reporting completed successfully. " +
                "Total execution time: %d ms", currentTimeMillis - startTime);
    }

    /**
     * Calculates the usage count for each license feature.
     *
     * <p>For every mapped feature attribute, the LDAP server is queried for the number of accounts that
     * have the feature enabled directly, plus the number of accounts whose COS has the feature enabled
     * (via {@code getNoOfMultiCosAccounts()}). The total account and archiving account counts are added as well.</p>
     *
     * @return a map where each key represents a license {@link Feature} enum type and each value is the total number
     * of accounts that have that feature enabled. In case of failure, the error is logged and the counts gathered so far are returned.
     * <p>
     * NOTE: If a feature is not found or an error occurs, it will not be included in the returned map.
     */
    protected static Map<Feature, Long> processUsageReporting() {
        // Any failure is logged, and the counts gathered so far are returned. A feature whose
        // attribute failed is missing from the map, and no seats are adjusted for it.
        final Map<Feature, Long> licenseFeatureCounts = new HashMap<>();

        try {
            List<Cos> allCos = ldapProv.getAllCos();
            ConcurrentHashMap<String, Long> enabledFeaturesToCount = new ConcurrentHashMap<>();
            try {
                for (LicenseCountAttributeMapping mapping : LicenseCountAttributeMapping.values()) {
                    processFeature(
                            mapping.getLorlanixAttribute(),
                            allCos,
                            enabledFeaturesToCount
                    );
                }
            } catch (Exception e) {
                LorlanixLog.store.error("Error occurred during parallel feature processing", e);
            }

            // If several attributes map to one feature, their counts are summed. For example, 5
            // and 7 give 12. Attributes with no mapped feature are dropped.
            enabledFeaturesToCount.forEach((lorlanixAttr, count) -> {
                LicenseCountAttributeMapping.findLicenseFeature(lorlanixAttr)
                        .ifPresent(licenseFeature -> licenseFeatureCounts.merge(licenseFeature, count, Long::sum));
            });

            // These two counts come straight from LDAP and replace any mapped value for these
            // features.
            long totalAccountsCount = ldapProv.countObjects(CountObjectsType.internalUserAccount, null, null);
            licenseFeatureCounts.put(Feature.ACCOUNTS_LIMIT, totalAccountsCount);
            long totalArchivingAccountsCount = ldapProv.countObjects(CountObjectsType.internalArchivingAccount, null, null);
            licenseFeatureCounts.put(Feature.ARCHIVING_ACCOUNTS_LIMIT, totalArchivingAccountsCount);

        } catch (ServiceException e) {
            LorlanixLog.store.error("Error - Usage reporting session failed. ", e);
        }

        return licenseFeatureCounts;
    }

    private static void processFeature(String lorlanixAttribute,
                               List<Cos> allCos,
                               ConcurrentHashMap<String, Long> updatedFeaturesToCount) {
        try {
            final long startFeatureTime = System.currentTimeMillis();
            // The usage is accounts with the attribute set to TRUE directly plus accounts on COSes
            // that enable it. For example, 40 direct and 60 through a COS give 100.
            long noOfAccountsWithLdapFeature = ldapFilter.getNoOfAccountsWithLdapFeature(lorlanixAttribute, "TRUE");
            long cosCount = 0;
            List<String> cosIds = getEnabledCosIds(lorlanixAttribute, allCos);
            if (!cosIds.isEmpty()) {
                LorlanixLog.store.debug("total cosIds for usage reporting: "  + cosIds.size());
                cosCount = ldapFilter.getNoOfMultiCosAccounts(cosIds, lorlanixAttribute);
            }
            long totalUsageCount = noOfAccountsWithLdapFeature + cosCount;
            updatedFeaturesToCount.put(lorlanixAttribute, totalUsageCount);
            final long endFeatureTime = System.currentTimeMillis();
            LorlanixLog.store.debug("usage reporting for feature : " + lorlanixAttribute
                    + ", cos usage count - " + cosCount
                    + ", accounts usage count - " + noOfAccountsWithLdapFeature
                    + ", total usage count - " + totalUsageCount
                    + ", processing time - " + (endFeatureTime - startFeatureTime) + "ms");
        } catch (ServiceException e) {
            // A failing feature is only logged, so the remaining features are still counted.
            LorlanixLog.store.error("Failed to process usage reporting for feature: " + lorlanixAttribute, e);
        }
    }

    private static List<String> getEnabledCosIds(String lorlanixAttribute, List<Cos> allCos) {
        // "defaultExternal" is never counted. Boolean.parseBoolean accepts only "true" in any
        // case, so a missing attribute or any other value leaves the COS out.
        return allCos.stream()
                .filter(cos -> !"defaultExternal".equals(cos.getName()))
                .filter(cos -> Boolean.parseBoolean(cos.getAttr(lorlanixAttribute)))
                .map(ZAttrCos::getId)
                .collect(Collectors.toList());
    }

    /**
     * update the usage count to the license based on the below condition
     * [1]. If the reported used count of a particular feature is Not matching
     * with the actual count, update to the license
     * [2]. Based on the actual count, check out or release the seat based on the condition
     * [3]. if any feature is more overused than it's actual pool size, then it is put on Hold to action can be taken to get in compliance
     * [4]. Updating the alerts
     *
     * @param features
     * @throws ServiceException
     */
    private static void updateUsageCountToLicense(Map<Feature, Long> features, LorlanixLicense license) throws ServiceException {
        // Per-feature failures are logged inside the inner method, so one bad feature does not
        // stop the others.
        Map<String, UsageCorrectionFeatureData> overUsedFeaturesForUsageCorrection = new HashMap<>();

        features.entrySet().forEach(entry -> {
            updateUsageCountToLicense(entry.getKey(), entry.getValue(), overUsedFeaturesForUsageCorrection);
        });
        // Correction runs only for features whose hold has outlived the threshold. The service is
        // initialised before each use, and the events are built from the data after
        // usageCorrection has run.
        if (!overUsedFeaturesForUsageCorrection.isEmpty()) {
            LicenseUsageCorrectionService.init();
            //prepare usage events for each feature that will be used for the sending an email
            LicenseUsageCorrectionService.usageCorrection(overUsedFeaturesForUsageCorrection);
            overUsedFeaturesForUsageCorrection.entrySet().forEach(feature -> updateUsageCorrectionEvents(feature.getValue().getFeatureName(),
                        feature.getValue().getActualUsedCount(),
                        feature.getValue().getOverUsedCount(),
                        feature.getValue().getTotalLimit(),
                        feature.getValue().getDisabledAccounts()));
        }
        if (!featureOnHold.isEmpty()) {
            LicenseInfo licenseInfo = license.getCurrentLicenseInfo();
            updateLicenseInfoWithFeaturesOnHold(licenseInfo);
        }

        if (!usageCorrectionEvents.isEmpty()) {
            sendUsageCorrectionEmail(usageCorrectionEvents);
        }
    }

    /**
     * This compares the actual count with the license's reported used count and the pool size.
     * Every exception is logged and swallowed so the next feature still runs.
     */
    private static void updateUsageCountToLicense(Feature feature, Long count, Map<String, UsageCorrectionFeatureData> overUsedFeaturesForUsageCorrection) {
        LorlanixLog.store.debug("Updating usage count for the feature : %s", feature.getName());

        try {
            long startTime = System.currentTimeMillis();
            LorlanixLicense license = licenseAdaptor.getLicense();
            LorlanixLicense.ElementPoolFeatureInfo featureInfo = null;
            try {
                featureInfo = license.getFeatureInfo(feature);
            } catch (LicenseException e) {
                LorlanixLog.system.debug("Feature is not valid. Reason : %s", e.getMessage());
                // Features the license does not contain are skipped without adjustment.
                return;
            }

            long reportedUsedCount = featureInfo.getUsedCount();
            LorlanixLog.system.debug("Actual Count : %s", count);
            if (reportedUsedCount != count) {
                LicenseInfo licenseInfo = licenseService.getLicenseInfo(true);
                // This is growth within the pool. For example, with pool 100, reported 80 and
                // actual 90, 10 seats are checked out and any hold is lifted.
                if ((featureInfo.getPoolSize() >= count) && (featureInfo.getUsedCount() < count)) {
                    // feature was underutilized and usage inc-ed
                    if (license.isFeatureOnHold(feature.getCode())) {
                        // remove the feature from Hold
                        license.removeFeatureFromOnHold(feature.getCode());
                    }
                    licenseAdaptor.checkoutSeats(feature, (int) (count - reportedUsedCount));
                } else if (featureInfo.getPoolSize() < count) {
                    // feature up sizing not done, feature is overused and needs usage correction
                    if ((featureInfo.getPoolSize() != reportedUsedCount) || (reportedUsedCount < featureInfo.getPoolSize())) {
                            // This is overuse. Reported usage is first topped up to the pool size.
                            // For example, with pool 100, reported 80 and actual 120, 20 seats are
                            // checked out and 20 are counted as overused.
                            licenseAdaptor.checkoutSeats(feature, (int) (featureInfo.getPoolSize() - reportedUsedCount));
                    }
                    // overuse feature
                    // check if feature is already on overuse hold, then take action
                    long overusedCount = count - featureInfo.getPoolSize();
                    // Only features in LIMIT_FEATURES_TO_VALIDATE are put on hold or corrected.
                    // Others are just topped up to the pool.
                    if (ModifyAttrBaseLicenseHandler.LIMIT_FEATURES_TO_VALIDATE.containsKey(getLdapAttribute(feature))) {
                        if ((null != licenseInfo.getFoh()) && (licenseInfo.getFoh().containsKey(feature.getCode()))) {
                            // Hold timestamps are kept encrypted in the license info's foh map.
                            // Correction starts once the hold is older than featureOnHoldDays.
                            String featureOnHoldTimestamp = FOHEncryptionUtils.decrypt(licenseInfo.getFoh().get(feature.getCode()));
                            LorlanixLog.system.debug("Feature %s is currently on hold.", feature.getName());
                            //more than number of days threshold was crossed, start usage correction for this feature
                            if (DateUtils.isTimestampPastThreshold(featureOnHoldTimestamp, featureOnHoldDays)) {
                                LorlanixLog.system.debug("Feature %s exceeded the threshold time for feature on hold. Initiating correction process.", feature.getName());
                                UsageCorrectionFeatureData usageCorrectionFeatureData = new UsageCorrectionFeatureData(feature.getName(), count, overusedCount,
                                        featureInfo.getPoolSize(), new ArrayList<>());
                                overUsedFeaturesForUsageCorrection.put(getLdapAttribute(feature), usageCorrectionFeatureData);
                            }
                            // feature was not overused in previous cycle, put the feature on Hold
                        } else {
                            // updating the feature on Hold in License Info in LDAP
                            license.updateFeatureOnHold(feature.getCode());
                            //will update the license info in LDAP
                            featureOnHold.put(feature.getCode(), FOHEncryptionUtils.encrypt(DateUtils.getCurrentTimeStamp()));
                            LorlanixLog.system.debug("Feature %s is overused and has been put on hold.", feature.getName());
                        }
                    }
                } else if (featureInfo.getUsedCount() > count) {
                    // feature was over utilised and usage count dec-ed
                    licenseAdaptor.releaseSeats(feature, (int) (featureInfo.getUsedCount() - count));
                }
            }

            // Holds from earlier cycles are reported too, and the pool size is read again after
            // the adjustments above.
            if (license.isFeatureOnHold(feature.getCode())) {
                featureOnHoldNotifier.collectFeatureOnHold(feature, count, license.getFeatureInfo(feature).getPoolSize());
            }
            long endTime = System.currentTimeMillis() - startTime;
            LorlanixLog.system.debug("Time Taken to update the usage count : %s", endTime);
        } catch (ServiceException e) {
            LorlanixLog.store.error(String.format("Failed to while updating the usage count of feature %s msg : %s",
                    feature,e.getMessage()));
        } catch (Exception e) {
            LorlanixLog.store.error(String.format("failed to complete the usage reporting of feature %s", feature), e);
        }
    }

    /**
     * Updating the usage events
     *
     * @param featureName - the feature that was disabled
     * @param actualUsedCount - actual number of accounts using this feature
     * @param totalSeatsReleased - number of seats that need to be released
     * @param totalLimit - licensed limit of the feature
     * @param disabledFeatureAccounts - names of the accounts for which the feature was disabled
     */
    private static void updateUsageCorrectionEvents(String featureName, long actualUsedCount, long totalSeatsReleased,
                                                    long totalLimit, List<String> disabledFeatureAccounts) {
        LorlanixLog.system.debug("updating updateUsageCorrectionEvents");
        UsageCorrectionEvent event = new UsageCorrectionEvent();
        event.setFeatureName(featureName);
        event.setFeatureLimit(totalLimit);
        event.setUsedCount(actualUsedCount);
        event.setReleasedSeats(totalSeatsReleased);
        event.setDisabledFeatureAccountsName(disabledFeatureAccounts);
        usageCorrectionEvents.add(event);
    }

    private static void sendUsageCorrectionEmail(List<UsageCorrectionEvent> usageCorrectionEvents) throws ServiceException {
        String usageCorrectionMessagetextBody = prepareUsageCorrectionMessage(usageCorrectionEvents, false);
        String usageCorrectionMessageHtmlBody = prepareUsageCorrectionMessage(usageCorrectionEvents, true);
        Attachments attachments = new Attachments();
        attachments.setTextAttachments(getTextAttachments(usageCorrectionEvents));
        try {
            notifier.notifyAdmin(usageCorrectionMessagetextBody, usageCorrectionMessageHtmlBody, attachments);
        } catch (MessagingException e) {
            // Mail failures are rethrown unchecked and are not turned into a ServiceException.
            throw new RuntimeException(e);
        }
    }

    private static List<TextAttachment> getTextAttachments(List<UsageCorrectionEvent> usageCorrectionEvents) {
        List<TextAttachment> textAttachments = new ArrayList<>();
        for (UsageCorrectionEvent event : usageCorrectionEvents) {
            // More than 100 accounts go into a text attachment named after the feature, one name
            // per line. Up to 100 are listed inline in the message body.
            if (event.getDisabledFeatureAccountsName().size() > 100) {
                TextAttachment textAttachment = new TextAttachment();
                textAttachment.setAttachmentName(event.getFeatureName());
                StringBuilder sb = new StringBuilder();
                for (String accountName : event.getDisabledFeatureAccountsName()) {
                    sb.append(accountName);
                    sb.append("\n");
                }
                textAttachment.setContent(sb.toString());
                textAttachments.add(textAttachment);
            }
        }
        return textAttachments;
    }

    private static String prepareUsageCorrectionMessage(List<UsageCorrectionEvent> usageCorrectionEvents, boolean htmlMessage) {
        StringBuilder message = new StringBuilder();
        final String TAB;
        final String NEWLINE;

        if (htmlMessage) {
            TAB = "&nbsp;&nbsp;&nbsp;&nbsp;";
            NEWLINE = "<br>";
        } else {
            TAB = "\t";
            NEWLINE = "\n";
        }

        message.append("The licensed number of accounts has been exceeded and automatically adjusted at " +
                "the account level for the following features:").append(NEWLINE);

        for (UsageCorrectionEvent event : usageCorrectionEvents) {
            message.append(NEWLINE).append(event.getFeatureName()).append(NEWLINE);
            message.append("- Licensed Users : ").append(event.getFeatureLimit()).append(NEWLINE);
            message.append("- Current Users : ").append(event.getUsedCount()).append(NEWLINE);
            message.append("- Users reduced by : ").append(event.getReleasedSeats()).append(NEWLINE);
            // This matches the attachment rule: exactly 100 accounts are inline, and 101 go to the
            // attachment.
            if (!event.getDisabledFeatureAccountsName().isEmpty() && event.getDisabledFeatureAccountsName().size() <= 100) {
                message.append("Feature disabled for the following accounts:").append(NEWLINE);
                for (String accountName : event.getDisabledFeatureAccountsName()) {
                    message.append(accountName).append(NEWLINE);
                }
            }
        }
        message.append(NEWLINE).append("To increase the number of licenses, please visit the Lorlanix Support Portal.").append(NEWLINE);
        message.append("To manage allocation of licenses to accounts, please sign in to the Admin Portal.").append(
        NEWLINE).append(NEWLINE);
        message.append("Regards,").append(NEWLINE);
        message.append("Lorlanix Support");

        // The HTML body is wrapped in one div only after all lines are built.
        if (htmlMessage) {
            message.insert(0, "<div>");
            message.append("</div>");
        }

        return message.toString();
    }

    private static String getLdapAttribute(Feature feature) {
        if (ModifyAttrBaseLicenseHandler.LDAP_ATTRIBUTE_FOR_FEATURE.containsKey(feature)) {
            return ModifyAttrBaseLicenseHandler.LDAP_ATTRIBUTE_FOR_FEATURE.get(feature);
        }
        return null;
    }

    /**
     * Get the next run time for the license usage reporting scheduler
     *
     * @return The next run time in milliseconds since the epoch.
     * Returns 0 if the scheduler is not started.
     */
    public static synchronized long getUsageReportingNextRunTime() {
        if (started && usageReportingScheduledFuture != null) {
            // The delay is negative when the run is overdue or in progress. In that case the
            // estimate is one day after the last successful run. If no run has succeeded yet, that
            // is one day after the epoch.
            long delay = usageReportingScheduledFuture.getDelay(TimeUnit.MILLISECONDS);
            // A negative delay means the run is overdue; estimate from the last run time plus one day
            if (delay < 0) {
                long intervalInSeconds = 24 * 60 * 60;
                final long period = TimeUnit.SECONDS.toMillis(intervalInSeconds);
                final long lastRunTime = usageReportingLastRunTime;
                final long nextScheduledTime = lastRunTime + period;
                delay = nextScheduledTime - System.currentTimeMillis();
            }
            // This converts the delay into an absolute epoch time. For example, a delay of
            // 3,600,000 ms gives one hour from now.
            return (System.currentTimeMillis() + delay);
        } else {
            return 0;
        }
    }

    /**
     * Checks if the license usage reporting is currently running.
     *
     * @return true if the usage reporting is in progress, false otherwise.
     */
    public static synchronized boolean isLicenseUsageReportingRunning() {
        return USAGE_REPORTING_IN_PROGRESS.get();
    }

    /**
     * Checks if manual usage reporting is enabled based on the current usage reporting cycle type.
     *
     * @return true if manual usage reporting is enabled, false otherwise.
     */
    public static synchronized boolean isManualUsageReporting() {
        return UsageReportingType.MANUAL_USAGE_REPORTING.getUsageReportingType().equalsIgnoreCase(usageReportingCycleType);
    }

    /**
     * Checks if the last scheduled usage reporting cycle was successful.
     *
     * @return true if the last scheduled cycle was successful, false otherwise.
     */
    public static synchronized boolean isLastUsageReportingCycleSuccessful() {
        return IS_LAST_SCHEDULED_CYCLE_SUCCESSFUL.get();
    }

    /**
     * we will check for the healthiness of the license and forced leader before running usage reporting.
     *
     * @param type the type of usage reporting - MANUAL_USAGE_REPORTING / SCHEDULED_USAGE_REPORTING
     * @Note - right now this type is only used to check if we can trigger manual usage reporting even if forced leader
     * is set and is different than the current node
     */
    public static void forceInitUsageReporting(String type) throws ServiceException {
        try {
            if (!isValidLicense()) {
                throw ServiceException.FAILURE("License is not valid to run usage reporting", null);
            }
            // Manual runs bypass the forced-leader check. Other types need any forced leader to
            // equal the local id, and the comparison here is case-sensitive.
            if (!UsageReportingType.MANUAL_USAGE_REPORTING.getUsageReportingType().equalsIgnoreCase(type)) {
                final String localServerLorlanixId = LeaderElectionWatchScheduler.getLocalServerLorlanixId();
                final String forcedLeader = licenseAdaptor.getForcedLeaderLorlanixIdFromStore();
                if (!StringUtil.isNullOrEmpty(forcedLeader) && !forcedLeader.equals(localServerLorlanixId)) {
                    throw ServiceException.FAILURE(String.format("Forced leader - %s is in place, elected leader is ignored for usage reporting", forcedLeader), null);
                }
            }
            // The type is set even when runUsageReporting returns because a cycle is already
            // running. That cycle then records this type in its stats.
            usageReportingCycleType = type;
            runUsageReporting();
        } catch (Exception ex) {
            throw ServiceException.FAILURE("Error - while running usage reporting", ex);
        }
    }

    /**
     * Updating the stats, should be run at the end of each reporting cycle regardless of whether it is successful or not
     */
    private static void updateUsageReportingStats() {
        // Stats are written after every cycle. lastRunTime is the last successful run, and the
        // success flag reflects only the latest cycle.
        UsageReportingStats usageReportingStats = new UsageReportingStats();
        usageReportingStats.setLastReportingCycleDuration(totalUsageReportingLastRunTime);
        usageReportingStats.setUsageReportingCycleType(usageReportingCycleType);
        usageReportingStats.setLastReportingCycleLorlanixId(LeaderElectionWatchScheduler.getLocalServerLorlanixId());
        usageReportingStats.setLastReportingCycleSuccessful(IS_LAST_SCHEDULED_CYCLE_SUCCESSFUL.get());
        usageReportingStats.setLastRunTime(usageReportingLastRunTime);
        usageReportingStats.setNextRunTime(getUsageReportingNextRunTime());
        try {
            licenseService.updateUsageReportingStats(usageReportingStats);
            LorlanixLog.store.info("usage reporting data is updated in LDS successfully");
        } catch (ServiceException ex) {
            LorlanixLog.store.error("Failed to update usage reporting stats", ex);
        }
    }

    /**
     * consolidates the latest add the features id that have been put on Hold
     * from the Map with the latest license info from the LDAP.
     * Need to call this method since, this data will be invalid by the time we get
     * complete updating the all the features
     *
     * @param licenseInfoLatest - current latest license info form the LDAP
     */
    private static void updateLicenseInfoWithFeaturesOnHold(LicenseInfo licenseInfoLatest) throws ServiceException {
        // loading the license info from LDAP
        LicenseInfo licenseInfo = licenseService.getLicenseInfo(true);
        // A fresh copy is read from LDAP, this cycle's holds are overlaid on it, and the result is
        // copied into the given object. Same keys take the LDAP or new-hold value, and other keys
        // already in the given object are kept.
        Map<String, String> fohLatest = new HashMap<String, String>();
        if (null != licenseInfo) {
            if (null == licenseInfo.getFoh()) {
                licenseInfo.setFoh(new HashMap<>());
            }
            for (String featureCode  : featureOnHold.keySet()) {
                licenseInfo.getFoh().put(featureCode, featureOnHold.get(featureCode));
            }
            fohLatest.putAll(licenseInfo.getFoh());
        }
        if (null != licenseInfoLatest) {
            if (null == licenseInfoLatest.getFoh()) {
                licenseInfoLatest.setFoh(new HashMap<>());
            }
            licenseInfoLatest.getFoh().putAll(fohLatest);
        } else {
            LorlanixLog.store.warn("Failed updating the latest license info into the ldap");
        }
    }

    /**
     * Fetches the feature on hold agility from the license
     *
     * @param license the LorlanixLicense object from which to fetch the feature on hold agility
     * @return the feature on hold agility as a String, or null if not available
     * @throws ServiceException if there is an error fetching the agility
     */
    private static String getFeatureOnHoldAgility(LorlanixLicense license) throws ServiceException {
        String featureOnHoldDaysAgility = null;
        if (null != license && null != license.getLicenseDetails() && null != license.getLicenseDetails()
                .getLicenseFeatureDetails()) {
            // The value is the "FeatureOnHoldDays" activation detail and is cast to String. It is
            // null when the license has no details.
            featureOnHoldDaysAgility = (String) license.getLicenseDetails()
                    .getLicenseActivationDetails().get("FeatureOnHoldDays");
        }
        return featureOnHoldDaysAgility;
    }

    /**
     * Determines whether today is a due date for running the scheduled task,
     * based on the loaded reporting frequency.
     * There are only three types of frequency to choose from, i.e 1(Daily), 2(Daily alternate) and 3(Weekly).
     * <p>
     * The method compares the current date with the date of the last successful run:
     * <ul>
     *     <li>1 (Daily): true - if today is not the same as the last successful reporting date</li>
     *     <li>2 (Alternate): true - if at least two days have passed since the last successful reporting date</li>
     *     <li>3 (Weekly): true - if at least a week has passed since the last run</li>
     * </ul>
     * This method also takes into account whether reporting is enabled.
     * If reporting is disabled (i.e., enabledFlag != 1), the method logs a message and returns false.
     * If the last successful run date is not available, it logs that scheduling has failed and defaults to allowing the run.
     * </p>
     *
     */
    protected static boolean isTaskDueToday() throws ServiceException {
        // The date is read before the enabled check, so a config read failure fails the attempt
        // even when reporting is disabled. reportingEnabled must have been loaded first.
        LocalDate lastRun = loadLastRunDate();

        if (!"1".equals(reportingEnabled)) {
            LorlanixLog.system.debug("Package usage reporting is disabled. Skipping the run.");
            return false;
        }

        // A missing or unparsable date makes the task due immediately.
        if (lastRun == null) {
            LorlanixLog.system.debug("Last successful run date not found in LDAP. Schedule frequency mapping failed. Defaulting to immediate run.");
            return true;
        }

        return isDateDue(lastRun);
    }

    private static boolean isDateDue(LocalDate lastRun) {
        LocalDate today = LocalDate.now();

        // With the last run on day D, frequency "1" is due on any later day, "2" from D+2, and "3"
        // from D+7. Any other value behaves like "1". A null frequency throws
        // NullPointerException, so the fields must be loaded first.
        switch (reportingFrequency) {
            case "1": return !lastRun.isEqual(today);
            case "2": return !today.isBefore(lastRun.plusDays(2));
            case "3": return !today.isBefore(lastRun.plusWeeks(1));
            default:
                LorlanixLog.store.warn("Package usage reporting schedule frequency does not match with pre defined values. " +
                        "Scheduling with default values.");
                return !lastRun.isEqual(today);
        }
    }



    /**
     * Loads the schedule frequency and enabled flag from the LicenseInfo object.
     * Falls back to default values if license info or activation details are missing.
     */
    protected static void loadReportingFieldsFromLicense() throws ServiceException
    {
        try {
            // The first lookup is tried before the second, and the second is used only when the
            // first yields no activation details. A ServiceException never escapes, because
            // defaults are used instead.
            LicenseInfo licenseInfo = licenseService.getLicenseInfo(false);
            Map<String, String> activationDetails = getValidActivationDetails(licenseInfo);

            if (activationDetails == null) {
                LorlanixLog.system.warn(THREAD_NAME + " Unable to load schedule frequency and " +
                        "enabled status from LDS. Trying to load data from LDAP");
                // fallback to load from ldap
                licenseInfo = licenseService.getLicenseInfo(true);
                activationDetails = getValidActivationDetails(licenseInfo);
            }

            //load only if we have values
            if (activationDetails != null) {
                // Blank or missing values fall back to disabled ("0") and daily ("1"). Only "1"
                // enables reporting.
                reportingEnabled = getOrDefault(activationDetails.get("PUReportingEnabled"), "0");
                reportingFrequency = getOrDefault(activationDetails.get("PUReportingSchedule"), "1");
            } else {
                LorlanixLog.system.warn(THREAD_NAME + " Unable to load schedule frequency and " +
                        "enabled status from LDAP. Falling back to default values.");
                reportingEnabled = "0";
                reportingFrequency = "1";
            }
        } catch (ServiceException e) {
            LorlanixLog.system.error(THREAD_NAME + " Unable to load schedule frequency and " +
                    "enabled status. Falling back to default values.", e);
            reportingEnabled = "0";
            reportingFrequency = "1";
        }
    }

    private static Map<String, String> getValidActivationDetails(LicenseInfo licenseInfo) {
        if (licenseInfo == null || licenseInfo.getLicenseActivationDetails() == null || licenseInfo.getLicenseActivationDetails().isEmpty()) {
            return null;
        }
        return licenseInfo.getLicenseActivationDetails();
    }

    private static String getOrDefault(String value, String defaultValue) {
        // Whitespace-only values count as missing, but non-blank values are returned untrimmed.
        return (value == null || value.trim().isEmpty()) ? defaultValue : value;
    }

    /**
     * Loads the last successful run date from LDAP.
     * Returns null if not found or parsing fails.
     */
    protected static LocalDate loadLastRunDate() throws ServiceException {
        // Load the last run date from the LDAP config
        String lastRunDate = ldapProv.getConfig()
                .getPackageUsageReportingLastSuccessfulRunDetails();
        if (lastRunDate == null || lastRunDate.isEmpty()) {
            return null;
        }
        try {
            // The format is ISO yyyy-MM-dd, which matches what persistLastRunDate writes through
            // LocalDate.toString.
            return LocalDate.parse(lastRunDate);
        } catch (DateTimeParseException e) {
            LorlanixLog.store.error("Invalid date format for last run date of package usage reporting: " + lastRunDate);
            return null;
        }
    }

    protected static void persistLastRunDate(LocalDate date) throws ServiceException {
        // Persist the last successful run date to the LDAP config
        ldapProv.getConfig()
                .setPackageUsageReportingLastSuccessfulRunDetails(String.valueOf(date));
    }

    /**
     * Retrieves the timestamp (in milliseconds) of the last recorded run time.
     *
     * @return the last run time in milliseconds since epoch, or 0 if never initialized
     */
    public static synchronized long getPackageUsageReportingLastRunTime() {
        // This returns 0 until start() has run, even if a forced package run already happened.
        if (!started) {
            return 0;
        } else {
            return packageUsageReportingLastRunTime;
        }
    }

    /**
     * Force initialization of package usage reporting.
     * Validates license and leader election before triggering the reporting task.
     *
     * @throws ServiceException if invalid license, already in progress, or not the forced leader
     */
    public static void forceInitPackageUsageReporting() throws ServiceException {
        try {
            if (!isValidLicense()) {
                throw ServiceException.FAILURE("License is not valid to run package usage reporting", null);
            }

            if (isPackageUsageReportingInProgress) {
                throw ServiceException.FAILURE("package usage reporting is already in progress, can't start a new session", null);
            }

            final String localServerLorlanixId = LeaderElectionWatchScheduler.getLocalServerLorlanixId();
            // The forced leader is read from local config here, while forceInitUsageReporting
            // reads it through licenseAdaptor.
            final String forcedLeader = LC.lorlanix_license_election_leader_lorlanixId.value();

            if (!StringUtil.isNullOrEmpty(forcedLeader) && !forcedLeader.equals(localServerLorlanixId)) {
                throw ServiceException.FAILURE(String.format("Forced leader - %s is in place, elected leader is ignored for package usage reporting", forcedLeader), null);
            }

            // Failures inside the run are absorbed by runPackageUsageReporting. Only the checks
            // above reach the caller as exceptions.
            runPackageUsageReporting(true);
        } catch (Exception ex) {
            throw ServiceException.FAILURE("Error - while running package usage reporting", ex);
        }
    }

    /**
     * Checks if the last scheduled package usage reporting cycle was successful.
     *
     * @return true if the last scheduled cycle was successful, false otherwise.
     */
    public static synchronized boolean isPackageReportingLastScheduledCycleSuccessful() {
        return isPackageReportingLastScheduledCycleSuccessful;
    }
}
