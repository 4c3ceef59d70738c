/*
 * Fronts a license daemon: nearly every method forwards one call to the DaemonServiceRepository
 * given at construction and turns its failures into ServiceException or LicenseHttpException. HTTP
 * error bodies from the daemon are reduced to a readable cause by extractErrorMessageFromResponse
 * before they are logged or put in a message. Two reads skip the daemon and parse JSON attributes
 * from the provisioning Config with the shared ObjectMapper. verifyLicense is the only local
 * check: it needs a non-empty Signature in the activation details, then delegates to a validator
 * built in the constructor over a TLSAuthUtil fed by LicenseProxySecretKeyProvider.
 */
package com.lorlanix.cs.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Config;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.ServiceResponse;
import com.lorlanix.cs.license.common.SingletonObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The Class LicenseServiceImpl.
 */
final class LicenseServiceImpl implements LicenseService{
	
	/** The daemon service repository. */
	private DaemonServiceRepository daemonServiceRepository;
	
	/** The license details validator. */
	private SignedLicenseDetailsValidator licenseDetailsValidator;
		
	/** The mapper for JSon document */
	private ObjectMapper objectMapper;


    /**
     * Returned by extractErrorMessageFromResponse in place of the raw body whenever the daemon's
     * reply contains the text "invalid request key".
     */
    private static final String ERROR_MSG_TRUSTED_TLS_REQUIRED_ACTIVATION_MSG = "Authentication failed - invalid TLS request";

	/**
	 * Instantiates a new license service impl.
	 *
	 * @param daemonServiceRepository the daemon service repository
	 */
	public LicenseServiceImpl(DaemonServiceRepository daemonServiceRepository) {
        // The shared instance is reused for the JSON parsing in getLicenseInfoFromLdap and
        // getLicenseFeatureActualUsageCount.
        objectMapper = SingletonObjectMapper.getInstance();

		this.daemonServiceRepository = daemonServiceRepository;
		// Builds the chain used by verifyLicense: certificates come from the key provider,
		// TLSAuthUtil uses them, and the validator checks the signed license details through it.
		SecretKeyProvider secretKeyProvider = new LicenseProxySecretKeyProvider();
		TLSAuthUtil tlsAuthUtil = new TLSAuthUtil(secretKeyProvider);
		licenseDetailsValidator = new SignedLicenseDetailsValidator(tlsAuthUtil);
	}

	/* (non-Javadoc)
	 * @see com.lorlanix.cs.license.LicenseService#activateLicense(java.lang.String)
	 */
    @Override
	public ServiceResponse activateLicense(String licenseCode) throws ServiceException {

		// Three failure paths: an IOException from the daemon call becomes an HTTP 503, a
		// LicenseHttpException is rethrown with its status and body, and anything else becomes a
		// ServiceException. The 503 thrown in the first catch is not caught by the later catch
		// clauses, because Java matches catch clauses only against exceptions from the try block.
		try {
	        return daemonServiceRepository.activateLicense(licenseCode);
	        
	    } catch (IOException e) {
	        // 503: service unavailable
	        throw new LicenseHttpException(503, e.getMessage());
	    
	    } catch (LicenseHttpException e) {

	    	// The extracted cause feeds only the debug log; the rethrown exception keeps the full
	    	// response body.
	    	String errorMsg = extractErrorMessageFromResponse(e.getResponseBody());
	    	
			String msg = "Error while getting license status: "+licenseCode+ ", msg: " + errorMsg;
			LorlanixLog.system.debug( msg, e );
	    	// A new exception carries the same status code and body, so callers still see the
	    	// daemon's HTTP status, e.g. a 400 stays a 400.
	    	throw new LicenseHttpException(e.getStatusCode(), e.getResponseBody());
		
		} catch(Exception e){
	    		
			// Reached for failures other than IOException and LicenseHttpException; the message
			// carries only the license code, with the cause attached.
			String msg = "Error while getting license status: "+licenseCode;
			LorlanixLog.system.debug( msg, e );
			throw ServiceException.FAILURE(msg, e);
	    }
	}

