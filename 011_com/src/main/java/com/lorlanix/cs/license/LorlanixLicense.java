/*
 * Wraps an installed license code and answers license questions for the rest of the server: the
 * overall license status, whether a feature is enabled, and how many pool seats remain. Status is
 * read from a license info cache through getStatus. Feature queries then go to featureService when
 * the status is OK, and most go to ldapFeatureService when it is LICENSE_GRACE_PERIOD, so each
 * feature check reads the status first and then picks the service. Seat checkout and release
 * always go to featureService. License info is written back to the provisioning config as JSON,
 * after merging the on-hold map stored there and filtering it against the set licenseService
 * reports.
 */
package com.lorlanix.cs.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.ServiceResponse;
import com.lorlanix.cs.license.common.SingletonObjectMapper;
import com.lorlanix.cs.license.utils.DateUtils;
import com.lorlanix.cs.license.utils.StringOperations;
import com.lorlanix.cs.util.BuildInfo;
import com.lorlanix.soap.type.LicenseStatus;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Final and built only through package-private constructors, so instances come from code in this
 * package. The no-arg constructor leaves the license code and every service except the cache
 * service null.
 */
public final class LorlanixLicense {
  /**
   * Keys into the license activation details map; LICENSE_TYPE and VALID_UNTIL are read in
   * determineLicenseStatusFromLDAP.
   */
  public static final String LICENSE_TYPE = "LicenseType";
  public static final String VALID_UNTIL = "ValidUntil";
  public static final String VALID_FROM = "ValidFrom";
  public static final String ISSUED_ON = "IssuedOn";
  public static final String INSTALL_TYPE = "InstallType";

  /**
   * Sentinel returned by calculateRemainingGracePeriodDays when no grace countdown applies.
   */
  public static final long LICENSE_NOT_IN_GRACE_PERIOD_STATUS = -1L;
  /**
   * Shared across all instances and returned unchanged by getRemainingGracePeriodDays; it starts
   * at -1, the same value as LICENSE_NOT_IN_GRACE_PERIOD_STATUS.
   */
  protected static long REMAINING_GRACE_PERIOD_IN_DAYS = -1L;
  /**
   * Sentinel from calculateDaysUntilLicenseExpiry meaning no expiry countdown should be shown; it
   * is also the floor for the computed day count.
   */
  public static final long LICENSE_EXPIRY_DISPLAY_DISABLED_STATUS = -1L;
  /**
   * Matched case-insensitively against the install type to turn off expiry display.
   */
  public static final String TRIAL = "trial";

  private static final String PERPETUAL = "perpetual";
  private static final String OFFLINE_PERPETUAL = "perpetualOfflineLicense";
  /**
   * Both day calculations treat a validUntil string containing this year as perpetual, even when
   * the type is neither of the two perpetual names.
   */
  private static final long PERPETUAL_LICENSE_YEAR = 2099L;

  /**
   * Null only after the no-arg constructor; the other constructor rejects null or empty through
   * init.
   */
  private String installedLicenseCode;
  private LicenseService licenseService;
  private FeatureService featureService;
  private DaemonServiceLicenseStatusEvaluator daemonServiceLicenseStatusEvaluator;
  /**
   * Created per instance; getStatus and getLicenseDetails read cached values from it under the
   * keys licenseStatus and licenseInfo.
   */
  private LicenseInfoCacheService licenseInfoCacheService = new LicenseInfoCacheService();
  /**
   * Consulted instead of featureService while the license status is LICENSE_GRACE_PERIOD.
   */
  private FeatureService ldapFeatureService;

  LorlanixLicense() {
  }

  LorlanixLicense(String licenseCode, LicenseService licenseService, FeatureService featureService,
                FeatureService ldapFeatureService, DaemonServiceLicenseStatusEvaluator daemonServiceLicenseStatusEvaluator)
          throws LicenseException {
    this.installedLicenseCode = licenseCode;
    this.licenseService = licenseService;
    this.featureService = featureService;
    this.ldapFeatureService = ldapFeatureService;
    this.daemonServiceLicenseStatusEvaluator = daemonServiceLicenseStatusEvaluator;
    // Runs after all fields are set and throws LicenseException for a null or empty code, so an
    // instance from this constructor always carries a code.
    init();
  }

  private void init() throws LicenseException {
    // Guava's isNullOrEmpty treats both null and an empty string as not activated.
    if (Strings.isNullOrEmpty(installedLicenseCode)) {
      throw new LicenseException("License code not activated");
    }
  }

  /**
   * Returns the seat limit for a non-NORMAL feature. In grace period the value is the LDAP service
   * item elementPoolSize. When OK it is the featureElementPoolSize item of the seat-limit
   * response, used only if the response status is positive. A NumberFormatException yields 0.
   */
  public long getLimit(Feature feature) throws ServiceException {
    if (feature.getType().equals(Feature.Type.NORMAL)) {
      LorlanixLog.system.error("Feature type is not supported");
      throw ServiceException.UNSUPPORTED();
    }
    // Read once, so the switch acts on a single status value.
    Status licenseStatus = getStatus();
    switch (licenseStatus) {
      case LICENSE_GRACE_PERIOD:
        try {
          ServiceResponse serviceResponseFromLdap = ldapFeatureService.getFeatureStatus(feature.getCode());
          return (Long) serviceResponseFromLdap.getItem("elementPoolSize").getValue();
        } catch (NumberFormatException e) {
          return 0L;
        }
      case OK:
        try {
          ServiceResponse serviceResponse = featureService.getFeatureSeatLimit(feature.getCode());
          if (serviceResponse.getStatus() > 0) {
            return (Integer) serviceResponse.getItem("featureElementPoolSize").getValue();
          }
        } catch (NumberFormatException e) {
          return 0L;
        }
    }
    // Reached for statuses other than OK and grace period, and for an OK response whose status is
    // not positive.
    return 0L;
  }

