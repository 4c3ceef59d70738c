/*
 * Plugs the mobile sync service into the server as an extension. init registers it with the
 * license checker, adds two SOAP services, and routes HTTP traffic to an HttpHandler that forwards
 * every OPTIONS, GET and POST to one LorlanixSyncServlet. It also registers listeners that drop
 * cached sync passwords when a password or a two-factor setting changes. postInit starts an hourly
 * job on a single-thread scheduler that deletes stale device metadata, and destroy shuts that
 * scheduler down and unregisters the dispatcher and SOAP services.
 */
package com.lorlanix.zimbrasync;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.CacheExtension;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.account.ldap.ChangePasswordListener;
import com.lorlanix.cs.extension.ExtensionDispatcherServlet;
import com.lorlanix.cs.extension.ExtensionException;
import com.lorlanix.cs.extension.ExtensionHttpHandler;
import com.lorlanix.cs.extension.LorlanixExtension;
import com.lorlanix.cs.extension.LorlanixExtensionPostInit;
import com.lorlanix.cs.license.Feature;
import com.lorlanix.cs.license.LicensedExtension;
import com.lorlanix.cs.license.LorlanixExtensionLicenseChecker;
import com.lorlanix.qa.unittest.TestSyncAdminHandlersAccess;
import com.lorlanix.qa.unittest.LorlanixSuite;
import com.lorlanix.soap.SoapServlet;
import com.lorlanix.zimbrasync.commands.PingCache;
import com.lorlanix.zimbrasync.commands.SyncStateCache;
import com.lorlanix.zimbrasync.service.LorlanixSyncService;
import com.lorlanix.zimbrasync.service.admin.LorlanixSyncAdminService;
import com.lorlanix.zimbrasync.util.SyncUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LorlanixSync implements LorlanixExtension, LorlanixExtensionPostInit, LicensedExtension {
    static boolean isSupportingOutlook = true;

    // Used by retention job
    private static long lastRunRetention = 0;
    /**
     * One worker thread runs the retention task, so two retention runs never overlap.
     */
    ScheduledExecutorService schedExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * A thin HTTP adapter: the servlet is created with the handler, initialised in init and
     * released in destroy, and each request method just delegates to it.
     */
    public static class HttpHandler extends ExtensionHttpHandler {
        LorlanixSyncServlet servlet = new LorlanixSyncServlet();

        public void doOptions(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException { servlet.doOptions(req, resp); }
        public void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException { servlet.doGet(req, resp); }
        public void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException { servlet.doPost(req, resp); }

        public void init(LorlanixExtension ext) throws ServiceException {
            super.init(ext);
            try {
            	servlet.init();
            } catch (ServletException x) {
            	// A ServletException from servlet setup cannot leave init as a checked exception,
            	// so it is wrapped unchecked and propagates out of init.
            	throw new RuntimeException(x); 
            }

            CacheExtension.register("ping", PingCache.getInstance());

            // Create the SyncState cache instance now so it is initialized before its first use.
            SyncStateCache.getInstance();

            // If the test class cannot be loaded, the NoClassDefFoundError is caught and logged at
            // debug level, so handler setup still completes.
            try {
                LorlanixSuite.addTest(TestSyncAdminHandlersAccess.class);
            } catch (NoClassDefFoundError e) {
                LorlanixLog.test.debug("Unable to load TestHandlersAccess unit tests.", e);
            }
        }

            public void destroy() {
            servlet.destroy();
            servlet = null;
        }
    }

    private static class SyncChangePasswordListener extends ChangePasswordListener {

        @Override public void preModify(Account acct, String newPassword, Map context,
                Map<String, Object> attrsToModify) throws ServiceException {
            // no-op
        }

        @Override public void postModify(Account acct, String newPassword, Map context) {
            String user = acct.getUid() + "@" + acct.getDomainName();
            LorlanixLog.sync.info("Purging cached password entry for " + user);
            LorlanixSyncServlet.deleteCachedPassword(user);
        }
    }

    /**
     * Enabling or disabling two-factor auth drops every cached password entry for the user (app
     * name null), while revoking an app-specific password drops only that app's entry.
     */
    private static class SyncTwoFactorChangeListener extends TwoFactorAuth.TwoFactorChangeListener {
        public static final String LISTENER_NAME = "synctwofactorauth";

        @Override
        public void twoFactorAuthEnabled(Account acct) {
            purgeCacheEntry(acct, null);
        }

        @Override
        public void twoFactorAuthDisabled(Account acct) {
            purgeCacheEntry(acct, null);
        }

        @Override
        public void appSpecificPasswordRevoked(Account acct, String appName) {
            purgeCacheEntry(acct, appName);
        }

        /**
         * appName chooses between the one-argument and two-argument delete; the user key is built
         * the same way as in the password listener.
         */
        private void purgeCacheEntry(Account acct, String appName) {
            String user = acct.getUid() + "@" + acct.getDomainName();
            if (appName == null) {
                LorlanixLog.sync.debug("Purging cached password entry for %s", user);
                LorlanixSyncServlet.deleteCachedPassword(user);
            } else {
                LorlanixLog.sync.debug("Purging cached password entry for %s (app name=%s)", user, appName);
                LorlanixSyncServlet.deleteCachedPassword(user, appName);
            }
        }
    }

    HttpHandler httpHandler = new HttpHandler();

    /**
     * Returned by getName as this extension's name.
     */
    public static final String LORLANIX_SYNC = "zimbrasync"; 
    public static final String SOAP_SERVLET = "SoapServlet";
    public static final String ADMIN_SERVLET = "AdminServlet";

    /**
     * License registration comes first, and its ExtensionException is rethrown as
     * ServiceException. A ServiceException from the later registrations is rethrown as
     * ExtensionException, so each failure surfaces as the other checked type.
     */
    @Override public void init() throws ExtensionException, ServiceException {

        try {
            LorlanixExtensionLicenseChecker.register(this);
        } catch (ExtensionException e) {
            throw ServiceException.FAILURE("Error while loading extension", e);
        }

        try {
            SoapServlet.addService(SOAP_SERVLET, new LorlanixSyncService()); 
            SoapServlet.addService(ADMIN_SERVLET, new LorlanixSyncAdminService()); 
            // The same HttpHandler instance is registered here; destroy unregisters it through
            // this extension.
            ExtensionDispatcherServlet.register(this, httpHandler);
            ChangePasswordListener.registerInternal(
                ChangePasswordListener.InternalChangePasswordListenerId.CPL_SYNC,
                new SyncChangePasswordListener());
        TwoFactorAuth.TwoFactorChangeListener.register(
            SyncTwoFactorChangeListener.LISTENER_NAME,
                new SyncTwoFactorChangeListener());
        } catch (ServiceException e) {
            throw new ExtensionException(e.getMessage(), e);
        }
    }

    /**
     * Shutting down the scheduler stops further periodic retention runs; a run already in progress
     * is not interrupted.
     */
    @Override public void destroy() {
    	schedExecutor.shutdown();
        ExtensionDispatcherServlet.unregister(this);
        SoapServlet.removeService(SOAP_SERVLET, new LorlanixSyncService());
        SoapServlet.removeService(ADMIN_SERVLET, new LorlanixSyncAdminService());
    }

    @Override public String getName() {
        return LORLANIX_SYNC;
    }

    /**
     * Links this extension to the mobile sync accounts license feature through the code it hands
     * to the license checker.
     */
    public String getEntitlementCode() {
        return Feature.MOBILE_SYNC_ACCOUNTS_LIMIT.getCode();
    }

    @Override
    public void postInit() {
        try {
            // getConfig can throw ServiceException; the outer catch logs that case, and no
            // retention job is then scheduled.
            String retentionConfig = Provisioning.getInstance().getConfig().getMobileMetadataRetentionPolicy();
        	int defDays = SyncUtil.METADATA_RETENTION_MIN_DAYS;
            int defPeriod = SyncUtil.METADATA_RETENTION_PERIOD_IN_DAY;
            int defHour = SyncUtil.METADATA_RETENTION_RUNNING_HOUR;
            try {
            	// The policy is read as days:period:hour, parsed left to right. A bad field keeps
            	// the values already parsed and uses defaults for the rest: a non-numeric period
            	// keeps the parsed days but takes the default period and hour. A null policy or a
            	// missing field also lands in the catch.
            	String[] config = retentionConfig.split(":");
            	defDays = Integer.parseInt(config[0]);
            	// Days below the minimum are raised to the minimum rather than rejected, and
            	// parsing continues.
            	if (defDays < SyncUtil.METADATA_RETENTION_MIN_DAYS) {
            	    LorlanixLog.sync.warn("retention policy is illegal, days cannot be less than 90, %s", retentionConfig);
            	    defDays = SyncUtil.METADATA_RETENTION_MIN_DAYS;
            	}
            	defPeriod = Integer.parseInt(config[1]);
				defHour = Integer.parseInt(config[2]);
			} catch (Exception e) {
			    LorlanixLog.sync.warn("retention policy is illegal, using default 90:30:1, %s", retentionConfig);
			}
            // The values are copied into finals because the anonymous Runnable can only capture
            // effectively final locals.
            final int daysFinal = defDays;
            final int periodFinal = defPeriod;
            final int hoursFinal = defHour;
			// The first check runs one hour after postInit, then every hour at a fixed rate.
			schedExecutor.scheduleAtFixedRate(new Runnable() {
			    public void run() {
			    	Calendar now = Calendar.getInstance();
			    	// Runs only in the configured local hour of day (0-23, default time zone), and
			    	// only once period days have passed since the last successful run.
			    	// lastRunRetention starts at 0, so the first matching hour always runs. A
			    	// period of 30 needs 30 × 86,400,000 = 2,592,000,000 ms.
			    	if (now.get(Calendar.HOUR_OF_DAY) == hoursFinal && (now.getTimeInMillis() - lastRunRetention) >=  
			    	        TimeUnit.MILLISECONDS.convert(periodFinal, TimeUnit.DAYS)) {
			    	    try {
                            LorlanixLog.sync.info("running retention");
		                    Device.deleteStaleMetadata(daysFinal);
                            // Stamped only after deleteStaleMetadata succeeds, so a failed run is
                            // retried the next time the hour matches.
                            lastRunRetention = now.getTimeInMillis();
                        } catch (ServiceException e) {
                            LorlanixLog.sync.warnQuietly("retention failed when operating db, ", e);
                        }
			    	} else {
			    	    // Logged at info on every hourly tick that does not run retention.
			    	    LorlanixLog.sync.info("retention skipped, %s", retentionConfig);
			    	}
			    }
			}, 1, 1, TimeUnit.HOURS);
        } catch (ServiceException e) {
            LorlanixLog.sync.warn("retention failed, ", e);
        }
    }
}