    /* (non-Javadoc)
     * @see com.lorlanix.cs.license.LicenseService#getLicenseStatus(java.lang.String)
     */
	@Override
	public ServiceResponse getLicenseStatus(String licenseCode) throws ServiceException {

		// Same mapping as activateLicense: IOException to 503, daemon HTTP errors rethrown with
		// their status, everything else wrapped in ServiceException.
		try {
	        return daemonServiceRepository.getLicenseStatus(licenseCode);
	    } catch (IOException e) {
	        // 503: service unavailable
	        throw new LicenseHttpException(503, e.getMessage());
	    } catch (LicenseHttpException e) {

	    	String errorMsg = extractErrorMessageFromResponse(e.getResponseBody());
	    	
			String msg = "Error while getting license status: "+licenseCode+ ", msg: " + errorMsg;
			LorlanixLog.system.debug( msg, e );
	    	throw new LicenseHttpException(e.getStatusCode(), e.getResponseBody());
		
		} catch(Exception e){
	    	String msg = "Error while getting license status: "+licenseCode;
			LorlanixLog.system.debug( msg, e );
			throw ServiceException.FAILURE(msg, e);
	    }
	}

    /*
     * Get offline activation certificate
     */
    @Override
	public ServiceResponse getLicenseActivationCertificate(String licenseCode, String networkLicenseCode) throws ServiceException{
	
		// Unlike the status and activation calls, a daemon HTTP error is not rethrown with its
		// status; it becomes a generic ServiceException whose message includes the extracted
		// cause.
		try{
        	return daemonServiceRepository.getLicenseActivationCertificate(licenseCode, networkLicenseCode);
        }catch(LicenseHttpException e) {

        	String errorMsg = extractErrorMessageFromResponse(e.getResponseBody());
	    	
            String msg = "Error while getting activation certificate: " + licenseCode + ", msg: " + errorMsg;
            LorlanixLog.system.debug( msg, e );
            throw ServiceException.FAILURE(msg, e);

        } catch (Exception e) {
            String msg = "Error while getting activation certificate: " + licenseCode +", "+ e.getMessage();
            LorlanixLog.system.debug( msg, e );
            throw ServiceException.FAILURE(msg, e);
        }
	}

	/*
	 * Get offline de-activation certificate
	 */
	@Override
	public ServiceResponse getOfflineDeActivationCertificate(String licenseCode, String networkLicenseCode) throws ServiceException{
	
		try{
        	// Delegates to the repository's clear operation; failures are handled exactly as in
        	// getLicenseActivationCertificate.
        	return daemonServiceRepository.clearLicenseActivationCertificate(licenseCode, networkLicenseCode);
        }catch(LicenseHttpException e) {

        	String errorMsg = extractErrorMessageFromResponse(e.getResponseBody());
	    	
            String msg = "Error while getting activation certificate: " + licenseCode + ", msg: " + errorMsg;
            LorlanixLog.system.debug( msg, e );
            throw ServiceException.FAILURE(msg, e);

        } catch (Exception e) {
            String msg = "Error while getting activation certificate: " + licenseCode +", "+ e.getMessage();
            LorlanixLog.system.debug( msg, e );
            throw ServiceException.FAILURE(msg, e);
        }
	}
	
	/*
	 * Import activation response/activation certificate
	 */    
    @Override
	public ServiceResponse importLicenseActivationByActivationRequestCertificate(String licenseCode,
			String instanceActivationRequestCertificate, String licenseType, String productVersion)
			throws ServiceException {

		
		// HTTP errors are wrapped in ServiceException with the extracted cause; any other failure
		// adds its own exception message to the text.
		try{
        	return daemonServiceRepository.getLicenseActivationByActivationRequestCertificate(licenseCode, instanceActivationRequestCertificate, licenseType, productVersion);
        }catch(LicenseHttpException e) {

        	String errorMsg = extractErrorMessageFromResponse(e.getResponseBody());
	    	
            String msg = "Error while importing license activation certificate request for: " + licenseCode + ", msg: " + errorMsg;
            LorlanixLog.system.debug( msg, e );
            throw ServiceException.FAILURE(msg, e);

        } catch (Exception e) {
            String msg = "Error while importing license activation certificate request for: " + licenseCode +", "+ e.getMessage();
            LorlanixLog.system.debug( msg, e );
            throw ServiceException.FAILURE(msg, e);
        }	
	}
	

