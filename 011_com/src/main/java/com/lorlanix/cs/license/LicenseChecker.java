/*
 * Runnable that fetches the current license from the adaptor given at construction and logs its
 * status at info. EXPIRED or INVALID, and any exception while checking, are raised to error logs
 * only when silentOnError is false.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.util.LorlanixLog;

public class LicenseChecker implements Runnable {
    /**
     * Starts true and no member here changes it, so by default problems are logged only at info or
     * debug.
     */
    private boolean silentOnError = true;
    private LicenseAdaptor licenseAdaptor;

    public LicenseChecker(LicenseAdaptor licenseAdaptor) {
        this.licenseAdaptor = licenseAdaptor;
    }

    @Override
    public void run() {
        try {
            LorlanixLog.store.debug("[LicenseChecker] checking license");
            LorlanixLicense license = licenseAdaptor.getLicense();
            LorlanixLicense.Status status = license.getStatus();
            LorlanixLog.store.info("[LicenseChecker] License status: %s", status.toString());
            if (status == LorlanixLicense.Status.EXPIRED ||
                status == LorlanixLicense.Status.INVALID) {

                if (!silentOnError) {
                    LorlanixLog.store.error("[LicenseChecker] License status: %s", status.toString());
                }
            }
        } catch (Exception e) {
            LorlanixLog.store.debug("[LicenseChecker] error while checking license status", e);
            if (!silentOnError) {
                LorlanixLog.store.error("[LicenseChecker] error while checking license status", e);
            }
        }
    }
}
