package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.LorlanixLicense.Status;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.ServiceResponse;
import com.lorlanix.cs.license.utils.DateUtils;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/**
 * This class evaluates the license status for the Daemon service.
 */
final class DaemonServiceLicenseStatusEvaluator {

    private LicenseService licenseService;
    /**
     * Zero means no grace period. It is the fallback when nothing usable is configured, and it
     * makes evaluateLicenseStatus skip the grace check for code -116.
     */
    public static final long DEFAULT_GRACE_PERIOD = 0;
    /**
     * Upper bound in days; any larger configured value is reduced to this.
     */
    public static final long MAX_ALLOWED_GRACE_PERIOD = 30;

    /**
     * Key looked up in the activation details map to find the configured grace length.
     */
    public static final String GRACE_PERIOD_IN_DAYS = "GracePeriodInDays";

    /**
     * Constructor to initialize the evaluator with the provided license service instance.
     *
     * @param licenseService the license service instance used to fetch license details.
     */
    public DaemonServiceLicenseStatusEvaluator(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    /**
     * Evaluates the license status based on the provided license information.
     *
     * @param licenseStatus the current license status response.
     * @return the determined license status.
     */
    protected Status evaluateLicenseStatus(ServiceResponse licenseStatus) throws ServiceException {
        // Reset on every evaluation so a count from an earlier call never survives. Only
        // isLicenseInGracePeriod sets it again, so -1 means the license was not found in its grace
        // window. The field is static, so the last evaluation wins for every reader.
        LorlanixLicense.REMAINING_GRACE_PERIOD_IN_DAYS = -1l;

        // Status codes 1 and 2 both count as active and skip the switch.
        if (isActive(licenseStatus)) {
            return Status.OK;
        }

        switch (licenseStatus.getStatus()) {
            case -10:
                return Status.LICENSES_ARE_NOT_MATCHING;
            case -116:
                // The > 0 guard matters: with a zero grace length the window shrinks to the expiry
                // day itself, and isDateWithinGracePeriod would still return true on that day.
                if (getLicenseGracePeriod() > 0 && isInGracePeriod()) {
                    return Status.LICENSE_GRACE_PERIOD;
                }
                return Status.EXPIRED;
            case -113:
                return Status.TRIAL_HAS_EXPIRED;
            case -5:
                return Status.INVALID_LICENSE;
            case -401:
                return Status.INVALID_LICENSE_USAGE_LIMIT;
            case -10116:
                return Status.LICENSE_INVALID_SUPPORT_END_DATE;
            case -115:
                return Status.NUMBER_OF_ACTIVATIONS_EXCEED;
            case -1:
                // Fall back to the locally stored license details
                if (isLicenseValid()) {
                    // isLicenseValid is also true for perpetual and not-yet-expired licenses, and
                    // all of them map to LICENSE_GRACE_PERIOD here.
                    return Status.LICENSE_GRACE_PERIOD;
                }
                return Status.EXPIRED;
            case -402:
                return Status.LICENSE_ACTIVATION_RESTRICTED;
            case -451:
                return Status.LICENSE_SERVER_IS_UNREACHABLE;
            case -499:
                return Status.LICENSE_VALIDATION_FAILED;
            case -999:
                return Status.LICENSE_GRACE_PERIOD;

            // Any code not listed, including 0, is treated as an invalid license.
            default:
                return Status.INVALID_LICENSE;
        }
    }

    /**
     * Checks if the license is currently within the grace period.
     *
     * @return true if the license is in the grace period, false otherwise.
     */
    public boolean isInGracePeriod() throws ServiceException {
        // Each call reads the license info again. Under code -116 it is read several times,
        // because getLicenseGracePeriod fetches it as well.
        LicenseInfo licenseInfo = fetchLicenseInfoFromLDAP();
        Map<String, String> activationDetails = extractActivationDetails(licenseInfo);

        if (activationDetails == null || activationDetails.isEmpty()) {
            return false; // Return false if there is no license info.
        }

        boolean isValid = hasValidLicenseDetails(licenseInfo);
        if (isValid) {
            String licenseType = activationDetails.get("LicenseType");

            // Perpetual doesn't have expiry date and hence doesn't have grace period.
            if (isNonPerpetualLicense(licenseType)) {
                String validUntil = activationDetails.get("ValidUntil");
                return isLicenseInGracePeriod(validUntil);
            }
        }
        return false; // Invalid details or a license type without an expiry date.
    }

    /**
     * Checks the validity of the license to make sure that it is valid or not.
     *
     * @return true if license is valid, false otherwise.
     */
    public boolean isLicenseValid() throws ServiceException {
        // Unlike isInGracePeriod, perpetual types count as valid here.
        LicenseInfo licenseInfo = fetchLicenseInfoFromLDAP();
        Map<String, String> activationDetails = extractActivationDetails(licenseInfo);
        if (activationDetails == null || activationDetails.isEmpty()) {
            return false; // Return false if there is no license info.
        }
        if (!hasValidLicenseDetails(licenseInfo)) {
            return false;
        }
        String licenseType = activationDetails.get("LicenseType");
        if (isPerpetualLicense(licenseType)) {
            return true;
        }
        String expiryDate = activationDetails.get("ValidUntil");

        // The expiry day itself fails the strict isAfter test but passes the grace check, so a
        // license is valid on its ValidUntil day even with a zero grace length.
        return isLicenseExpiryDateValid(expiryDate) || isLicenseInGracePeriod(expiryDate);
    }

    /**
     * Fetches license information from LDAP.
     *
     * @return the LicenseInfo object containing the license details.
     * @throws ServiceException if an error occurs while fetching the license info.
     */
    protected LicenseInfo fetchLicenseInfoFromLDAP() throws ServiceException {
        return licenseService.getLicenseInfo(true);
    }

    /**
     * Extracts the activation details from the provided license information.
     *
     * @param licenseInfo the LicenseInfo object containing the license details.
     * @return the map of activation details, or null if not available.
     */
    protected Map<String, String> extractActivationDetails(LicenseInfo licenseInfo) {
        // A null info object, a null map and an empty map all become null, which callers treat as
        // no license.
        if (licenseInfo == null || licenseInfo.getLicenseActivationDetails() == null || licenseInfo.getLicenseActivationDetails().isEmpty()) {
            LorlanixLog.system.debug("License info is not available");
            return null;
        }
        return licenseInfo.getLicenseActivationDetails();
    }

    /**
     * Validates if the license details are valid.
     *
     * @param licenseInfo the LicenseInfo object containing the license details.
     * @return true if the license details are valid, false otherwise.
     */
    protected boolean hasValidLicenseDetails(LicenseInfo licenseInfo) {
        try {
            // A verification ServiceException is turned into false, so callers fall through to the
            // expired path instead of failing.
            return licenseService.verifyLicense(licenseInfo);
        } catch (ServiceException e) {
            LorlanixLog.system.debug("License details are not matching, moving into expired state");
            return false;
        }
    }

    /**
     * Checks if the license is a Perpetual type.
     *
     * @param licenseType the type of the license.
     * @return true if the license type is Perpetual license, false otherwise.
     */
    protected boolean isPerpetualLicense(String licenseType) {
        // The match ignores case. A null licenseType matches neither constant and gives false.
        return LicenseTypes.PERPETUAL.getLicenseType().equalsIgnoreCase(licenseType) ||
                LicenseTypes.PERPETUAL_LAN_DAEMON.getLicenseType().equalsIgnoreCase(licenseType);
    }

    /**
     * Checks if the license is a non-Perpetual type.
     *
     * @param licenseType the type of the license.
     * @return true if the license type is EXPIRATION_DATE or LAN_DAEMON, otherwise false.
     */
    private boolean isNonPerpetualLicense(String licenseType) {
        // Perpetual and unrecognised types match neither constant and give false.
        return LicenseTypes.EXPIRATION_DATE.getLicenseType().equalsIgnoreCase(licenseType)
                || LicenseTypes.LAN_DAEMON.getLicenseType().equalsIgnoreCase(licenseType);
    }

    /**
     * Determines if the license is in grace period.
     *
     * @param expiryDate the expiration date of the license.
     * @return true if the license is in the grace period, false otherwise.
     * @throws ServiceException if the grace period cannot be retrieved.
     */
    protected boolean isLicenseInGracePeriod(String expiryDate) throws ServiceException {
        // Returns before touching REMAINING_GRACE_PERIOD_IN_DAYS, which keeps its reset value.
        if (expiryDate == null) {
            LorlanixLog.system.debug("Expiry date is missing from license details");
            return false;
        }

        LocalDate validUntil = DateUtils.parseDate(expiryDate, "yyyy-MM-dd");
        LocalDate now = LocalDate.now();

        // If ValidUntil is day D and the grace length is 10, the end is D+10, and both D and D+10
        // fall inside the window.
        LocalDate gracePeriodExpirationDate = validUntil.plusDays(getLicenseGracePeriod());
        boolean isInGracePeriod = isDateWithinGracePeriod(LocalDate.now(), validUntil, gracePeriodExpirationDate);

        if (isInGracePeriod) {
            // Counts the days from today to the grace end. Checked on D+4 with an end of D+10 this
            // gives 6, and on the last day it gives 0.
            LorlanixLicense.REMAINING_GRACE_PERIOD_IN_DAYS = ChronoUnit.DAYS.between(now, gracePeriodExpirationDate);
        }

        return isInGracePeriod;
    }

    /**
     * Determines if the license expiry date is valid.
     *
     * @param expiryDate the expiration date of the license.
     * @return true if the expiry date is valid, false otherwise.
     */
    protected boolean isLicenseExpiryDateValid(String expiryDate) {
        if (expiryDate == null) {
            LorlanixLog.system.debug("Expiry date is missing from license details");
            return false;
        }
        LocalDate validUntil = DateUtils.parseDate(expiryDate, "yyyy-MM-dd");
        LocalDate now = LocalDate.now();
        // The test is strictly after today, so a license whose ValidUntil is today fails this
        // check on its own.
        return validUntil.isAfter(now);
    }

    /**
     * Checks if the license is active.
     *
     * @param licenseStatus the current license status response.
     * @return true if the license is active, false otherwise.
     */
    protected boolean isActive(ServiceResponse licenseStatus) {
        return licenseStatus.getStatus() == 1
                || licenseStatus.getStatus() == 2;
    }

    /**
     * Checks if the current date is within the grace period.
     *
     * @param currentDate    The current date to check.
     * @param expiryDate     The date when the grace period starts.
     * @param gracePeriodEnd The date when the grace period ends.
     * @return true if the current date is within the grace period, false otherwise.
     */
    public boolean isDateWithinGracePeriod(LocalDate currentDate, LocalDate expiryDate, LocalDate gracePeriodEnd) {
        // isAfter and isBefore are strict, so the equals checks make both ends inclusive. With a
        // zero grace length the end equals the expiry date and only that one day matches.
        return currentDate.equals(expiryDate) ||
                currentDate.equals(gracePeriodEnd) ||
                (currentDate.isAfter(expiryDate) && currentDate.isBefore(gracePeriodEnd));
    }


    /**
     * Retrieves the license grace period from the license activation details.
     *
     * @return the grace period value in days, capped at the maximum allowed, or 0 if not configured.
     * @throws ServiceException if there is an issue retrieving the license info.
     */
    public long getLicenseGracePeriod() throws ServiceException {
        LicenseInfo licenseInfo = licenseService.getLicenseInfo(true);
        // No license info at all means no grace period.
        if(licenseInfo == null) {
            return DEFAULT_GRACE_PERIOD ;
        }
        String gracePeriodInDays = licenseInfo.getLicenseActivationDetails().get(GRACE_PERIOD_IN_DAYS);

        // Values above 30 are capped, so "45" yields 30 and "10" stays 10. A missing or unparsable
        // value arrives here as 0.
        return Math.min(convertGracePeriodToLong(gracePeriodInDays), MAX_ALLOWED_GRACE_PERIOD);
    }

    /**
     * Converts a license grace period value to a long.
     *
     * @param input the grace period value as an Object, which can be an integer, string, or null.
     * @return the grace period value as a long. If the input is invalid, null, or cannot be parsed, returns the default grace period (0).
     */
    private long convertGracePeriodToLong(Object input) {
        try {
            // A null input throws here and is caught and mapped to 0, the same as non-numeric
            // text. Surrounding whitespace is trimmed first.
            return Long.parseLong(input.toString().trim());

        } catch (Exception e) {
            LorlanixLog.system.error("Failed to parse grace period value. Using default: %d", DEFAULT_GRACE_PERIOD);
        }

        return DEFAULT_GRACE_PERIOD;
    }
}