  /**
   * A feature counts as enabled when the service chosen by license status reports a positive
   * status; any other license status returns false without a service call.
   */
  public boolean isFeatureEnabled(Feature feature) throws ServiceException {
    switch (getStatus()) {
      case LICENSE_GRACE_PERIOD:
        ServiceResponse featureStatusFromLdap = ldapFeatureService.getFeatureStatus(feature.getCode());
        return featureStatusFromLdap.getStatus() > 0;
      case OK:
        ServiceResponse featureStatus = featureService.getFeatureStatus(feature.getCode());
        return featureStatus.getStatus() > 0;
      default:
        return false;
    }
  }

  /**
   * Stricter than isFeatureEnabled: the license must be OK and the feature status exactly 1, so
   * grace period returns false.
   */
  public boolean isFeatureAllowedToUse(Feature feature) throws ServiceException {
    if (Status.OK.equals(getStatus())) {
      ServiceResponse featureStatus = featureService.getFeatureStatus(feature.getCode());
      return featureStatus.getStatus() == 1 ;
    }
    return false;
  }

  /**
   * Any positive feature status allows deletion. For example, status 11 allows delete but not use.
   */
  public boolean isFeatureAllowedToDelete(Feature feature) throws ServiceException {
    if (Status.OK.equals(getStatus())) {
      ServiceResponse featureStatus = featureService.getFeatureStatus(feature.getCode());
      return featureStatus.getStatus() > 0 ;
    }
    return false;
  }

  /**
   * True only when the license is OK and the feature service reports status 11;
   * updateOverUsageCountForLicenseFeatureDetail relies on this to decide whether to record
   * overuse.
   */
  public boolean isFeatureInGracePeriod(Feature feature) throws ServiceException {
    if (Status.OK.equals(getStatus())) {
      ServiceResponse featureStatus = featureService.getFeatureStatus(feature.getCode());
      return featureStatus.getStatus() == 11 ;
    }
    return false;
  }

  /**
   * Returns a user-facing message. Grace period reads it from the LDAP service, EXPIRED gives
   * fixed text, and every other status, NOT_ACTIVATED included, asks featureService.
   */
  public String getFeatureStatus(Feature feature) throws ServiceException {
    switch (getStatus()) {
      case LICENSE_GRACE_PERIOD:
        ServiceResponse featureStatusFromLdap = ldapFeatureService.getFeatureStatus(feature.getCode());
        return featureStatusFromLdap.getStatusMessage();
      case EXPIRED:
        return "Feature not authorized, contact lorlanix support for help.";
      default:
        ServiceResponse featureStatus = featureService.getFeatureStatus(feature.getCode());
        return featureStatus.getStatusMessage();
    }
  }

  /**
   * Throws whenever isFeatureEnabled is false, which covers both a disabled feature and any
   * license status other than OK or grace period.
   */
  public void check(Feature feature) throws ServiceException {
    if (!(Status.OK.equals(getStatus()) && Status.LICENSE_GRACE_PERIOD.equals(getStatus()))
        && !isFeatureEnabled(feature)) {
      throw new LicenseException(String.format("License is not valid or feature %s is disabled", feature.getName()));
    }
  }

  /**
   * Passes only when the remaining pool covers the attempt. With pool 100 and used 98, an attempt
   * of 2 leaves remaining 2 >= 2 and returns, while an attempt of 3 throws with totals 100 and 98.
   * getFeatureInfo throws earlier for non-pool features or an inactive license.
   */
  public void checkLimitAttempt(Feature feature, long attempt) throws ServiceException {

    // Get feature limit for given feature
    ElementPoolFeatureInfo featureInfo = getFeatureInfo(feature);
    // featureInfo is never null here, because getFeatureInfo either returns a new object or
    // throws.
    LorlanixLog.system.debug("feature: %s, info: %s", feature, featureInfo.toString());
    long elementPoolSize = featureInfo.getPoolSize();
    long usedElementPoolCount = featureInfo.getUsedCount();

    // Calculate remaining pool size
    long remainingPoolSize = elementPoolSize - usedElementPoolCount;
    LorlanixLog.system.debug("feature: %s, remainingPoolSize: %s", feature, remainingPoolSize);

    // Equality passes, so taking the last free seat is allowed.
    if (remainingPoolSize >= attempt) {
      return;
    }

    // Throw exception
    throw new LicenseException(String.format("%s exceeded the limit. Total Limit: %s, Used Count: %s",
        StringOperations.splitStringOnCaps(feature.getName()), elementPoolSize, usedElementPoolCount));
  }