	/*
	 * Get License Info
	 */
	@Override
	public LicenseInfo getLicenseInfo() throws ServiceException{
		// Daemon HTTP errors and other failures both end as ServiceException; only the HTTP path
		// adds the extracted cause to the message.
		try{
        	return daemonServiceRepository.getLicenseInfo();
        }catch(LicenseHttpException e) {

        	String errorMsg = extractErrorMessageFromResponse(e.getResponseBody());
	    	
            String msg = "Error while fetching license info, msg: " + errorMsg;
            LorlanixLog.system.debug( msg, e );
            throw ServiceException.FAILURE(msg, e);

        } catch (Exception e) {
            String msg = "Error while fetching license info";
            LorlanixLog.system.debug( msg, e );
            throw ServiceException.FAILURE(msg, e);
        }	
	}
	
	/**
	 * Strips the cause out of the error message in a response body.
	 */
    private String extractErrorMessageFromResponse(String responseBody) {
    	// Any exception inside, such as a null body making contains throw, or a JSON object
    	// lacking status or statusMessage, is logged and ends in the fixed fallback text below.
    	try {
    		
    		// Detect error when TLS authentication failed
    	    if(responseBody.contains("invalid request key"))
    	    	return ERROR_MSG_TRUSTED_TLS_REQUIRED_ACTIVATION_MSG;
    	    
    	    // Bodies that do not parse as a JSON object are returned unchanged as the cause.
    	    if(!isValidJson(responseBody))
    	    	return responseBody;
    	    
			JSONObject jsonObject = new JSONObject(responseBody);
			// The return value is unused; the call only requires that status exist as an int,
			// otherwise it throws and the fallback message is returned.
			jsonObject.getInt("status");
			String statusMessage = jsonObject.getString("statusMessage");
			
			// Only the text after the "msg: " marker is kept: "Activation failed, msg: code
			// expired" yields "code expired". With two markers, only the part between the first
			// and second is returned.
			if(!statusMessage.contains("msg: ")){
				return statusMessage;
			}
			
			return statusMessage.split("msg: ")[1].trim();
			
		} catch (Exception e) {
			// Logged at error level, so parse failures stay visible even though most callers log
			// the extracted result only at debug.
			LorlanixLog.store.error("Failed to extract error message from response: "+responseBody, e);
		}
		
		return "Failed to parse error message from response";
	}

	/**
     * @param jsonText
     * @return true if the text parses as a JSON object
     */
    private boolean isValidJson(String jsonText) {
    	// Valid here means parsing as a JSON object; a JSON array or a bare value counts as
    	// invalid.
    	try{
    		new JSONObject(jsonText);
    		return true;
    	}catch(Exception e){    		
    	}
    	return false;
	}

	/*
     * validate license info. 
     * Signature is validated with the license details validator.
     */
	@Override
	public boolean verifyLicense(LicenseInfo licenseInfo) throws ServiceException{
		
		String signature = null;
		// The signature stays null when licenseInfo is null, its activation details are null or
		// empty, or no Signature entry exists.
		if(null != licenseInfo && null != licenseInfo.getLicenseActivationDetails() && !licenseInfo.getLicenseActivationDetails().isEmpty())
			signature = (String) licenseInfo.getLicenseActivationDetails().get("Signature");
		
		boolean isValid = false;
		// An absent or empty signature returns false without calling the validator; a
		// SigningException from the validator becomes a ServiceException rather than false.
		if(null != signature && signature.length()>0){
			try {
				isValid = licenseDetailsValidator.validate(licenseInfo);
			} catch (SigningException e) {
				String errorMsg = "License details are invalid";
	            LorlanixLog.system.debug( errorMsg, e );
	            throw ServiceException.FAILURE(errorMsg, e);
			}
		}
		
		// False comes either from the missing-signature case or from the validator's own result.
		return isValid;
	}
	
