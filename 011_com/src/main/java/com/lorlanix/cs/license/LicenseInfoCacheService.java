/*
 * Keeps license details and license status in two Guava loading caches so callers need not query
 * the daemon service on each request. The caches are built once in the static initializer, and
 * only for a non-CLI instance. In CLI mode they stay null and both getters go straight to the
 * daemon. Loads and reloads call getLicenseInfoFromDaemonService and
 * getLicenseStatusFromDaemonService through the two loader classes. A scheduled job refreshes
 * loaded detail entries, status entries refresh on read, and each status reload feeds a counter
 * that throttles the grace-period warning.
 */
package com.lorlanix.cs.license;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.LorlanixLicense.Status;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.LicenseInfo.FeatureStatus;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LicenseInfoCacheService {

    /**
     * Each cache holds at most one entry, so loading a second key can evict the first; clearCache
     * and refreshLicenseCache touch only the keys "licenseInfo" and "licenseStatus".
     */
    private static final long MAX_CACHE_SIZE = 1L;

    /**
     * Used both as the refreshAfterWrite interval and as the fixed delay of the scheduled refresh
     * job, and also as the minutes credited per status reload in the grace-period arithmetic.
     */
    private static final long LICENSE_INFO_CACHE_REFRESH_INTERVAL_IN_MINS = 10L;

    /**
     * Status entries become due for reload 5 minutes after being written; the reload happens on
     * the next read after that, since no job drives this cache.
     */
    private static final long LICENSE_STATUS_CACHE_REFRESH_INTERVAL_IN_MINS = 5L;

    /**
     * 12 hours in minutes: the counted reload time that must pass between grace-period warnings.
     */
    private static long GRACE_PERIOD_LOGGING_TIME_IN_MINS = 12 * 60L;

    /**
     * Status reloads since the last grace-period warning; incremented only in
     * LicenseStatusCacheLoader.reload and reset to 0 when the warning is logged.
     */
    private static long LICENSE_STATUS_CACHE_REFRESH_COUNT = 0L;

    /**
     * Stay null in a CLI instance or when the initializer catches a ServiceException.
     */
    static private LoadingCache<String, LicenseInfo> licenseDetailsCache = null;
     static private LoadingCache<String, Status> licenseStatusCache = null;

    static {
        try {
            if (!LicenseAdaptor.getInstance().isCliInstance()) {
                //Initial Cache
            	licenseStatusCache = CacheBuilder.newBuilder()
                    .maximumSize(MAX_CACHE_SIZE)
                    .refreshAfterWrite(LICENSE_STATUS_CACHE_REFRESH_INTERVAL_IN_MINS, TimeUnit.MINUTES)
                    .build(new LicenseStatusCacheLoader());
	            LorlanixLog.system.debug("license cache - license status cache is initialized successfully!");
                
                // The job below starts with no initial delay and repeats 10 minutes after each
                // pass ends, refreshing only keys already loaded, so a pass over an empty cache
                // does nothing.
                licenseDetailsCache = CacheBuilder.newBuilder()
                    .maximumSize(MAX_CACHE_SIZE)
                    .refreshAfterWrite(LICENSE_INFO_CACHE_REFRESH_INTERVAL_IN_MINS, TimeUnit.MINUTES)
                    .build(new LicenseInfoCacheLoader());
                //Schedule cache refresh job right away and then every 10mins.
                Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
                    //get cache keys and make sure that the cache value is up-to-date.
                    licenseDetailsCache.asMap().keySet().parallelStream().forEach(
                            key -> licenseDetailsCache.refresh(key)
                    );
                }, 0, LICENSE_INFO_CACHE_REFRESH_INTERVAL_IN_MINS, TimeUnit.MINUTES);
                LorlanixLog.system.debug("license cache - license details cache is initialized successfully!");
            }
        } catch (ServiceException e) {
            // The caches then remain null, so clearCache returns quietly and refreshLicenseCache
            // throws.
            LorlanixLog.system.error("Cache not initialised");
        }
    }

    /**
     * Drops both fixed-key entries so the next read reloads them; with uninitialized caches this
     * is a no-op, and errors are only logged.
     */
    public static void clearCache() {
        if (licenseDetailsCache == null || licenseStatusCache == null) {
            LorlanixLog.system.trace("license cache objects not initialized");
            return;
        }
        try {
            licenseDetailsCache.invalidate("licenseInfo");
        	licenseStatusCache.invalidate("licenseStatus");
        } catch (Exception e) {
            LorlanixLog.system.debug("Exception occurred while cache clear ", e);
        }
    }

    /**
     * Invalidates both fixed-key entries, then reads them back so the loaders run at once, status
     * first. Returns false if either load fails, leaving that entry absent until the next read;
     * throws only when the caches were never built.
     */
    public static boolean refreshLicenseCache() throws LicenseException {
        if (licenseDetailsCache == null || licenseStatusCache == null) {
            LorlanixLog.system.error("license cache objects not initialized");
            throw new LicenseException("license cache objects not initialized");
        }
        try {
        	licenseDetailsCache.invalidate("licenseInfo");
        	licenseStatusCache.invalidate("licenseStatus");
        	licenseStatusCache.get("licenseStatus");
        	licenseDetailsCache.get("licenseInfo");
        } catch (Exception e) {
            LorlanixLog.system.error("Exception occurred while cache refresh ", e);
            return false;
        }
        return true;
    }
	
	/**
	 * Returns the details cached under licenseKey, loading them on a miss. In a CLI instance, on a
	 * loader failure (ExecutionException) or a null load (InvalidCacheLoadException), it falls
	 * back to a direct daemon call, which can still throw. A null key is rejected before any
	 * lookup.
	 */
	public LicenseInfo getCachedLicenseInfo(String licenseKey) throws ServiceException {
        LicenseInfo licenseInfo = null;
        try {
            if (LicenseAdaptor.getInstance().isCliInstance()) {
                throw new LicenseException("Cache not initialised");
            }
            if (licenseKey == null) {
                throw ServiceException.NOT_FOUND("license key unavailable");
            }
            licenseInfo = licenseDetailsCache.get(licenseKey);
            LorlanixLog.system.debug("License details fetched from cache.");
        } catch (ExecutionException | LicenseException | CacheLoader.InvalidCacheLoadException ex) {
            LorlanixLog.system.debug("Couldn't fetch the license details from cache, fetching it directly from daemon service, error: ", ex);
            licenseInfo = getLicenseInfoFromDaemonService();
        }
        return licenseInfo;
    }


   
     /**
      * Fetches fresh details only when the daemon reports Status.OK. Any other status drops the
      * cached "licenseInfo" entry and answers from LDAP if a license code is installed, else with
      * an empty LicenseInfo. On OK the response is validated, its feature messages rewritten and
      * the result written to LDAP before it is returned; any ServiceException is rethrown as
      * FAILURE.
      */
     protected static LicenseInfo getLicenseInfoFromDaemonService() throws ServiceException {
        LicenseInfo response = null;
        try {
            LorlanixLog.system.debug("license cache - fetching license details from daemon service");
            LorlanixLicense license = LicenseAdaptor.getInstance().getLicense();
            Status licenseStatus = license.getLicenseStatusFromDaemonService();
            if (!Status.OK.equals(licenseStatus)) {
                if (licenseDetailsCache != null && !LicenseAdaptor.getInstance().isCliInstance()) {
                    licenseDetailsCache.invalidate("licenseInfo");
                }
                LorlanixLog.system.debug("system - License details cannot be fetched from daemon because license status is not valid.");
                if (!StringUtil.isNullOrEmpty(license.getCurrentInstalledLicenseCode())) {
                    return license.getLicenseInfoFromLdap();
                }else {
                    // no license installed yet, return empty details
                    return new LicenseInfo();
                }
            } else {
                response = license.getLicenseInfoFromDaemonService();
                validateLicenseInfo(response);
                updateFeatureStatus(response);
                license.updateLicenseInfoIntoLdap(response);
                return response;
            }
        } catch (ServiceException ex) {
            LorlanixLog.system.error("license cache - Couldn't fetch license details", ex);
            throw ServiceException.FAILURE("license cache - Couldn't fetch license details", ex);
        }
     }

     
     /**
      * Returns the daemon's status unchanged; for LICENSE_GRACE_PERIOD it warns at most once per
      * 72 counted reloads. A LicenseException keeps its own message in the FAILURE, other
      * ServiceExceptions get a fixed one.
      */
     protected static Status getLicenseStatusFromDaemonService() throws ServiceException {
        Status response = null;
        try {
            LorlanixLog.system.debug("license cache - fetching license status from daemon service");
            LorlanixLicense license = LicenseAdaptor.getInstance().getLicense();
            response = license.getLicenseStatusFromDaemonService();
            if (response == Status.LICENSE_GRACE_PERIOD) {
                // Example: 72 reloads give 72 × 10 = 720, meeting the 720-minute threshold, so the
                // warning is logged and the counter resets; at 71 reloads (710) nothing is logged.
                long totalLicenseStatusCacheRefreshTimeInMinutes = LICENSE_STATUS_CACHE_REFRESH_COUNT * LICENSE_INFO_CACHE_REFRESH_INTERVAL_IN_MINS;
                if(totalLicenseStatusCacheRefreshTimeInMinutes >= GRACE_PERIOD_LOGGING_TIME_IN_MINS) {
                    LorlanixLog.system.warn("The license is currently in a grace period and will expire in %s days.", LorlanixLicense.REMAINING_GRACE_PERIOD_IN_DAYS);
                    LICENSE_STATUS_CACHE_REFRESH_COUNT = 0L;
                }
            }
            return response;
        } catch (LicenseException e) {
        	LorlanixLog.system.error("license cache -> Couldn't fetch license details", e);
        	throw ServiceException.FAILURE(e.getMessage(), e);
        } catch (ServiceException ex) {
            LorlanixLog.system.error("license cache - Couldn't fetch license details", ex);
            throw ServiceException.FAILURE("license cache - Couldn't fetch license status", ex);
        }
     }

     
     /**
      * Rewrites each feature's message in place. Authorized and empty-pool features become
      * "Authorized for use" and grace-period ones keep their text. Anything else, including a null
      * message, gets the not-authorized text with both limits set to "NOT AVAILABLE". Relies on
      * validateLicenseInfo having rejected a null feature map.
      */
     private static void updateFeatureStatus(LicenseInfo response) {
        for (Map.Entry<String, FeatureStatus> featureInfo : response.getLicenseFeatureDetails().entrySet()) {
            FeatureStatus feature = featureInfo.getValue();
            String featureStatus = feature.getStatusMsg();
            if ("Feature authorized for use".equalsIgnoreCase(featureStatus) || "Feature pool empty".equalsIgnoreCase(featureStatus)) {
                feature.setStatusMsg("Authorized for use");
            } else if ("Feature is in grace period".equalsIgnoreCase(featureStatus)) {
                feature.setStatusMsg(featureStatus);
            } else {
                feature.setStatusMsg("Feature not authorized, contact lorlanix support for help.");
                feature.setTotalLimit("NOT AVAILABLE");
                feature.setUsedLimit("NOT AVAILABLE");
            }
        }
     }

     /**
      * Rejects a null response or one missing its id, activation details or feature map, then
      * requires the id to match the installed license code ignoring case. Example: id "NETSEAT"
      * with installed code "ABC12" becomes "ABC12" and passes; id "XYZ" with that code throws.
      */
     private static void validateLicenseInfo(LicenseInfo response) throws ServiceException {
        if (response == null || response.getLicenseId() == null || response.getLicenseActivationDetails() == null || response.getLicenseFeatureDetails() == null) {
            throw new LicenseException("Invalid or incomplete license details.");
        } else {
        	// a "netseat" license id is replaced by the installed license code
            String currentLicenseInstalled = LicenseAdaptor.getInstance().getLicense().getCurrentInstalledLicenseCode();
            if("netseat".equalsIgnoreCase(response.getLicenseId())) {
            	response.setLicenseId(currentLicenseInstalled);
            }
            if (!response.getLicenseId().equalsIgnoreCase(currentLicenseInstalled))
                 throw new LicenseException("Current license is not the activated license.");
        }
     }


    /**
     * Same lookup-with-fallback shape as getCachedLicenseInfo, but only ExecutionException and
     * LicenseException lead to the direct daemon call.
     */
    public Status getCachedLicenseStatus(String cacheLicenseStatusKey) throws ServiceException {
    	Status lorlanixLicenseStatus = null;
    	try {
            if (LicenseAdaptor.getInstance().isCliInstance()) {
                throw new LicenseException("Cache not initialised");
            }
    		if (cacheLicenseStatusKey == null) {
    			throw ServiceException.NOT_FOUND("status key unavailable");
    		}
    		lorlanixLicenseStatus = (Status) licenseStatusCache.get(cacheLicenseStatusKey);
    	} catch (ExecutionException | LicenseException ex) {
            LorlanixLog.system.debug("Couldn't fetch the license details from cache, fetching it directly from daemon service, error: ", ex);
            lorlanixLicenseStatus = getLicenseStatusFromDaemonService();
    	} 
    	return lorlanixLicenseStatus;
     }

    /**
     * Load and reload both fetch on the calling thread; reload returns an already-completed
     * future, so a refresh blocks the thread that triggered it. The key is only logged; any key
     * loads the same details.
     */
    private static class LicenseInfoCacheLoader extends CacheLoader<String, LicenseInfo> {
        @Override
        public LicenseInfo load(String key) throws Exception{
            LorlanixLog.system.debug("license cache - loading licenseInfo from daemon service for license: %s", key);
            return getLicenseInfoFromDaemonService();
        }
        
        @Override
        public ListenableFuture<LicenseInfo> reload(String key, LicenseInfo oldValue) throws Exception {
            LorlanixLog.system.debug("license cache - reloading licenseInfo from daemon service for license: %s", key);
            return Futures.immediateFuture(getLicenseInfoFromDaemonService());
        }
    }


    /**
     * Like the details loader, except reload bumps LICENSE_STATUS_CACHE_REFRESH_COUNT before
     * fetching, so initial loads are not counted.
     */
    private static class LicenseStatusCacheLoader extends CacheLoader<String, Status> {
        @Override
        public Status load(String key) throws Exception{
            LorlanixLog.system.debug("license cache - loading license status from daemon service for license: %s", key);
            return getLicenseStatusFromDaemonService();
        }
        
        @Override
        public ListenableFuture<Status> reload(String key, Status oldValue) throws Exception {
            LorlanixLog.system.debug("license cache - reloading license status from daemon service for license: %s", key);
            LICENSE_STATUS_CACHE_REFRESH_COUNT++;
            return Futures.immediateFuture(getLicenseStatusFromDaemonService());
        }
    }


}