  /**
   * Batch variant that never throws a limit error itself. Non-ELEMENT_POOL features are dropped
   * without notice, and the service response is returned for the caller to inspect. Unlike the
   * single-feature form, license status is not checked.
   */
  public ServiceResponse checkLimitAttempt(List<Feature> features, int attempt) throws ServiceException {
    List<String> featureCodes = features.stream().filter(feature -> feature.getType().equals(Feature.Type.ELEMENT_POOL))
        .map(feature -> feature.getCode()).collect(Collectors.toList());
    ServiceResponse serviceResponse = featureService.checkFeatureAttempts(featureCodes, attempt);
    return serviceResponse;
  }

  /**
   * Builds pool size and used count from the feature status items elementPoolSize and
   * usedElementPoolCount.
   */
  public ElementPoolFeatureInfo getFeatureInfo(Feature feature) throws ServiceException {
    // Validate if the given feature type is allowed to execute limit check
    if (!Feature.Type.ELEMENT_POOL.equals(feature.getType())) {
      throw new LicenseException("Unsupported feature for limit check: " + feature.getName());
    }

    ServiceResponse featureStatus = null;
    // In grace period, every pool feature except ACCOUNTS_LIMIT is read from LDAP. ACCOUNTS_LIMIT
    // in grace period matches neither branch, so featureStatus stays null and the method throws.
    if (Status.LICENSE_GRACE_PERIOD.equals(getStatus())
        && !Feature.ACCOUNTS_LIMIT.getCode().equals(feature.getCode())) {
      featureStatus = ldapFeatureService.getFeatureStatus(feature.getCode());
    } else if (Status.OK.equals(getStatus())) {
      featureStatus = featureService.getFeatureStatus(feature.getCode());
    }

    if (null != featureStatus && featureStatus.getStatus() > 0) {
      LorlanixLog.system.debug("featureStatus %s", featureStatus);
      // Values go through String.valueOf and are then parsed, so Integer and Long item values both
      // work; a non-numeric value throws NumberFormatException.
      String poolSize = String.valueOf(featureStatus.getItem("elementPoolSize").getValue());
      String usedCount = String.valueOf(featureStatus.getItem("usedElementPoolCount").getValue());
      LorlanixLog.system.debug("elementPoolSize %s", poolSize);
      LorlanixLog.system.debug("usedElementPoolCount %s", usedCount);
      return new ElementPoolFeatureInfo(Long.parseLong(poolSize), Long.parseLong(usedCount));
    }
    // Also reached when the chosen service returns a status of 0 or less.
    throw new LicenseException("license error: License is not active (either expired or in grace period).");
  }

  /**
   * This function will try to checkout a single seat for the 'feature'. See
   * details in checkoutFeatureSeats. Overloaded method for checkoutFeatureSeat function.
   *
   * @param feature Feature for which a seat needs to be checked out.
   * @return boolean: Returns true if the feature seat is checked out successfully. Otherwise false.
   * @throws ServiceException Can throw license activation or another exception
   */
  boolean checkoutFeatureSeat(Feature feature) throws ServiceException {
    return checkoutFeatureSeats(feature, 1L);
  }

  /**
   * Function will try to check out seat/seats for the feature through the feature service.
   * @param feature Feature for which seats needs to be checked out.
   * @param seatCount Number of seats to be checked out
   * @return boolean: Returns true if seats for the feature are checked out successfully. Otherwise false.
   * @throws ServiceException Can throw license activation or another exception
   */
  boolean checkoutFeatureSeats(Feature feature, long seatCount) throws ServiceException {
    // Validate if the given feature type is allowed to execute seat checkout
    if (!Feature.Type.ELEMENT_POOL.equals(feature.getType())) {
      throw new LicenseException("Unsupported feature for seat checkout : " + feature.getName());
    }
    // No license status check runs before checkout; only the feature type is validated.
    ServiceResponse featureCheckoutStatus = featureService.checkoutFeatureSeats(feature.getCode(), seatCount);
    // Success needs a positive status, while the single-feature release also accepts 0.
    return featureCheckoutStatus.getStatus() > 0;
  }

  /**
   * Non-pool features are filtered out before the batch call; if none remain, an empty code list
   * is still sent to the service.
   */
  boolean checkoutFeatureSeats(List<Feature> features, long seatCount) throws ServiceException {
    List<String> featureCodes = features.stream().filter(feature -> feature.getType().equals(Feature.Type.ELEMENT_POOL))
        .map(Feature::getCode).collect(Collectors.toList());
    LorlanixLog.system.debug("featureCodes for checkout : %s", featureCodes);
    ServiceResponse featureCheckoutStatus = featureService.checkoutFeatureSeats(featureCodes, seatCount);
    return featureCheckoutStatus.getStatus() > 0;
  }

  /**
   * This function will try to release a single seat for the 'feature'. See details in
   * releaseFeatureSeats. Overloaded for releaseFeatureSeat function.
   *
   * @param feature Feature for which a seat needs to be released.
   * @return boolean: Returns true if the feature seat is released successfully. Otherwise false.
   * @throws ServiceException Can throw license activation or another exception
   */
  boolean releaseFeatureSeat(Feature feature) throws ServiceException {
    return releaseFeatureSeats(feature , 1L);
  }

