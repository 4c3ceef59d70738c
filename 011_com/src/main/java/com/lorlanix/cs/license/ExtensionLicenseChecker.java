/*
 * Tracks licensed extensions, and on each run asks the current license whether each one's
 * entitlement is enabled. A failed or erroring check raises that extension's failure count. Once
 * an unlicensed result arrives with the count above five, the extension is destroyed and dropped
 * from tracking. Extensions enter through addLicenseExtensionForCheck and are matched by name.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.extension.ExtensionException;
import com.lorlanix.cs.extension.ExtensionUtil;

import java.security.InvalidParameterException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ExtensionLicenseChecker implements Runnable {

    /**
     * Copy-on-write lets run remove an entry while it iterates a snapshot, and equality by
     * extension name keeps one model per name.
     */
    private final Set<LicenseCheckModel> licenseExtensionsToCheck = new CopyOnWriteArraySet<>();
    /**
     * The count must exceed this value. With no errors, the sixth unlicensed result shuts an
     * extension down: counts 1 to 5 fail the test and 6 passes it.
     */
    protected static final int ALLOWED_FAILED_LICENSE_CHECK = 5;

    /**
     * An empty license is an error rather than a false result, so run counts it as a failure
     * without considering shutdown in that pass.
     */
    public static boolean isLicensed(LicensedExtension licensedExtension) throws ServiceException, ExtensionException {
        LorlanixLicense lorlanixLicense = LicenseAdaptor.getInstance().getLicense();
        LorlanixLog.store.debug("Checking license status for : %s", licensedExtension.getEntitlementCode());
        if (lorlanixLicense.isEmpty()) {
            throw new ExtensionException("Lorlanix license is not active");
        }
        Feature feature = Feature.fromCode(licensedExtension.getEntitlementCode());
        boolean featureEnabled = lorlanixLicense.isFeatureEnabled(feature);
        LorlanixLog.store.debug("Feature license status : %s : %s", feature.getName(), featureEnabled);
        return featureEnabled;
    }

    @Override
    public void run() {
        if (licenseExtensionsToCheck.isEmpty()) {
            LorlanixLog.store.info("No extension registered for license check");
            return;
        }
        for (LicenseCheckModel licenseCheckModel : licenseExtensionsToCheck) {
            LicensedExtension licensedExtension = licenseCheckModel.getLicensedExtension();
            LorlanixLog.store.debug("checking license for extension: %s", licensedExtension.getName());
            try {
                if (!isLicensed(licensedExtension)) {
                    licenseCheckModel.failed();
                    // failed is called first, so isEligibleToShutdown sees the incremented count.
                    if (isEligibleToShutdown(licenseCheckModel)) {
                        LorlanixLog.store.warn("unloading extensions and stopping license check scheduler for this extension");
                        ExtensionUtil.destroy(licensedExtension.getName());
                        licenseExtensionsToCheck.remove(licenseCheckModel);
                    } else {
                        LorlanixLog.store.debug("Extension is not eligible for shutdown: %s", licensedExtension.getName());
                    }
                }
            } catch (Exception e) {
                // Errors raise the count but never shut an extension down directly. A later
                // unlicensed result can then act at once: six errors followed by one unlicensed
                // check give a count of 7 and a shutdown.
                LorlanixLog.store.error("Error while checking license for extension: %s", licensedExtension.getName(), e);
                licenseCheckModel.failed();
            }
        }
    }

    protected boolean isEligibleToShutdown(LicenseCheckModel licenseCheckModel) {
        return licenseCheckModel.getLicenseCheckFailCount() > ALLOWED_FAILED_LICENSE_CHECK;
    }

    /**
     * The set ignores a second add for the same name, keeping the existing model and its count.
     */
    void addLicenseExtensionForCheck(LicensedExtension licensedExtension) {
        licenseExtensionsToCheck.add(new LicenseCheckModel(licensedExtension));
    }

    /**
     * Matches on entitlement code, not on the name used for equality.
     */
    protected boolean isLicenseCheckScheduled(String entitlementCode) {
        return licenseExtensionsToCheck.stream()
                .anyMatch(licenseCheckModel -> licenseCheckModel.getLicensedExtension().getEntitlementCode()
                        .equals(entitlementCode));
    }

    static class LicenseCheckModel {
        private final LicensedExtension licensedExtension;
        private int licenseCheckFailCount;

        public LicenseCheckModel(LicensedExtension licensedExtension) {
            if(licensedExtension == null) {
                throw new InvalidParameterException("Null LicensedExtension not allowed");
            }
            this.licensedExtension = licensedExtension;
        }

        /**
         * The count only grows; a licensed result does not reset it, so failures need not be
         * consecutive.
         */
        void failed() {
            licenseCheckFailCount += 1;
        }

        int getLicenseCheckFailCount() {
            return licenseCheckFailCount;
        }

        LicensedExtension getLicensedExtension() {
            return licensedExtension;
        }

        @Override
        public boolean equals(Object inputObj) {
            if (this == inputObj)
                return true;
            if (inputObj == null || getClass() != inputObj.getClass())
                return false;
            LicenseCheckModel that = (LicenseCheckModel) inputObj;
            return Objects.equals(licensedExtension.getName(), that.licensedExtension.getName());
        }

        @Override
        public int hashCode() {
            return Objects.hash(licensedExtension.getName());
        }
    }
}