	@Override
	public ServiceResponse exportOfflineLicenseData(Map<String, String> interval) throws ServiceException {
		
		// The raw daemon response body becomes the ServiceException message here, without going
		// through extractErrorMessageFromResponse.
		try{
        	return daemonServiceRepository.exportOfflineLicenseData(interval);
        }catch(LicenseHttpException e) {

        	String errorMsg = e.getResponseBody();
	    	
            LorlanixLog.system.debug( errorMsg, e );
            throw ServiceException.FAILURE(errorMsg, e);

        } catch (Exception e) {
            String msg = "Error - couldn't export offline license information " + e.getMessage();
            LorlanixLog.store.error( msg, e );
            throw ServiceException.FAILURE(msg, e);
        }
	}
	
    @Override
    public LicenseDaemonHealthCheckResponse checkLicenseDaemonHealth()
            throws ServiceException {

        // HTTP errors use the raw body as the message; other failures are wrapped without being
        // logged here.
        try{
            return daemonServiceRepository.getLicenseDaemonRunningStatus();
        }catch(LicenseHttpException e) {
            String errorMsg = e.getResponseBody();
            LorlanixLog.system.debug( errorMsg, e );
            throw ServiceException.FAILURE(errorMsg, e);
        } catch (Exception e) {
            String msg = "Error - couldn't get license daemon health check response " + e.getMessage();
            throw ServiceException.FAILURE(msg, e);
        }   
    }

	@Override
	public ServiceResponse getNalpeironConnectionStatus() throws ServiceException {
		
		// Daemon HTTP errors are rethrown as LicenseHttpException keeping their status code, so
		// callers can tell them apart from the other failures wrapped in ServiceException.
		try{
        	return daemonServiceRepository.getNalpeironConnectionStatus();
        }catch(LicenseHttpException e) {

        	String errorMsg = e.getResponseBody();
	    	
            LorlanixLog.system.debug( errorMsg, e );
            throw new LicenseHttpException(e.getStatusCode(), errorMsg);

        } catch (Exception e) {
            String msg = "Error - couldn't determine nalpeiron connection status " + e.getMessage();
            LorlanixLog.store.error( msg, e );
            throw ServiceException.FAILURE(msg, e);
        }
	}

	/**
	 * Gets the license info either from LDAP or from the daemon.
	 * @param fetchFromLdap
	 * @throws ServiceException
	 */
	@Override
	public LicenseInfo getLicenseInfo(boolean fetchFromLdap) throws ServiceException{
	    // True reads the stored attribute from the provisioning config; false asks the daemon
	    // through getLicenseInfo().
	    return fetchFromLdap? getLicenseInfoFromLdap():getLicenseInfo();
	}

	/**
	 * get LicenseInfo from Ldap
	 */
	public LicenseInfo getLicenseInfoFromLdap() throws ServiceException {
		// The attribute holds LicenseInfo as JSON text; a null or empty value yields a null result
		// rather than an exception, so callers must handle null.
		String licenseInfoFromLdap = Provisioning.getInstance().getConfig().getNetworkRealtimeActivation();
		LicenseInfo  licenseInfo = null;
		try{
		    if(null != licenseInfoFromLdap && licenseInfoFromLdap.length()>0)
		        licenseInfo = objectMapper.readValue(licenseInfoFromLdap, LicenseInfo.class);
		}catch(IOException e){
		    LorlanixLog.system.error("Failed parsing the license info",e);
			// A parse failure is logged with its cause, but the thrown LicenseException carries
			// only the message.
			throw new LicenseException("Failed parsing the license info");
		}
		return licenseInfo;
	}

    /**
     * Get license feature actual usage count(s) as defined in LDAP
     */
    @Override
    public Map<String, String> getLicenseFeatureActualUsageCount() throws ServiceException {

        Config config = Provisioning.getInstance().getConfig();
        // Same contract as getLicenseInfoFromLdap: a null or empty attribute returns null,
        // unparseable JSON throws LicenseException.
        String licenseFeaturesActualUsageFromLdap = config.getFeatureActualUsageCount();

        Map<String, String> featureActualCount = null;
        try{
            if(!StringUtil.isNullOrEmpty(licenseFeaturesActualUsageFromLdap))
                featureActualCount = objectMapper.readValue(licenseFeaturesActualUsageFromLdap, Map.class);
        }catch(IOException e){
            LorlanixLog.system.error("Failed to fetch the license feature ActualUsage limits",e);
            throw new LicenseException("Failed to fetch the license feature ActualUsage limits");
        }
        return featureActualCount;

    }