  /**
   * Function will release seat or pool of seats through the feature service.
   * @param feature Feature for which seats needs to be released.
   * @param seatCount Number of seats to be released
   * @return boolean: Returns true if seats for the feature are released successfully. Otherwise false.
   * @throws ServiceException Can throw license activation or another exception
   */
  boolean releaseFeatureSeats(Feature feature, long seatCount) throws ServiceException {
    // Validate if the given feature type is allowed to execute seat release
    if (!Feature.Type.ELEMENT_POOL.equals(feature.getType())) {
      throw new LicenseException("Unsupported feature for seat release : " + feature.getName());
    }

    ServiceResponse featureCheckoutStatus = featureService.releaseFeatureSeat(feature.getCode() , seatCount);
    // Status 0 counts as success here, unlike checkout and the list form of release, which need a
    // positive status.
    return featureCheckoutStatus.getStatus() >= 0;
  }

  /**
   * releaseSeatsForEnforcedFeaturesInGracePeriod() method releases the given seats for the feature
   * and then removes the feature from the features on hold list.
   *
   * @param feature   Feature whose seats needs to be released.
   * @param seatCount Number of seats to be released
   * @throws ServiceException Throws ServiceError service exceptions for release failed.
   */
  public void releaseSeatsForEnforcedFeaturesInGracePeriod(Feature feature, long seatCount)
      throws ServiceException {
    // 1. Release the seat for given enforced feature
    releaseFeatureSeats(feature, seatCount);

    // 2. Remove the feature from featuresOnHold list.
    removeFeatureFromOnHold(feature.getCode());
  }

  /**
   * Function will try to release seat or pool of seats through the feature service.
   * @param features Feature list for which seats needs to be released.
   * @param seatCount Number of seats to be released
   * @return boolean: Returns true if seats for all the features are released successfully. Otherwise false.
   * @throws ServiceException Can throw license activation or another exception
   */
  boolean releaseFeatureSeats(List<Feature> features, long seatCount) throws ServiceException {
    List<String> featureCodes = features.stream().filter(feature -> feature.getType().equals(Feature.Type.ELEMENT_POOL))
        .map(feature -> feature.getCode()).collect(Collectors.toList());
    LorlanixLog.system.debug("featureCodes for release : %s", featureCodes);
    ServiceResponse featureCheckoutStatus = featureService.releaseFeatureSeat(featureCodes, seatCount);
    // A response status of 0 reports failure here, even though the single-feature form treats it
    // as success.
    return featureCheckoutStatus.getStatus() > 0;
  }

  /**
   * Reads only the cached value and makes no daemon call itself, so how fresh the result is
   * depends on LicenseInfoCacheService.
   */
  public Status getStatus() throws ServiceException {
    Status licenseStatus = licenseInfoCacheService.getCachedLicenseStatus("licenseStatus");
    return licenseStatus;
  }

  /**
   * Asks the daemon for the status of the installed code and maps the response through the
   * evaluator. Two specific daemon status codes fall back to determineLicenseStatusFromLDAP. So
   * does any HTTP failure of 500 or above, or any failure while the daemon is not running.
   */
  protected Status getLicenseStatusFromDaemonService() throws ServiceException {
    // Reached only for an instance built with the no-arg constructor.
    if (isEmpty()) {
      return Status.NOT_ACTIVATED;
    }
    ServiceResponse licenseStatus = null;
    try {
     // licenseStatus stays null only if this call throws, and the catch either returns or throws,
     // so the evaluator never receives null.
     licenseStatus = licenseService.getLicenseStatus(installedLicenseCode);
     // for these daemon status codes the license status is taken from LDAP
     if(-6 == licenseStatus.getStatus() || -7135 == licenseStatus.getStatus()) {
       LorlanixLog.store.debug("offline licenses are deactivated, checking license status from LDAP");
       return determineLicenseStatusFromLDAP();
     }
    } catch (LicenseHttpException e) {
      LorlanixLog.system.error("Error occurred while fetching the license status", e);
      boolean licenseDaemonServiceRunning = LicenseAdaptor.getInstance().isLicenseDaemonServiceRunning();
      // Examples: a 404 from a running daemon gives LICENSE_SERVICE_IS_NOT_UPDATED, a 400 from a
      // running daemon throws, and a 503, or any code while the daemon is stopped, falls back to
      // LDAP.
      if (e.getStatusCode() < 500 && licenseDaemonServiceRunning) {
        if (e.getStatusCode() == 404) {
          return Status.LICENSE_SERVICE_IS_NOT_UPDATED;
        }
        throw new LicenseException("Failed to fetch the license status. " +
            "Please refer to mailbox.log or license-daemon-service.log for more details.", e);
      }
      return determineLicenseStatusFromLDAP();
    }
    return daemonServiceLicenseStatusEvaluator.evaluateLicenseStatus(licenseStatus);
  }

  /**
   * Answers grace period when no LDAP license info exists, for either perpetual type, or when
   * ValidUntil is still in the future. Otherwise the evaluator gets a synthetic response with
   * status -116 and an empty message.
   */
  private Status determineLicenseStatusFromLDAP() throws ServiceException {
    LicenseInfo licenseInfo = licenseService.getLicenseInfo(true);
    if (licenseInfo == null) {
      return Status.LICENSE_GRACE_PERIOD;
    }
    String licenseType = (String) licenseInfo.getLicenseActivationDetails().get(LICENSE_TYPE);
    if (LicenseTypes.PERPETUAL.getLicenseType().equalsIgnoreCase(licenseType)
        || LicenseTypes.PERPETUAL_LAN_DAEMON.getLicenseType().equalsIgnoreCase(licenseType)){
      return Status.LICENSE_GRACE_PERIOD;
    }
    String expiryDate = (String) licenseInfo.getLicenseActivationDetails().get(VALID_UNTIL);
    // ValidUntil is parsed as yyyy-MM-dd; a date equal to today is not after today, so it does not
    // count as grace.
    LocalDate validUntil = DateUtils.parseDate(expiryDate, "yyyy-MM-dd");
    if (validUntil.isAfter(LocalDate.now())) {
      return Status.LICENSE_GRACE_PERIOD;
    }
    return daemonServiceLicenseStatusEvaluator.evaluateLicenseStatus(new ServiceResponse(-116,""));
  }

