/*
 * Constants for calls to the license daemon service. They are URL path templates whose brace
 * placeholders are filled per request, request parameter and response field names, and numeric
 * codes grouped by product license status, offline activation errors and feature status. Codes
 * from different groups reuse numbers (SUCCESS_CODE and REGULAR_ACTIVE are both 1), so a code can
 * only be read together with the group it belongs to.
 */
package com.lorlanix.cs.license.common;

public class DaemonServiceConstants {
    /**
     * Each {name} is replaced with a value. For example, featureCode F in
     * URL_FEATURE_SEAT_CHECKOUT_POOL gives /feature/F/checkout, and LICENSE_CODE and FEATURE_CODE
     * hold the same names as these placeholders.
     */
    public static final String URL_ACTIVATE_LICENSE = "/license/activation/status/{licenseCode}";
    public static final String URL_LICENSE_CODE_STATUS = "/license/status/{licenseCode}";
    /**
     * Two placeholders, productLicense and then networkLicense; the clear-certificates path below
     * takes the same pair.
     */
    public static final String URL_LICENSE_ACTIVATION_OFFLINE_CERTIFICATE = "/license/activation/offline/{productLicense}/{networkLicense}/certificate";
    public static final String URL_CLEAR_LICENSE_ACTIVATION_OFFLINE_CERTIFICATE = "/license/activation/offline/{productLicense}/{networkLicense}/clear-certificates";
    public static final String URL_LICENSE_ACTIVATION_OFFLINE = "/license/activation/offline/{licenseCode}";
    public static final String URL_LICENSE_OFFLINE_DATA_EXPORT = "/license/offline/export";
    public static final String URL_FEATURE_CODE_STATUS = "/feature/{featureCode}" ;
    public static final String URL_FEATURE_SEAT_CHECKOUT_POOL = "/feature/{featureCode}/checkout";
    public static final String URL_FEATURE_SEAT_RELEASE_POOL = "/feature/{featureCode}/release";
    /**
     * These multi-attribute forms have no featureCode in the path, unlike the per-feature checkout
     * and release paths above.
     */
    public static final String URL_FEATURE_SEAT_CHECKOUT_POOL_MULTI_ATTR = "/feature/checkout";
    public static final String URL_FEATURE_SEAT_RELEASE_POOL_MULTI_ATTR = "/feature/release";
    public static final String URL_LICENSE_DAEMON_HEALTH_CHECK = "/actuator/health";
    public static final String URL_NALPEIRON_CONNECTION_STATUS = "/license/connection/check";
    /**
     * URL_UPDATE_USAGE_REPORTING_STATS and URL_GET_USAGE_REPORTING_STATS hold the same string, so
     * the path alone does not tell them apart.
     */
    public static final String URL_UPDATE_USAGE_REPORTING_STATS = "/license/usage-reporting/stats";
    public static final String URL_GET_USAGE_REPORTING_STATS = "/license/usage-reporting/stats";
    public static final String URL_CHECK_POOL_CHECKOUT_ATTEMPT = "/feature/check-pool-checkout-attempt";
    public static final String URL_FEATURE_SEAT_POOL_SIZE = "/feature/{featureCode}/pool-size";
    public static final String URL_FEATURE_SEAT_POOL_USED_COUNT = "/feature/{featureCode}/pool-used-count";
    public static final String URL_LICENSE_INFO = "/license/info";
    public static final String URL_FEATURE_ONHOLD = "/feature/{featureCode}/onhold";
    public static final String URL_FEATURES_ONHOLD_ALL = "/feature/onhold/all";
    public static final String URL_GET_CURRENT_LICENSE_LEADER = "/leader/usage-counter";
    /**
     * The lock, release and set-forced-leader paths each end in a mailStoreLorlanixId placeholder;
     * URL_GET_LEADER_FORCED_LEADER is the same prefix without it.
     */
    public static final String URL_LICENSE_LEADER_LOCK = "/leader/usage-counter/lock/{mailStoreLorlanixId}";
    public static final String URL_LICENSE_LEADER_RELEASE = "/leader/usage-counter/release/{mailStoreLorlanixId}";
    public static final String URL_REPORT_USAGE = "/usage";
    public static final String URL_SET_LEADER_FORCED_LEADER = "/leader/forcedLeader/{mailStoreLorlanixId}";
    public static final String URL_GET_LEADER_FORCED_LEADER = "/leader/forcedLeader";

    public static final String LICENSE_CODE = "licenseCode";
    public static final String FEATURE_CODE = "featureCode";
    public static final String ACTIVATION_REQUEST_CERTIFICATE = "activationRequestCertificate";
    public static final String OFFLINE_LICENSE_DATA_EXPORT_START_INTERVAL = "offlineLicenseDataExportStartInterval";
    public static final String OFFLINE_LICENSE_DATA_EXPORT_END_INTERVAL = "offlineLicenseDataExportEndInterval";
    public static final String ACTIVATION_LICENSE_TYPE = "licenseType";
    public static final String FEATURE_POOL_ATTEMPT_COUNT_PARAM_NAME = "attemptCount";

