/*
 * Fixed public string and number constants for the license code. They cover keys for keystore,
 * cache, offline activation, export and usage reporting data, response texts shared with other
 * modules, and date and time format patterns. Several values repeat under different names, so
 * equal text alone does not show which constant a value came from.
 */
package com.lorlanix.cs.license.common;

public class Constants {
    public static final String SIGNATURE = "signature";

    /** Keystore properties */
    public static final String AUTH_KEY = "authKey";
    public static final String ALIAS = "alias";
    public static final String KEYSTORE_PROP_TLS = "tls";

    /** Common response messages with other modules. */

    public static final String NALP_FEATURE_POOL_EMPTY = "Feature pool empty";
    /**
     * The NALP_ and LORLANIX_ authorization texts differ in wording ("Feature authorized for use"
     * against "Authorized for use"), so an exact match against one never matches the other.
     */
    public static final String NALP_FEATURE_AUTHORIZED = "Feature authorized for use";
    public static final String NALP_FEATURE_GRACE_PERIOD = "Feature is in grace period";
    public static final String LORLANIX_FEATURE_AUTHORIZED = "Authorized for use";
    public static final String LORLANIX_FEATURE_UN_AUTHORIZED = "Feature not authorized, contact lorlanix support for help.";
    public static final String LORLANIX_POOL_SIZE_NOT_AVAILABLE = "NOT AVAILABLE";
    public static final String POOL_SIZE_NOT_AVAILABLE_FOR_NORMAL_FEATURE = "This feature has no pool size";
    /**
     * Same value as AdminNotificationHandler.NEW_LINE_CHAR.
     */
    public static final String NEW_LINE = "\n";

    /** Cached strings **/
    public static final String CACHE_LICENSE_INFO_KEY = "licenseInfo";
    public static final String CACHE_LICENSE_STATUS_KEY = "licenseStatus";


    public static final String AA_SIGNATURE_FIELDS = "SignatureFields"; //Signature fields name which is used for validation from AA file.
    public static final String AA_SIGNATURE = "Signature"; //Signature field name in the AA file.
    /**
     * Four-digit year, then two-digit month and day separated by hyphens, ten characters in all;
     * VALID_FROM_PATTERN holds the identical pattern.
     */
    public static final String VALID_UNTIL_PATTERN = "yyyy-MM-dd";


    /**
     * Names of the response fields that carry the network daemon and product license fingerprints.
     */
    public static final String OFFLINE_NETWORK_ACT_CERT_RESPONSE_PARAM = "networkDaemonLicenseFingerprints";
    public static final String OFFLINE_PRODUCT_ACT_CERT_RESPONSE_PARAM = "productLicenseFingerprints";



    //offline activation constants
    public static final String OFFLINE_NETWORK_LICENSE_PARAM = "networkLicense";
    public static final String OFFLINE_PRODUCT_LICENSE_PARAM = "productLicense";
    public static final String OFFLINE_NETWORK_CERTIFICATE_PARAM = "networkLicenseActivatedCertificate";
    public static final String OFFLINE_PRODUCT_CERTIFICATE_PARAM = "productLicenseActivatedCertificate";
    public static final String ACTIVATED_LORLANIX_PRODUCT_VERSION = "productVersion";
    /**
     * Worded differently from DaemonServiceConstants.CERT_ALREADY_REQUESTED_ERROR, so an equals
     * check between the two texts is always false.
     */
    public static final String OFFLINE_DAEMON_CERT_REQ_ALREADY_MADE_ERROR = "Daemon Cert request already made";
    public static final String OFFLINE_DAEMON_NETSEAT_KEY = "netseat";

    public static final String GET_ACT_REQUEST = "GetActCertReq";
    public static final String GET_DE_ACT_REQUEST = "GetDeactCertReq";

    //license export constants
    public static final String EXPORT_START_TIME = "exportStartTime";
    public static final String EXPORT_END_TIME = "exportEndTime";

    //new line with tabs
    public static final String NEW_LINE_AND_TAB = "\n\t";

    public static final String LICENSE_DAEMON_SERVICE_HEALTH_CHECK_UP = "UP";

    // package usage reporting attributes
    public static final String AA_PACKAGE_USAGE_REPORTING_ENABLED = "PUReportingEnabled";
    public static final String AA_PACKAGE_USAGE_REPORTING_SCHEDULE = "PUReportingSchedule";

    /**
     * PUR_ENABLED, PUR_DAILY and REPORTING_CONF_DEFAULT all equal "1", so the value "1" alone does
     * not say which one is meant. The schedule values run 1, 2 and 3 for daily, alternate and
     * weekly.
     */
    public static final String PUR_ENABLED = "1";
    public static final String PUR_DAILY = "1";
    public static final String PUR_ALTERNATE = "2";
    public static final String PUR_WEEKLY = "3";

    public static final String REPORTING_CONF_DEFAULT = "1";
    /**
     * "0", against "1" for PUR_ENABLED.
     */
    public static final String REPORTING_CONF_ENABLED_DEFAULT = "0";