  /**
   * Grace period returns the LDAP copy as stored, and EXPIRED returns the LDAP copy with each
   * feature's message and limits overwritten. Any other status returns the cached info.
   */
  public LicenseInfo getLicenseDetails() throws ServiceException {
    Status status = getStatus();
    if (Status.LICENSE_GRACE_PERIOD.equals(status)) {
      return licenseService.getLicenseInfo(true);
    } else if (Status.EXPIRED.equals(status)) {
      LicenseInfo licenseInfo = licenseService.getLicenseInfo(true);
      // Changes only the in-memory object; nothing is written back to LDAP here.
      disableFeatures(licenseInfo);
      return licenseInfo;
    } else {
      LicenseInfo licenseInfo = licenseInfoCacheService.getCachedLicenseInfo("licenseInfo");
      return licenseInfo;
    }
  }

  public long getLicenseGracePeriodInDays() throws ServiceException {
    return daemonServiceLicenseStatusEvaluator.getLicenseGracePeriod();
  }

  /**
   * Returns the shared static value and does no calculation, unlike
   * calculateRemainingGracePeriodDays.
   */
  public long getRemainingGracePeriodDays() {
    return REMAINING_GRACE_PERIOD_IN_DAYS;
  }

  public LicenseInfo getLicenseInfoFromLdap() throws ServiceException {
    return licenseService.getLicenseInfo(true);
  }

  public Map<String, String> getLicenseFeatureActualUsageCount() throws ServiceException {
    return  licenseService.getLicenseFeatureActualUsageCount();
  }

  /**
   * Mutates each FeatureStatus in place; the limits become the text NOT AVAILABLE, which isNumeric
   * rejects.
   */
  private void disableFeatures(LicenseInfo licenseInfo) {
    for (Map.Entry<String, LicenseInfo.FeatureStatus> featureInfo : licenseInfo.getLicenseFeatureDetails().entrySet()) {
      LicenseInfo.FeatureStatus feature = featureInfo.getValue();
      feature.setStatusMsg("Feature not authorized, contact lorlanix support for help.");
      feature.setTotalLimit("NOT AVAILABLE");
      feature.setUsedLimit("NOT AVAILABLE");
    }
  }

  /**
   * Calls static methods of LicenseInfoCacheService rather than this instance's cache field, and
   * returns null unless the daemon reports OK. Any exception, including a ServiceException, is
   * rewrapped as FAILURE.
   */
  public LicenseInfo getCurrentLicenseInfo() throws ServiceException {
    try {
      if (!Status.OK.equals(LicenseInfoCacheService.getLicenseStatusFromDaemonService())) {
        return null;
      }
      LicenseInfo licenseInfo = LicenseInfoCacheService.getLicenseInfoFromDaemonService();
      return licenseInfo;
    } catch (Exception e) {
      throw ServiceException.FAILURE("Error parsing license info response from daemon service", e);
    }
  }

  /**
   * Writes licenseInfo as JSON into the provisioning config, and a null argument writes null.
   * Before writing, on-hold entries already stored in LDAP are merged in, overused counts are
   * computed and the on-hold map is filtered.
   */
  public void updateLicenseInfoIntoLdap(LicenseInfo licenseInfo) throws LicenseException {
    try {

      String licenseText = null;
      if (null != licenseInfo) {
        // check if the LDAP has any FeatureOnHoldList, retain it
        LicenseInfo ldapLicenseInfo = licenseService.getLicenseInfo(true);

        if (null != ldapLicenseInfo && null != ldapLicenseInfo.getFoh() && !ldapLicenseInfo.getFoh().isEmpty()
            && null != licenseInfo) {
          if (null == licenseInfo.getFoh()) {
            licenseInfo.setFoh(new HashMap<>());
          }
          // putAll lets the LDAP entry win on a duplicate key.
          licenseInfo.getFoh().putAll(ldapLicenseInfo.getFoh());
        }
        // Both updates must run before toJson, so that overused counts and the filtered on-hold
        // map end up in the stored text.
        updateLicenseInfoFeaturesWithOverusedCount(licenseInfo);
        updateLicenseInfoWithFeatureOnHold(licenseInfo);
        licenseText = licenseInfo.toJson();
      }
      LorlanixLog.store.info("updating license info to LDAP");
      // Stores the JSON as the network realtime activation config value; a null licenseText is
      // passed as is.
      Provisioning.getInstance().getConfig().setNetworkRealtimeActivation(licenseText);
      return;
    } catch (ServiceException | IOException ex) {
      throw new LicenseException("Failed to load license details", ex);
    }
  }

