/*
 * Refuses to register an extension unless the license allows it, and enrolls each accepted
 * extension in a periodic recheck. Loading the class starts one scheduler thread that runs the
 * shared checker 60 seconds later and then every 300 seconds. register does the first check
 * itself, throws on failure, and only after passing hands the extension to that checker.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.extension.ExtensionException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LorlanixExtensionLicenseChecker {
    private static final int EXTENSION_LICENSE_CHECKER_THREAD_CORE_SIZE = 1;
    private static final int EXTENSION_CHECK_INITIAL_DELAY_IN_SECONDS = 60;
    private static final int EXTENSION_CHECK_INTERVAL_IN_SECONDS = 300;
    private static final ScheduledExecutorService EXTENSION_LICENSE_CHECK_EXECUTOR_SERVICE =
            Executors.newScheduledThreadPool(EXTENSION_LICENSE_CHECKER_THREAD_CORE_SIZE);
    private static ExtensionLicenseChecker EXTENSIONS_LICENSE_CHECKER = new ExtensionLicenseChecker();

    static {
        EXTENSION_LICENSE_CHECK_EXECUTOR_SERVICE.scheduleAtFixedRate(
                EXTENSIONS_LICENSE_CHECKER,
                EXTENSION_CHECK_INITIAL_DELAY_IN_SECONDS,
                EXTENSION_CHECK_INTERVAL_IN_SECONDS,
                TimeUnit.SECONDS);
    }

    /**
     * Synchronized on the class, so concurrent registrations run their check and enrollment one at
     * a time. An extension that fails the check is never added to the checker.
     */
    public synchronized static void register(LicensedExtension licensedExtension)
            throws ServiceException, ExtensionException {
        boolean extensionLicensed = ExtensionLicenseChecker.isLicensed(licensedExtension);
        LorlanixLog.store.info("status: %s", extensionLicensed);
        if (!extensionLicensed) {
            throw new ExtensionException("Feature:" + licensedExtension.getName() +
                    " is not active for this Lorlanix license");
        }
        LorlanixLog.store.info("Registering license check schedule for extension: %s", licensedExtension.getName());
        EXTENSIONS_LICENSE_CHECKER.addLicenseExtensionForCheck(licensedExtension);
    }
}
