package com.lorlanix.cs.license;

import com.lorlanix.cs.license.common.FeatureOnHoldResponse;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.ServiceResponse;
import com.lorlanix.cs.license.usageReporting.UsageDataRequest;
import com.lorlanix.cs.license.usageReporting.UsageDataResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The `DaemonServiceRepository` interface defines the contract for managing
 * license lifecycle operations, including activating, validating, and managing licenses
 * This repository is responsible for all daemon service interactions.
 *
 * This interface reflects essential responsibilities of DaemonService
 *
 * <ul>
 *     <li>Checks the status of a license.</li>
 *     <li>Checks the status of a feature.</li>
 *     <li>Sends feature consumption data to the Daemon servers.</li>
 * </ul>
 */
interface DaemonServiceRepository {

    /**
     * Activates a license with the provided activation key.
     *
     * @param licenseKey The key used to activate the license.
     * @return A `ServiceResponse` representing the result of the operation.
     * @throws IOException        If an I/O error occurs during the request.
     * @throws URISyntaxException If the constructed URI is invalid.
     */
    ServiceResponse activateLicense(String licenseKey) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Retrieves the status of a fetch license API.
     *
     * @param authSecret The authentication secret key.
     * @return A `ServiceResponse` representing the fetch license API status.
     * @throws IOException        If an I/O error occurs during the request.
     * @throws URISyntaxException If the constructed URI is invalid.
     */
    ServiceResponse getLicenseStatus(String authSecret) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Retrieves the activation certificate for a specific license.
     *
     * @param licenseKey          The license key for which the certificate is retrieved.
     * @param machineFingerprint The machine fingerPrint associated with the activation.
     * @return A `ServiceResponse` containing the activation certificate.
     * @throws IOException        If an I/O error occurs during the request.
     * @throws URISyntaxException If the constructed URI is invalid.
     */
    ServiceResponse getLicenseActivationCertificate(String licenseKey, String machineFingerprint) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Retrieves the activation certificate by activation request certificate for a specific license.
     *
     * @param licenseKey The license key for which the certificate is retrieved.
     * @param machineFingerprint The machine fingerprint associated with the activation.
     * @param activationRequestCertificate The certificate signing request generated during activation by local cluster and based on this request valid activation certificate will be generated.
     * @param forcedLeaderName The name of the forced license leader.
     * @return A `ServiceResponse` containing the activation certificate for the provided activation request certificate.
     * @throws IOException        If an I/O error occurs during the request.
     * @throws URISyntaxException If the constructed URI is invalid.
     */
    ServiceResponse getLicenseActivationByActivationRequestCertificate(String licenseKey, String machineFingerprint, String activationRequestCertificate, String forcedLeaderName )
            throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Retrieves the status of a feature.
     *
     * @param featureName The key associated with the feature.
     * @return A `ServiceResponse` indicating the feature status.
     * @throws IOException        If an I/O error occurs during the request.
     * @throws URISyntaxException If the constructed URI is invalid.
     */
    ServiceResponse getFeatureStatus(String featureName) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Validates the given features.
     *
     * @param featureKeys The keys associated with a features.
     * @param quantity    the quantity of the license features that are being validated.
     * @return A `ServiceResponse` indicating the validation result.
     * @throws IOException        If an I/O error occurs during the request.
     * @throws URISyntaxException If the constructed URI is invalid.
     */
    ServiceResponse checkFeatureAttempts(List<String> featureKeys, int quantity) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Takes one seat of a single feature; the plural overloads take an explicit count. Like every
     * method here, it may also throw LicenseHttpException in addition to IOException and
     * URISyntaxException.
     */
    ServiceResponse checkoutFeatureSeat(String featureKey) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * nSeats is a long count of seats taken for the one featureKey.
     */
    ServiceResponse checkoutFeatureSeats(String featureKey, long nSeats) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * One nSeats value applies to every key in featureKeys.
     */
    ServiceResponse checkoutFeatureSeats(List<String> featureKeys, long nSeats) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Release counterpart of the list checkout, taking the same key list and a single long count.
     */
    ServiceResponse releaseFeatureSeats(List<String> featureKeys, long nSeats) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Releases nSeats against a single string argument, which is named status here rather than
     * featureKey as in the checkout overloads.
     */
    ServiceResponse releaseFeatureSeat(String status, long nSeats) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Looks up the limit for a single feature key.
     */
    ServiceResponse getFeatureLimit(String featureKey) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Takes no arguments and returns LicenseInfo directly rather than a ServiceResponse, unlike
     * LicenseService.getLicenseInfo used by the evaluator.
     */
    LicenseInfo getLicenseInfo() throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * The license key and an activationId together name the certificate to clear.
     */
    ServiceResponse clearLicenseActivationCertificate(String licenseKey, String activationId) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Updates the "on-hold" status of a feature.
     *
     * <p>This method communicates with the license server to update the "on-hold" status
     * for a specified feature.</p>
     *
     * @param featureName the name of the feature to be updated
     * @return a {@link FeatureOnHoldResponse} indicating the result of the operation
     * @throws IOException if an I/O error occurs during the request
     * @throws URISyntaxException if the constructed URI is invalid
     */
    FeatureOnHoldResponse updateFeatureOnHold(String featureName) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Removes the "on-hold" status of a feature.
     *
     * <p>This method clears the "on-hold" status for a specified feature by requesting
     * its removal on the license server.</p>
     *
     * @param featureName the name of the feature from which the "on-hold" status should be removed
     * @return a {@link FeatureOnHoldResponse} indicating the result of the operation
     * @throws IOException if an I/O error occurs during the request
     * @throws URISyntaxException if the constructed URI is invalid
     */
    FeatureOnHoldResponse removeFeatureOnHold(String featureName) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Retrieves the "on-hold" status of a feature.
     *
     * <p>This method determines whether a specific feature is currently marked as "on-hold"
     * based on its current state.</p>
     *
     * @param featureName the name of the feature whose "on-hold" status is checked
     * @return a {@link FeatureOnHoldResponse} containing the current "on-hold" status of the feature
     * @throws IOException if an I/O error occurs during the request
     * @throws URISyntaxException if the constructed URI is invalid
     */
    FeatureOnHoldResponse getFeatureOnHoldStatus(String featureName) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Reports the current license leader. The lock methods below act per mail store id and return
     * their own response types.
     */
    LicenseLeaderResponse getCurrentLicenseLeader() throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Acquires the license lock for the given mail store id.
     *
     * @param mailStoreId the mail store id to acquire the license lock for.
     * @return a {@link LicenseLeaderLockResponse} holding the status of the license lock.
     * @throws IOException if an I/O error occurs during the request
     * @throws URISyntaxException if the constructed URI is invalid
     */
    LicenseLeaderLockResponse acquireLicenseLockForMailStoreId(String mailStoreId) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Releases the license lock for the given mail store id.
     *
     * @param mailStoreId the mail store id to release the license lock for.
     * @return a {@link LicenseLeaderReleaseResponse} holding the result.
     * @throws IOException if an I/O error occurs during the request
     * @throws URISyntaxException if the constructed URI is invalid
     */
    LicenseLeaderReleaseResponse releaseLicenseLockForMailStoreId(String mailStoreId) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * paramsMap is passed as string pairs; this interface fixes no set of keys.
     */
    ServiceResponse exportOfflineLicenseData(Map<String, String> paramsMap) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Health check of the daemon, returned as its own response type rather than a ServiceResponse.
     */
    LicenseDaemonHealthCheckResponse getLicenseDaemonRunningStatus() throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Reports a connection status wrapped in a ServiceResponse, like most status calls here.
     */
    ServiceResponse getNalpeironConnectionStatus() throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Returns a Set, so each on-hold feature appears at most once.
     */
    Set<String> getFeaturesOnHold() throws URISyntaxException, LicenseHttpException, IOException;

    /**
     * Sends one usage report and returns the answer as a UsageDataResponse rather than a
     * ServiceResponse.
     */
    UsageDataResponse reportUsage(UsageDataRequest usageDataRequest) throws URISyntaxException, LicenseHttpException, IOException;

    /**
     * Paired with getUsageReportingStats: this one writes the stats object and the other reads it
     * back.
     */
    ServiceResponse updateUsageReportingStats(UsageReportingStats usageReportingStats) throws IOException, URISyntaxException, LicenseHttpException;

    UsageReportingStats getUsageReportingStats() throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Sets a forced leader by name. getLicenseActivationByActivationRequestCertificate also
     * accepts a forcedLeaderName.
     */
    ServiceResponse updateLicenseForcedLeader(String forcedLeaderName) throws IOException, URISyntaxException, LicenseHttpException;

    /**
     * Reads back a forced leader for usage reporting as a ServiceResponse, not as a plain name.
     */
    ServiceResponse getForcedLeaderForUsageReporting() throws IOException, URISyntaxException, LicenseHttpException;

}
