package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.license.common.ServiceResponse;

import java.util.List;

/**
 * Contract for feature and seat checks. FeatureServiceImpl hands every call to
 * DaemonServiceRepository and turns any failure into ServiceException.FAILURE, so callers only
 * need to handle that one exception type. isFeatureEnabled treats a status above zero as enabled,
 * so zero or a negative status means disabled. checkoutFeatureSeat(code) is the same as
 * checkoutFeatureSeats(code, 1). The count passed to checkout and release is the number of seats
 * taken or given back in one request. The list overloads send all codes in a single repository
 * call. updateFeatureOnHold, removeFeatureOnHold and isFeatureOnHold return only the boolean
 * status of the repository response, and any other detail in that response is dropped. The
 * list-based methods build their error message with String.join, so a null list makes the error
 * path itself throw.
 */
interface FeatureService {

    /**
     * check if feature is enabled and return if its valid feature or error
     *
     * @param featureCode

     * @return serviceResponse , if feature is configured with 0.
     * @throws ServiceException
     */
    ServiceResponse getFeatureStatus(String featureCode) throws ServiceException;

    /**
     * check the feature attempts for the given features
     *
     * @param featureCodes
     * @param attempt
     * @throws ServiceException
     */
    ServiceResponse checkFeatureAttempts(List<String> featureCodes, int attempt) throws ServiceException;


    /**
     * check if feature is enabled
     *
     * @param feature
     * @throws ServiceException
     */
    boolean isFeatureEnabled(String feature) throws ServiceException;

    /**
     * This method is used to check out feature seat. Will return throw exception specific to seat limit reached or any error occurred.
     * Will check for any feature on hold
     * @param featureCode
     * @return ServiceResponse in the form of status and exception trace id
     */
    ServiceResponse checkoutFeatureSeat(String featureCode) throws ServiceException;

    /**
     * This Method is used to check multiple feature seat count.
     * Will check for any feature on hold
     * @param name
     * @param count
     */
    ServiceResponse checkoutFeatureSeats(String name, long count) throws ServiceException;

    /**
     * This Method is used to check multiple feature seat count.
     * Will check for any feature on hold
     * @param featureCodes
     * @param count
     */
    ServiceResponse checkoutFeatureSeats(List<String> featureCodes, long count) throws ServiceException;

    /**
     * This method is used to release feature seat.
     * It will return ServiceResponse, specific exception will be thrown for seat limit reached or any error occurred.
     * Will check for any feature on hold
     * @param featureCode
     * @return ServiceResponse in the form of status and exception trace id
     */
    ServiceResponse releaseFeatureSeat(String featureCode, long count) throws ServiceException;

    /**
     * This Method is used to release multiple feature seats by sending request to Daemon
     * Will check for any feature on hold
     * @param featureCodes
     * @param count
     */
    ServiceResponse releaseFeatureSeat(List<String> featureCodes, long count) throws ServiceException;

    /**
     * This method is used to get feature seat limit.
     * It will return the current count of the requested feature.
     * If the count is 0 then to return seat limit exception.
     * Will check for any feature on hold
     * @param featureCode
     * @return ServiceResponse in the form of status and exception trace id
     */
    ServiceResponse getFeatureSeatLimit(String featureCode) throws ServiceException;

    /**
     * This method is used to get multiple feature seat limits.
     * It will return the current count of the requested features.
     * If the count is 0 then to return seat limit exceptions.
     * Will check for any feature on hold
     * @param featureCodes
     * @param count
     * @return ServiceResponse in the form of status and exception trace id
     */
    ServiceResponse getFeatureSeatLimit(List<String> featureCodes, long count) throws ServiceException;

    /**
     * Method to update the feature on hold
     * @param featureCodes
     * @return boolean, true if successfully updated else false
     * @throws ServiceException
     */
    boolean updateFeatureOnHold(String featureCodes) throws ServiceException;
    /**
     * Method to remove the feature from the feature on hold map
     * @param featureCodes
     * @return boolean, true if successfully updated else false
     * @throws ServiceException
     */
    boolean removeFeatureOnHold(String featureCodes) throws ServiceException;

    /**
     * Method to check feature is on hold or not in feature on hold map.
     * @param featureCodes
     * @return boolean, true if the feature is on hold else false
     * @throws ServiceException
     */
    boolean isFeatureOnHold(String featureCodes) throws ServiceException;
}