    public static final String MANUAL_USAGE_REPORTING_CURRENT_RUN_STATUS = "currentRunStatus";
    public static final String USAGE_REPORTING_NO_SESSION_DATA_AVAILABLE_RESPONSE = "No usage reporting session information is available.";
    public static final String USAGE_REPORTING_OTHER_SESSION_RUNNING = "Usage reporting session is in progress. Please try again later.";
    public static final String MANUAL_USAGE_REPORTING_IS_ACTIVELY_RUNNING = "isActivelyRunning";
    public static final String MANUAL_USAGE_REPORTING_LAST_RUN_TIME = "lastRunTime";
    public static final String MANUAL_USAGE_REPORTING_NEXT_RUN_TIME = "nextRunTime";
    public static final String USAGE_REPORTING_TOTAL_RUNTIME = "lastUsageReportingExecutionTime";
    public static final String FORCED_LEADER_HOST_NAME = "forcedLeaderHostName";
    public static final String MANUAL_USAGE_REPORTING_LAST_CYCLE_STATUS = "lastCycleStatus";

    public static final String MANUAL_USAGE_REPORTING_RUN_COMPLETED = "completed";
    public static final String MANUAL_USAGE_REPORTING_RAN_HOST = "lastUsageReportExecutionHost";
    public static final String USAGE_REPORTING_RUN_TYPE_MANUAL = "manual";
    public static final String USAGE_REPORTING_RUN_TYPE_SCHEDULED = "scheduled";

    public static final String USAGE_REPORTING_NO_ELECTED_LEADER = "no leader elected yet";
    public static final String MANUAL_USAGE_REPORTING_RUN_STARTED = "Usage reporting has started";

    public static final String MANUAL_USAGE_REPORTING_OPERATION_TYPE_RUN = "run";
    public static final String MANUAL_USAGE_REPORTING_OPERATION_TYPE_STATUS = "status";
    public static final String MANUAL_USAGE_REPORTING_CURRENT_LICENSE_LEADER = "currentLicenseLeader";

    public static final String LAST_USAGE_REPORTING_CYCLE_TYPE = "lastUsageReportingCycleType";
    /**
     * A long zero, unlike the string keys and texts around it.
     */
    public static final long MANUAL_USAGE_REPORTING_NOT_STARTED = 0;

    public static final String MANUAL_USAGE_REPORTING_LEADER_NOT_FOUND = "current leader is unavailable. please wait for the next election round or set zmlocalconfig to designate a new leader.";

    public static final String MANUAL_USAGE_REPORTING_SESSION_ALREADY_IN_PROGRESS = "usage reporting is already in progress, can't start a new session";
    public static final String MANUAL_USAGE_REPORTING_SESSION_ALREADY_IN_PROGRESS_STATUS = "usage reporting is already in progress, can't get status now";
    /**
     * Ends with a space after the dash, so an appended detail reads as "Error - detail".
     */
    public static final String MANUAL_USAGE_REPORTING_ERROR_MSG = "Error - ";
    public static final String MANUAL_PACKAGE_USAGE_REPORTING_SESSION_ALREADY_IN_PROGRESS = "package usage reporting is already in progress, can't start a new session";

    public static final String LICENSE_NEW_LEADER_ELECTED_EVENT = "LicenseLeaderElected";
    public static final String LICENSE_LEADER_RELEASED_EVENT = "LicenseLeaderReleased";

    public static final String FEATURE_ON_HOLD_DAYS = "FeatureOnHoldDays";

    /**
     * Fourteen digits with no separators: four for the year, then two each for month, day, hour
     * (HH runs 0 to 23), minute and second.
     */
    public static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";
    /**
     * d gives the day without a leading zero and MMMM gives the full month name, then a space and
     * the four-digit year, so day 5 of a month yields "5-" followed by the month name.
     */
    public static final String DATE_FORMAT_D_MMMM_YYYY = "d-MMMM yyyy";

    /**
     * Declared as long, so comparing it with an int count widens the int.
     */
    public static final long MAX_DISABLED_FEATURE_ACCOUNTS_PER_EMAIL = 100;
    public static final String TEXT_FILE_EXTENSION = ".txt";
    /**
     * Zero-width lookahead that splits before each capital not followed by another capital.
     * "featureOnHold" gives feature, On, Hold; "ABCDef" gives ABC, Def, because only D is followed
     * by a non-capital.
     */
    public static final String SPLIT_REGEX_CAPITAL_NOT_FOLLOWED_BY_ANOTHER = "(?=[A-Z](?![A-Z]))";

    public static final String NOT_AVAILABLE = "NA";
    public static final String VALID_FROM_PATTERN = "yyyy-MM-dd";

    /**
     * TIMESTAMP_FORMAT with a quoted literal Z appended; the quote makes Z plain text, so the
     * pattern itself sets no time zone. DATE_FORMAT_WITH_TIMESTAMP_TIMEZONE holds the identical
     * string.
     */
    public static final String UTC_TIMEZONE_FORMAT = "yyyyMMddHHmmss'Z'";
    public static final String DATE_FORMAT_WITH_TIMESTAMP_TIMEZONE = "yyyyMMddHHmmss'Z'";
    /**
     * A tz database zone id that TimeZone and ZoneId accept; unlike UTC, its offset changes with
     * daylight saving.
     */
    public static final String CT_TIMEZONE_ID = "America/Chicago";
    public static final String UTC_TIMEZONE_NAME = "UTC";
    public static final String ACCOUNTS_TYPE = "accounts";
    public static final String DOMAINS_TYPE = "domains";
    public static final String COSES_TYPE = "coses";
    public static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    public static final String NO_FORCED_LEADER = "NO_FORCED_LEADER";
    public static final String FORCED_LEADER_IN_STORE = "forcedLeaderInStore";
    public static final String RESET_FORCED_LEADER = "reset";
    public static final String LORLANIX_CREATE_TIMESTAMP = "lorlanixCreateTimestamp";
}