  /**
   * Overuse is computed only when actual usage counts exist. Every failure, including a
   * ServiceException from the usage lookup, is logged and rethrown as LicenseException.
   */
  public void updateLicenseInfoFeaturesWithOverusedCount(LicenseInfo licenseInfo) throws ServiceException {
    try {
      Map<String, String> featureActualCount = getLicenseFeatureActualUsageCount();
      if (null != featureActualCount) {
        for (Map.Entry<String, LicenseInfo.FeatureStatus> licenseFeatureDetail : licenseInfo.getLicenseFeatureDetails().entrySet()) {
          updateOverUsageCountForLicenseFeatureDetail(licenseFeatureDetail, featureActualCount);
        }
      }
    } catch (Exception ex) {
      LorlanixLog.system.error("Failed to update licenseinfo features with OverUsageLimits", ex);
      throw new LicenseException("Failed to update licenseinfo features with OverUsageLimits", ex);
    }
  }

  /**
   * When licenseInfo already carries a non-empty on-hold map, only that map is filtered; otherwise
   * the map is taken from the LDAP copy. If neither has entries, licenseInfo is left untouched.
   */
  public void updateLicenseInfoWithFeatureOnHold( LicenseInfo licenseInfo) throws ServiceException {
    Map<String, String> filteredOnHoldFeatures = null;

    if (licenseInfo.getFoh() != null && !licenseInfo.getFoh().isEmpty()) {
      Map<String, String> featuresOnHold = licenseInfo.getFoh();
      filteredOnHoldFeatures = filterOnHoldFeatures(featuresOnHold);
      licenseInfo.setFoh(filteredOnHoldFeatures);
      return;
    }

    // check if the LDAP has any FeatureOnHoldList, retain it
    LicenseInfo lastRecordedLicenseInfo = licenseService.getLicenseInfo(true);
    if (lastRecordedLicenseInfo == null) {
      return;
    }
    Map<String, String> featuresOnHold = lastRecordedLicenseInfo.getFoh();
    if (featuresOnHold != null && !featuresOnHold.isEmpty() ) {
      filteredOnHoldFeatures = filterOnHoldFeatures(featuresOnHold);
      licenseInfo.setFoh(filteredOnHoldFeatures);
    }
  }

