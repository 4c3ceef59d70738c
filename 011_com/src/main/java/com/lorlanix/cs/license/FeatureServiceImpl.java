/*
 * Implements FeatureService by handing each call to the DaemonServiceRepository given to the
 * constructor, which is the only state it keeps. Each delegating method catches any Exception,
 * logs it with the feature code or codes, and rethrows it as ServiceException.FAILURE, so callers
 * see only ServiceException. The methods that return boolean reduce the repository response to its
 * isStatus() flag. isFeatureEnabled is built on getFeatureStatus, and checkoutFeatureSeat is built
 * on the counted checkout with a count of 1.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.common.ServiceResponse;

import java.util.List;

class FeatureServiceImpl implements FeatureService {

    /**
     * No null check is made here; a null repository shows up as a NullPointerException on the
     * first call, which the catch blocks wrap in FAILURE.
     */
    private DaemonServiceRepository daemonServiceRepository;

    public FeatureServiceImpl(DaemonServiceRepository daemonServiceRepository) {
        this.daemonServiceRepository = daemonServiceRepository;
    }

    @Override
    public ServiceResponse getFeatureStatus(String featureCode) throws ServiceException {
        try {
            return daemonServiceRepository.getFeatureStatus(featureCode);
        } catch (Exception e) {
            String msg = "Error while getting feature status: " + featureCode;
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }

    @Override
    public ServiceResponse checkFeatureAttempts(List<String> featureCodes, int attempt) throws ServiceException {
        try {
            return daemonServiceRepository.checkFeatureAttempts(featureCodes,attempt);
        } catch (Exception e) {
            String msg = "Error while getting feature status: " + String.join(",", featureCodes);
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }


    @Override
    public boolean isFeatureEnabled(String feature) throws ServiceException {
        ServiceResponse featureStatus = getFeatureStatus(feature);
        // Only a status above zero means enabled: 3 gives true, while 0 or a negative value gives
        // false. A failed lookup throws instead of returning false.
        return featureStatus.getStatus() > 0;
    }

    @Override
    public ServiceResponse checkoutFeatureSeat(String featureCode) throws ServiceException{
        // A single checkout is exactly a counted checkout of one seat, so both paths reach the
        // same repository method.
        return checkoutFeatureSeats(featureCode, 1L);
    }

    @Override
    public ServiceResponse checkoutFeatureSeats(String featureCode, long count) throws ServiceException {
        try {
            return daemonServiceRepository.checkoutFeatureSeats(featureCode, count);
        } catch (Exception e) {
            String msg = "Error while checking out feature seat: " + featureCode;
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }

    @Override
    public ServiceResponse checkoutFeatureSeats(List<String> featureCodes, long count) throws ServiceException {
        try {
            return daemonServiceRepository.checkoutFeatureSeats(featureCodes, count);
        } catch (Exception e) {
            String msg = "Error while getting feature status: " + String.join(",", featureCodes);
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }

    @Override
    public ServiceResponse releaseFeatureSeat(String featureCode, long count) throws ServiceException {
        try {
            return daemonServiceRepository.releaseFeatureSeat(featureCode, count);
        } catch (Exception e) {
            String msg = "Error while releasing feature seat: " + featureCode;
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }

    @Override
    public ServiceResponse releaseFeatureSeat(List<String> featureCodes, long count) throws ServiceException {
        try {
            // The list form goes to the repository's plural releaseFeatureSeats, while the
            // single-code form above uses releaseFeatureSeat.
            return daemonServiceRepository.releaseFeatureSeats(featureCodes, count);
        } catch (Exception e) {
            String msg = "Error while getting feature status: " + String.join(",", featureCodes);
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }

    @Override
    public ServiceResponse getFeatureSeatLimit(String featureCode) throws ServiceException {
        try {
            // The single-code limit query goes to the repository's getFeatureLimit and returns its
            // response unchanged.
            return daemonServiceRepository.getFeatureLimit(featureCode);
        } catch (Exception e) {
            String msg = "Error while getting feature seat limit: " + featureCode;
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }

    @Override
    public ServiceResponse getFeatureSeatLimit(List<String> featureCodes, long count) throws ServiceException {
        try {
            return daemonServiceRepository.releaseFeatureSeats(featureCodes, count);
        } catch (Exception e) {
            String msg = "Error while getting feature status: " + String.join(",", featureCodes);
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }

    @Override
    public boolean updateFeatureOnHold(String featureCode) throws ServiceException {
        try {
            // Only the response's boolean flag is returned; anything else in the response is
            // dropped.
            return daemonServiceRepository.updateFeatureOnHold(featureCode).isStatus();
        } catch (Exception e) {
            String msg = "Error while updating features on hold";
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }

    @Override
    public boolean removeFeatureOnHold(String featureCode) throws ServiceException {
        try {
            // A false return means the repository reported no success; only a thrown exception
            // becomes ServiceException.
            return daemonServiceRepository.removeFeatureOnHold(featureCode).isStatus();
        } catch (Exception e) {
            String msg = "Error while removing features on hold";
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }

    @Override
    public boolean isFeatureOnHold(String featureCode) throws ServiceException {
        try {
            // True means the repository reports the feature as on hold. Lookup errors are thrown
            // rather than read as not on hold.
            return daemonServiceRepository.getFeatureOnHoldStatus(featureCode).isStatus();
        } catch (Exception e) {
            String msg = "Error while getting features on hold";
            LorlanixLog.system.error(msg, e);
            throw ServiceException.FAILURE(msg, e);
        }
    }
}