	/**
	 * Get current license leader
	 */
	@Override
	public LicenseLeaderResponse getCurrentLicenseLeader() throws ServiceException {
		// Every failure, including daemon HTTP errors, is logged at error level and wrapped in
		// ServiceException; the lock and reporting methods below follow the same pattern.
		try{
            return daemonServiceRepository.getCurrentLicenseLeader();
          } catch(Exception ex) {
            String msg = "Error getting current license lock leader";
            LorlanixLog.system.error( msg, ex );
            throw ServiceException.FAILURE(msg, ex);
          }
	}
	
	/**
	 * Acquire the license leader lock
	 * @param lorlanixMailStoreId
	 * @throws ServiceException
	 */
	@Override
	public LicenseLeaderLockResponse acquireLicenseLockForMailStoreId(String lorlanixMailStoreId) throws ServiceException {
		// Forwards the mail store id unchanged; any failure ends as ServiceException.
		try {
			return daemonServiceRepository.acquireLicenseLockForMailStoreId(lorlanixMailStoreId);
		} catch(Exception ex) {
			String msg = "Error getting current license lock leader";
			LorlanixLog.system.error( msg, ex );
			throw ServiceException.FAILURE(msg, ex);
		}
		
		
	}

	/**
	 * Release the license leader lock
	 * @param lorlanixMailStoreId
	 * @throws ServiceException
	 */
	@Override
	public LicenseLeaderReleaseResponse releaseLicenseLockForMailStoreId(String lorlanixMailStoreId)
			throws ServiceException {
		// Mirrors acquireLicenseLockForMailStoreId for the release call.
		try {
			return daemonServiceRepository.releaseLicenseLockForMailStoreId(lorlanixMailStoreId);
		} catch(Exception ex) {
			String msg = "Error getting current license lock leader";
			LorlanixLog.system.error( msg, ex );
			throw ServiceException.FAILURE(msg, ex);
		}
	}

    /*
     * Get features on hold
     */
    @Override
    public Set<String> getFeaturesOnHold() throws ServiceException {
        try{
            // Returns the daemon's set as given; failures end as ServiceException.
            return daemonServiceRepository.getFeaturesOnHold();
        } catch(Exception ex) {
            String msg = "Error while fetching features are on hold";
            LorlanixLog.system.error( msg, ex );
            throw ServiceException.FAILURE(msg, ex);
        }
    }

    /*
     * updateUsageReportingStats
     */
    @Override
    public ServiceResponse updateUsageReportingStats(UsageReportingStats usageReportingStats) throws ServiceException {
        try{
            // The stats object is passed through to the daemon as is.
            return daemonServiceRepository.updateUsageReportingStats(usageReportingStats);
        } catch(Exception ex) {
            String msg = "Error updating usage reporting stats";
            LorlanixLog.system.error( msg, ex );
            throw ServiceException.FAILURE(msg, ex);
        }
    }

    /*
     * getUsageReportingStats
     */
    @Override
    public UsageReportingStats getUsageReportingStats() throws ServiceException {
        try {
            return daemonServiceRepository.getUsageReportingStats();
        } catch(Exception ex) {
            String msg = "Error getting usage reporting stats";
            LorlanixLog.system.error( msg, ex );
            throw ServiceException.FAILURE(msg, ex);
        }
    }
    
    @Override
    public ServiceResponse updateLicenseForcedLeader(
            String forcedLeaderHostname) throws ServiceException {
        try{
            // The hostname is forwarded unchanged; no check is made here on null or empty values.
            return daemonServiceRepository.updateLicenseForcedLeader(forcedLeaderHostname);
        } catch(Exception ex) {
            String msg = "Error setting forced leader";
            LorlanixLog.system.error( msg, ex );
            throw ServiceException.FAILURE(msg, ex);
        }
    }
    
    @Override
    public ServiceResponse getForcedLeaderForUsageReporting()
            throws ServiceException {
        try {
            return daemonServiceRepository.getForcedLeaderForUsageReporting();
        } catch(Exception ex) {
            String msg = "Error getting forced leader";
            LorlanixLog.system.error( msg, ex );
            throw ServiceException.FAILURE(msg, ex);
        }
    }

}