    public static final String PATH_SEPARATOR_CHAR = "/";

    /**
     * 1 and -1 are also the values of REGULAR_ACTIVE and PRODUCT_EXPIRED, so an int result needs
     * its source known before it can be read.
     */
    public static final int SUCCESS_CODE = 1;
    public static final String SUCCESS_MESSAGE = "SUCCESS";
    public static final int ERROR_CODE = -1;
    public static final String FAIL_TO_CONNECT_MESSAGE = "Failed to connect with daemon service";
    public static final String STATUS_MESSAGE = "statusMessage";
    public static final String STATUS = "status";
    public static final String INVALID_REQUEST = "Invalid request";
    public static final String CERT_ALREADY_REQUESTED_ERROR = "Certficate request already made";
    public static final String CERT_REQUEST_CLEARED = "CLEARED ACTIVATION REQUEST CERTIFICATE";
    public static final String OFFLINE_NETWORK_LICENSE_TYPE = "network";
    public static final String OFFLINE_PRODUCT_LICENSE_TYPE = "product";
    /**
     * Same text as Constants.ACTIVATED_LORLANIX_PRODUCT_VERSION.
     */
    public static final String PRODUCT_VERSION = "productVersion";
    /**
     * Its text differs from PRODUCT_VERSION, so it names a separate field.
     */
    public static final String ACTIVATED_PRODUCT_VERSION = "activatedProductVersion";

    public static final String DEPLOYMENT_HOST = "deploymentHost";

    public static final String DAEMON_HOST = "ldsHost";

    // Product license statuses
    public static final int NO_LICENSE= 0;
    /**
     * 0 for no license, positive for an active regular or trial license, and -1 through -6 for the
     * separate failure cases.
     */
    public static final int REGULAR_ACTIVE = 1;
    public static final int TRIAL_ACTIVE = 2;
    public static final int PRODUCT_EXPIRED = -1;
    public static final int BACK_TIME_COUNTER= -2;
    public static final int PRODUCT_NOT_AUTHORIZED = -3;
    public static final int PRODUCT_NOT_FOUND = -4;
    public static final int INVALID_LICENSE = -5;
    public static final int LICENSE_RETURN_TO_SERVER = -6;

    //Offline activation product license return error codes
    public static final int PRODUCT_IS_INACTIVE = -110;
    /**
     * Offline activation errors take consecutive values from -110 to -116.
     */
    public static final int INVALID_TRIAL_PERIOD = -111;
    public static final int DUPLICATE_COMPUTER_ID = -112;
    public static final int TRIAL_HAS_EXPIRED = -113;
    public static final int LICENSE_NUMBER_IS_INACTIVE = -114;
    public static final int NUMBER_OF_ACTIVATIONS_EXCEED = -115;
    public static final int SUBSCRIPTION_PERIOD_HAS_ENDED = -116;

    /**
     * Negative like the failure codes, so a test for any negative value also catches this
     * grace-period case.
     */
    public static final int EXPIRED_BUT_IN_GRACE_PERIOD = -999;

    // Feature status from daemon
    public static final int FEATURE_STATUS_UNDEFINED = 0;
    /**
     * FEATURE_IS_IN_GRACE_PERIOD is positive (11), so a test for a positive value alone does not
     * mean a plain authorization.
     */
    public static final int FEATURE_IS_AUTHORIZED_TO_USE = 1;
    public static final int RULES_VALIDATION_EXCEPTION = -499;
    public static final int FEATURE_USAGE_RULE_VIOLATION = -401;
    /**
     * -10116 lies far outside the -4xx range of the nearby feature failure codes.
     */
    public static final int LICENSE_INVALID_SUPPORT_END_DATE = -10116;
    public static final int FEATURE_IS_IN_GRACE_PERIOD = 11;
    public static final int LICENSE_ACTIVATION_RESTRICTED = -402;

    //not matching exception for license file and aa file
    public static final int LICENSE_IS_NOT_MATCHING = -10;
    public static final int LDS_DISCONNECTED_WITH_LAN_DAEMON = -7135;

    /**
     * A string value, unlike the int codes around it.
     */
    public static final String NETWORK_LICENSE_CANT_BE_DEACTIVATED_BEFORE_PRODUCT_LICENSE = "productLicenseNotReturned";
    // Nalpeiron feature statuses
    public static final int INVALID_LICENSE_CODE = -450;
    /**
     * -450 and -451 sit next to the -4xx feature rule codes above, yet are listed as their own
     * group.
     */
    public static final int LICENSE_SERVER_IS_UNREACHABLE = -451;
    public static final String CONNECTION_REFUSED = "Connection refused";

    // Activation license certificate fields
    public static final String VALID_UNTIL = "ValidUntil";
    /**
     * ValidUntil and ValidUntilTimestamp are distinct field names, so a lookup by one never
     * returns the other.
     */
    public static final String VALID_UNTIL_WITH_TIMESTAMP = "ValidUntilTimestamp";
    public static final String VALID_FROM = "ValidFrom";
}
