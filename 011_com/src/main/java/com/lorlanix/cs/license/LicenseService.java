package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.ServiceResponse;

import java.util.Map;
import java.util.Set;

/**
 * The Interface LicenseService.
 */
interface LicenseService {

	/**
	 * Activate license.
	 *
	 * @param licenseCode the license code
	 * @return the service response
	 * @throws ServiceException the service exception
	 */
	ServiceResponse activateLicense(String licenseCode) throws ServiceException;
	
	
	/**
	 * Gets the license status.
	 *
	 * @param licenseCode the license code
	 * @return the license status
	 * @throws ServiceException the service exception
	 */
	ServiceResponse getLicenseStatus(String licenseCode) throws ServiceException;
	
	/**
	 * Gets the license activation certificate.
	 *
	 * @return the license activation certificate
	 * @throws ServiceException the service exception
	 */
	ServiceResponse getLicenseActivationCertificate(String offlineLicenseCode, String userName) throws ServiceException;
	
	/**
	 * Gets the offline de-activation certificate.
	 */
	ServiceResponse getOfflineDeActivationCertificate(String offlineLicenseCode, String userName) throws ServiceException;
	
	
	/**
	 * Imports a license activation by an activation request certificate.
	 */
	ServiceResponse importLicenseActivationByActivationRequestCertificate(String licenseCode, String instanceActivationRequestCertificate,String licenseType, String productVersion) throws ServiceException;

	/**
	 * In LicenseServiceImpl this asks the daemon on every call and caches nothing. A
	 * LicenseHttpException or any other failure reaches the caller as ServiceException.FAILURE,
	 * with the extracted message when one is available.
	 */
	LicenseInfo getLicenseInfo() throws ServiceException;
	
	/**
	 * With true, the copy stored in the global config is parsed instead of calling the daemon.
	 * That copy is null when the attribute is unset or empty, and a parse failure throws
	 * LicenseException. With false, this behaves exactly like getLicenseInfo().
	 */
	public LicenseInfo getLicenseInfo(boolean fetchFromLdap) throws ServiceException;

	/**
	 * Verify license.
	 *
	 * @param licenseInfo the license info
	 * @return true, if successful
	 * @throws ServiceException 
	 */
	boolean verifyLicense(LicenseInfo licenseInfo) throws ServiceException;


    /**
     * Exports offline license data for the given interval.
     */
	public ServiceResponse exportOfflineLicenseData(Map<String, String> interval) throws ServiceException;

    /**
     *      Check if license daemon is running
     *
     **/
    public LicenseDaemonHealthCheckResponse checkLicenseDaemonHealth() throws ServiceException;
    
    
    /**
     *      Get the Nalpeiron connection status
     * @throws ServiceException 
     *
     **/
    public ServiceResponse getNalpeironConnectionStatus() throws ServiceException;

    /**
     * get LicenseFeatureActualUsageCount from attribute
     * @throws ServiceException
     */
    public Map<String,String> getLicenseFeatureActualUsageCount () throws ServiceException;
	
    /**
     * Get current holder of the license lock
     * @throws ServiceException
     */
	public LicenseLeaderResponse getCurrentLicenseLeader() throws ServiceException;
	
	/**
	 * Acquires the license leader lock
	 * @param lorlanixMailStoreId
	 * @throws ServiceException
	 */
    public LicenseLeaderLockResponse acquireLicenseLockForMailStoreId(String lorlanixMailStoreId) throws ServiceException;
   
    /**
     * Releases the license leader lock
     * @param lorlanixMailStoreId
     * @throws ServiceException
     */
    public LicenseLeaderReleaseResponse releaseLicenseLockForMailStoreId(String lorlanixMailStoreId) throws ServiceException;

    /**
     * Get all features currently on hold
     * @throws ServiceException
     */
    public Set<String> getFeaturesOnHold() throws ServiceException;

    /*
     * update usage reporting stats
     */
    public ServiceResponse updateUsageReportingStats(UsageReportingStats usageReportingStats) throws ServiceException;

    /*
     * retrieve usage reporting stats
     */
    public UsageReportingStats getUsageReportingStats() throws ServiceException;
    
    /*
     * Set forced leader for usage reporting
     */
    public ServiceResponse updateLicenseForcedLeader(String forcedLeaderHostname) throws ServiceException;
    
    /*
     * Get forced leader for usage reporting
     */
    public ServiceResponse getForcedLeaderForUsageReporting() throws ServiceException;
}