  /**
   * Keeps only keys also present in the set from getFeaturesOnHold; for example, stored {A, B}
   * with set {B} gives {B}. If that set is null or empty, the result is an empty map and every
   * stored entry is dropped.
   */
  private Map<String, String> filterOnHoldFeatures(Map<String, String> featuresOnHold) throws ServiceException {
    Map<String, String> filteredOnHoldFeatures = new HashMap<>();
    Set<String> featuresOnHoldFromLDS = getFeaturesOnHold();
    if (featuresOnHoldFromLDS != null && !featuresOnHoldFromLDS.isEmpty()) {
      filteredOnHoldFeatures = featuresOnHold.entrySet().stream()
          .filter(feature -> featuresOnHoldFromLDS.contains(feature.getKey()))
          .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
    return filteredOnHoldFeatures;
  }

  /**
   * Writes back only when the code is present in the stored map; otherwise LDAP is left unchanged.
   * The write goes through updateLicenseInfoIntoLdap, which runs the merge and filtering again.
   */
  protected void removeFeatureFromLicenseInfoFOH(String featureCode) throws ServiceException {
    LicenseInfo licenseInfo = licenseService.getLicenseInfo(true);
    if (null != licenseInfo.getFoh() && licenseInfo.getFoh().containsKey(featureCode)) {
      licenseInfo.getFoh().remove(featureCode);
      updateLicenseInfoIntoLdap(licenseInfo);
    }
  }

  /**
   * Overuse is actual usage minus total limit, so actual 120 and total 100 give 20. It is recorded
   * only when the key has an actual count, the total is all digits, used equals total,
   * isFeatureInGracePeriod is true and the difference is positive.
   */
  private void updateOverUsageCountForLicenseFeatureDetail(Map.Entry<String, LicenseInfo.FeatureStatus> licenseFeatureDetail,
                                                           Map<String, String> featureActualLimits) throws ServiceException {
    long overUsageLimit = 0L;

    boolean isValidMatchForLicenseFeatureDetail = featureActualLimits.containsKey(licenseFeatureDetail.getKey());
    if (isValidMatchForLicenseFeatureDetail && isNumeric(licenseFeatureDetail.getValue().getTotalLimit())) {

      overUsageLimit = Long.parseLong(featureActualLimits.get(licenseFeatureDetail.getKey()))
          - Long.parseLong(licenseFeatureDetail.getValue().getTotalLimit());

      if (licenseFeatureDetail.getValue().getTotalLimit().equals(licenseFeatureDetail.getValue().getUsedLimit())) {
        // The map key is looked up as a feature name.
        Feature feature = Feature.fromName(licenseFeatureDetail.getKey());

        /* Check the feature in grace/forcefully enforced phase or not */
        if (isFeatureInGracePeriod(feature) && (overUsageLimit > 0)) {
          licenseFeatureDetail.getValue().setOverusedCount(overUsageLimit);
        }
      }
    }
  }

  /**
   * Accepts only strings of one or more digits 0-9, with no sign or spaces. An empty string
   * returns false, and a null argument throws NullPointerException.
   */
  public static boolean isNumeric(String strIsNumeric) {
    return strIsNumeric.matches("\\d+");
  }

  /**
   * Stores only non-zero counts, keyed by feature name, as a JSON object with string values; for
   * example {A=5, B=0} is stored as {"A":"5"}.
   */
  public void updateFeatureActualLimitsIntoLdap(Map<Feature,Long> features) throws LicenseException {
    try {
      String featureText = null;

      Map<String, String> featureActualUsageLimits = new HashMap<>();
      String zero ="0";
      for (Map.Entry<Feature, Long> entry : features.entrySet()) {
        if (!(entry.getValue().toString()).equalsIgnoreCase(zero)) {
          featureActualUsageLimits.put(entry.getKey().getName(), entry.getValue().toString());
        }
      }

      if (null != featureActualUsageLimits) {
        ObjectMapper objMapper = SingletonObjectMapper.getInstance();
        featureText = objMapper.writeValueAsString(featureActualUsageLimits);
      }

      // Replaces the whole stored usage value, so features missing from this call, or with count
      // 0, disappear from it.
      Provisioning.getInstance().getConfig().setFeatureActualUsageCount(featureText);
    } catch (ServiceException | IOException ex) {
      LorlanixLog.system.error("Failed to update License Features ActualUsage limits into ldap", ex);
      throw new LicenseException("Failed to update License Features ActualUsage limits into ldap", ex);
    }
  }

  protected LicenseInfo getLicenseInfoFromDaemonService() throws ServiceException {
    LicenseInfo licenseInfo = licenseService.getLicenseInfo();
    return licenseInfo;
  }

  protected boolean isFeatureOnHold(String featureCode) throws ServiceException {
    return featureService.isFeatureOnHold(featureCode);
  }

  /**
   * A false result throws FAILURE and leaves the stored on-hold map unchanged.
   */
  protected void removeFeatureFromOnHold(String featureCode) throws ServiceException {
    boolean isRemoved = featureService.removeFeatureOnHold(featureCode);
    if (!isRemoved) {
      throw ServiceException.FAILURE("Failed removing the feature from on hold", null);
    }
    // remove feature from the stored FOH only after the feature service removed it successfully.
    removeFeatureFromLicenseInfoFOH(featureCode);
  }
  /**
   * Marks the feature on hold in the feature service only; unlike removal, the stored on-hold map
   * is not updated.
   */
  protected void updateFeatureOnHold(String featureCode) throws ServiceException {
    boolean isUpdated = featureService.updateFeatureOnHold(featureCode);
    if (!isUpdated) {
      throw ServiceException.FAILURE("FeaturesOnHold is disabled or misconfigured", null);
    }
  }
  protected Set<String> getFeaturesOnHold() throws ServiceException {
    return licenseService.getFeaturesOnHold();
  }

  /**
   * True only for instances from the no-arg constructor, since the other constructor rejects a
   * null code.
   */
  public boolean isEmpty() {
    return installedLicenseCode == null;
  }

  /**
   * An overload taking a String, not an override of Object.equals; it returns false when no code
   * is installed.
   */
  public boolean equals(String licenseCode) {
    return installedLicenseCode != null && installedLicenseCode.equals(licenseCode);
  }

  public String getCurrentInstalledLicenseCode() {
    return installedLicenseCode;
  }

  /**
   * Returns -1 for the perpetual types or a 2099 date, without parsing the date. Otherwise the
   * grace end is validUntil plus the evaluator's grace length. For example, an expiry 10 days ago
   * with 30 grace days gives 20 when the evaluator reports grace, and -1 when it does not.
   */
  public long calculateRemainingGracePeriodDays(String licenseType, String validUntil) throws ServiceException {
    if (PERPETUAL.equalsIgnoreCase(licenseType)
        ||OFFLINE_PERPETUAL.equalsIgnoreCase(licenseType)
        ||(null != validUntil && validUntil.contains(String.valueOf(PERPETUAL_LICENSE_YEAR)))) {
      return LICENSE_NOT_IN_GRACE_PERIOD_STATUS;
    } else {
      // Reached for non-perpetual types; validUntil must be in yyyy-MM-dd form.
      LocalDate expiryDate = DateUtils.parseDate(validUntil, "yyyy-MM-dd");
      LocalDate now = LocalDate.now();
      LocalDate gracePeriodExpirationDate = expiryDate.plusDays(getLicenseGracePeriodInDays());
      boolean isInGracePeriod = daemonServiceLicenseStatusEvaluator.isInGracePeriod();
      if (isInGracePeriod) {
        return (ChronoUnit.DAYS.between(now, gracePeriodExpirationDate));
      } else {
        return LICENSE_NOT_IN_GRACE_PERIOD_STATUS;
      }
    }
  }

  public boolean validateLicense(LicenseInfo licenseInfo) throws ServiceException {
    return licenseService.verifyLicense(licenseInfo);
  }


  /**
   * Returns the days left until validUntil, or -1 when display is turned off. That happens for an
   * empty date, a trial install, a perpetual type, a 2099 date or a DateTimeParseException.
   */
  public long calculateDaysUntilLicenseExpiry(String licenseType, String validUntil, String installType){
    try {
      if (StringUtil.isNullOrEmpty(validUntil)) {
        LorlanixLog.system.warn("Skipping license expiry calculation: license expiry date is null or empty.");
        return LICENSE_EXPIRY_DISPLAY_DISABLED_STATUS;
      }

      if (TRIAL.equalsIgnoreCase(installType)
          || PERPETUAL.equalsIgnoreCase(licenseType)
          || OFFLINE_PERPETUAL.equalsIgnoreCase(licenseType)
          || (null != validUntil && validUntil.contains(String.valueOf(PERPETUAL_LICENSE_YEAR)))) {
        return LICENSE_EXPIRY_DISPLAY_DISABLED_STATUS;
      }

      LocalDate expiryDate = DateUtils.parseDate(validUntil, "yyyy-MM-dd");
      LocalDate now = LocalDate.now();
      long daysLeft = ChronoUnit.DAYS.between(now, expiryDate);
      // Past dates are clamped: 5 days ago gives -5, then max(-5, -1) = -1, while today gives 0
      // and tomorrow gives 1.
      return Math.max(daysLeft, LICENSE_EXPIRY_DISPLAY_DISABLED_STATUS);

    } catch (DateTimeParseException e) {
      LorlanixLog.system.warn("Invalid license expiry date format", e);
      return LICENSE_EXPIRY_DISPLAY_DISABLED_STATUS;
    }
  }

  /**
   * public enum Status: each status maps to a status of the JAXB class
   * com.lorlanix.soap.type.LicenseStatus.
   */
  public enum Status {
    /**
     * Several statuses share the SOAP value INVALID and two share EXPIRED, so fromJaxb returns the
     * first declared match: INVALID maps back to INVALID, and EXPIRED to EXPIRED.
     */
    NOT_INSTALLED("License not installed", LicenseStatus.NOT_INSTALLED),
    /**
     * BuildInfo.VERSION is concatenated once, when the enum class is initialised.
     */
    NOT_ACTIVATED("License not activated for " + BuildInfo.VERSION, LicenseStatus.NOT_ACTIVATED),
    EXPIRED("License is expired", LicenseStatus.EXPIRED),
    TRIAL_HAS_EXPIRED("Trial license is expired", LicenseStatus.EXPIRED),
    INVALID("Signature is invalid", LicenseStatus.INVALID),
    LICENSE_GRACE_PERIOD("License is in grace period", LicenseStatus.LICENSE_GRACE_PERIOD),
    NUMBER_OF_ACTIVATIONS_EXCEED("Number of activation exceeded", LicenseStatus.INVALID) ,
    OK("License is OK", LicenseStatus.OK),
    INVALID_LICENSE("License is invalid", LicenseStatus.INVALID),
    INVALID_LICENSE_USAGE_LIMIT("License conflict detected: The existing license limit does not allow to install the new license as the accounts limit is insufficient for existing usage. Please check the details of the existing license through 'zmlicense -p' and compare with the new license being installed.",
        LicenseStatus.INVALID),
    LICENSE_INVALID_SUPPORT_END_DATE("License support end date is invalid", LicenseStatus.INVALID),
    LICENSE_ACTIVATION_RESTRICTED("Installing trial license on top of the existing license is not allowed.",
        LicenseStatus.INVALID),
    LICENSES_ARE_NOT_MATCHING("The license is not in sync with the license server. Please re-activate the license through \"zmlicense -a <LICENSE_CODE>\". If the issue persists, please contact Lorlanix support.",
        LicenseStatus.INVALID),
    INVALID_LICENSE_CODE("The license code is invalid", LicenseStatus.INVALID),
    LICENSE_SERVER_IS_UNREACHABLE("The license server is not reachable. Please contact Lorlanix support.",
        LicenseStatus.INVALID),
    LICENSE_VALIDATION_FAILED("The license validation failed. Please contact Lorlanix support.",
        LicenseStatus.INVALID),
    LICENSE_SERVICE_IS_NOT_UPDATED("Latest license daemon updates not applied. Please restart the license daemon service to apply the updates: \"zmlicensectl --service restart\"",
        LicenseStatus.INVALID);

    private final String message;
    private final LicenseStatus jaxbLicenseStatus;

    Status(String message, LicenseStatus jaxbLicenseStatus) {
      this.message = message;
      this.jaxbLicenseStatus = jaxbLicenseStatus;
    }

    public LicenseStatus toJaxb() {
      return jaxbLicenseStatus;
    }

    /**
     * Linear scan in declaration order; a value with no matching constant throws
     * IllegalArgumentException.
     */
    public static Status fromJaxb(LicenseStatus jaxbLicenseStatus) {
      for (Status status : values()) {
        if (status.toJaxb() == jaxbLicenseStatus) {
          return status;
        }
      }
      throw new IllegalArgumentException("Unrecognised license status" + jaxbLicenseStatus);
    }

    @Override
    public String toString() {
      // Returns the user message rather than the constant name, so string concatenation shows the
      // message; name() still gives the identifier.
      return message;
    }
  }

  /**
   * An inner, non-static class, so each instance holds a reference to its enclosing
   * LorlanixLicense; the values never change after construction.
   */
  protected class ElementPoolFeatureInfo {
    private long poolSize;
    private long usedCount;

    public ElementPoolFeatureInfo(long poolSize, long usedCount) {
      this.poolSize = poolSize;
      this.usedCount = usedCount;
    }

    public long getPoolSize() {
      return poolSize;
    }

    public long getUsedCount() {
      return usedCount;
    }

    @Override
    public String toString() {
      // This text appears in the debug log of checkLimitAttempt.
      return "poolSize=" + poolSize + ", usedCount=" + usedCount;
    }
  }
}
