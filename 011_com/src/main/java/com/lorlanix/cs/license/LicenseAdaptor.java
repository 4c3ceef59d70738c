/*
 * Keeps one process-wide adaptor that owns the license services and the loaded LorlanixLicense,
 * and hooks account and COS provisioning into license limits. getLicense rereads the configured
 * license code and replaces the license object only when that code changes, notifying listeners.
 * The seat and feature methods act on that cached object, so a load must run first. Activation,
 * certificate requests, usage-reporting status and forced-leader settings go through the license
 * service. The send* helpers post admin SOAP requests to the server named in local config, and
 * previousLicenseFoh carries data from an activation into the following load(true).
 */
package com.lorlanix.cs.license;

import com.google.common.base.Charsets;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.httpclient.HttpClientUtil;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AttributeClass;
import com.lorlanix.cs.account.CalendarResource;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.account.ldap.entry.LdapCos;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.ServiceResponse;
import com.lorlanix.cs.license.common.UsageReportingType;
import com.lorlanix.cs.service.util.VolumeQualifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.dom4j.QName;

/**
 * Final with a private constructor, so the only instance is the one built and cached by
 * getInstance.
 */
public final class LicenseAdaptor {

    /**
     * Null until load first runs, then replaced only when the configured code changes or becomes
     * empty. The inner ProvisioningValidator reads this field directly, so it sees whichever
     * object load installed last.
     */
    private LorlanixLicense lorlanixLicense;
    /**
     * Shared by all the services built in the constructor, so they work against one repository.
     */
    private DaemonServiceRepository daemonServiceRepository;
    private LicenseService licenseService;
    private FeatureService featureService;
    private LDAPFeatureService ldapFeatureService;
    /**
     * Turns a failed daemon response into a LorlanixLicense.Status, used both for activation
     * errors and by each license object built in load.
     */
    private DaemonServiceLicenseStatusEvaluator daemonServiceLicenseStatusEvaluator;
    /**
     * Pulls the attachment id out of the upload servlet's reply: digits, a comma, a quoted field,
     * a comma, then the quoted id that is captured. For a body containing 12,'x','abc' the group
     * is abc. The greedy middle part makes the capture the last quoted field on the line.
     */
    private static final Pattern ATTACHMENT_ID = Pattern.compile("\\d+,\'.*\',\'(.*)\'");
    /**
     * Guarded by the adaptor's own monitor: addListener, removeListener, notifyListeners and load
     * all synchronize on this instance.
     */
    private final List<LicenseListener> listenerList;
    private static LicenseAdaptor singleton;
    /**
     * Fixed at construction; true means the schedulers were not started by getInstance.
     */
    private boolean cliInstance;
    /**
     * Filled in by verifyResponseStatusAndUpdateLorlanixAttrs and read by load(true). It is only
     * assigned when a fetched license info matches the activated code, so it keeps the last
     * captured value across later activations.
     */
    private Map<String, String> previousLicenseFoh;

    /**
     * Package-private so getInstance can decide whether to start the background schedulers.
     */
    boolean isCliInstance() {
        return cliInstance;
    }

    /**
     * Server-side entry point; on first use it also starts the license checker, usage-reporting
     * and leader-election schedulers.
     */
    public static LicenseAdaptor getInstance() throws ServiceException {
        return getInstance(false);
    }

    /**
     * The flag matters only on the first call. Whichever caller creates the singleton fixes its
     * mode, and later calls get that same object regardless of the flag they pass. Holding the
     * class lock makes creation and the three scheduler starts happen once.
     */
    private static LicenseAdaptor getInstance(boolean cliInstance) throws ServiceException {
        synchronized(LicenseAdaptor.class) {
            if (singleton == null) {
                singleton = new LicenseAdaptor(cliInstance);
                // A CLI instance skips the schedulers, since it only issues one-off requests.
                if (!(singleton.isCliInstance())) {
                    ProductLicenseChecker.start();
                    LicenseUsageReportingScheduler.start();
                    LeaderElectionWatchScheduler.start();
                }
            }
            return singleton;
        }
    }

    /**
     * If a server-side instance already exists in this JVM it is returned as is, with cliInstance
     * false.
     */
    public static LicenseAdaptor getCLIInstance() throws ServiceException {
        return getInstance(true);
    }

    /**
     * Construction registers a provisioning validator and a volume qualifier, so it must happen
     * exactly once. getInstance guarantees that under the class lock. The license itself is not
     * loaded here; lorlanixLicense stays null until load runs.
     */
    private LicenseAdaptor(boolean cliInstance) throws ServiceException {
        this.cliInstance = cliInstance;
        // The repository comes first because each service below takes it, and the LDAP feature
        // service and status evaluator also need licenseService.
        daemonServiceRepository = new DaemonServiceRepositoryImpl();
        licenseService = new LicenseServiceImpl(daemonServiceRepository);
        featureService = new FeatureServiceImpl(daemonServiceRepository);
        ldapFeatureService = new LDAPFeatureService(daemonServiceRepository, licenseService);
        listenerList = new LinkedList<LicenseListener>();
        // Registering an inner-class validator gives provisioning a path back into this adaptor's
        // fields, so every account and COS create, modify or delete now passes through validate
        // below.
        Provisioning.getInstance().register(new ProvisioningValidator());
        daemonServiceLicenseStatusEvaluator = new DaemonServiceLicenseStatusEvaluator(licenseService);
        // Lets volume handling consult license state; registering twice would add a second
        // qualifier, which is why construction is kept to once.
        VolumeQualifier.getInstance().register(new VolumeLicenseQualifier());
    }

    /**
     * Each call goes through load(false), which reads the config attribute. If the code is
     * unchanged the same LorlanixLicense object comes back, so callers may compare by identity.
     */
    public LorlanixLicense getLicense() throws LicenseException {
        load(false);
        return lorlanixLicense;
    }

    public DaemonServiceRepository getDaemonServiceRepository() {
        return daemonServiceRepository;
    }

    /**
     * If you are using this method, you have a good reason.
     * In most cases, use {@link #checkoutSeat(Feature)}.
     * <p/>
     * This method only checks that with given count, if you allow the feature,
     * exception will NOT be thrown.  Nothing else.
     *
     * @param feature feature to check.
     * @throws com.lorlanix.common.service.ServiceException
     *          throws if the feature limit is exceeded.
     */
    public void checkLimit(Feature feature) throws ServiceException {
        // An attempt of 0 only fails if the license itself rejects the feature outright, since 0
        // never exceeds a single allowed use.
        checkLimit(feature, 0);
    }

    /**
     * If you are using this method, you have a good reason.
     * In most cases, use {@link #checkoutSeat(Feature)}.
     * <p/>
     * This method only checks and throw if {@code attempt} <i>exceeds</i>
     * the feature limit.
     *
     * @param feature     feature to check
     * @param attempt # of attempt
     * @throws com.lorlanix.common.service.ServiceException
     *
     */
    public void checkLimit(Feature feature, long attempt) throws ServiceException {
        // The assertion is only evaluated when the JVM runs with assertions enabled; otherwise a
        // negative attempt reaches check unchanged.
        assert (attempt >= 0);
        check(feature, attempt);
    }

    /**
     * Reloads the license first, so the limit is judged against the current configuration. With
     * nothing installed, a count of 0 or 1 passes and 2 throws "<feature> exceeded: 2/1".
     */
    private void check(Feature feature, long count) throws ServiceException {
        LorlanixLicense license = getLicense();
        if (license.getStatus() == LorlanixLicense.Status.NOT_INSTALLED) {
            // No license installed: allow at most a single attempt.
            if (count > 1) {
                throw new LicenseException(feature + " exceeded: " + count + "/" + 1);
            }
            return;
        }
        // For an installed license the decision, including any grace or expiry handling, is left
        // to LorlanixLicense.checkLimitAttempt.
        license.checkLimitAttempt(feature, count);
    }

    /**
     * This and the seat methods below use the license as last loaded, without reloading it.
     * lorlanixLicense must already have been set by getLicense or load.
     */
    protected boolean checkoutSeat(Feature feature) throws ServiceException {
        return lorlanixLicense.checkoutFeatureSeat(feature);
    }

    protected boolean checkoutSeats(Feature feature, int count) throws ServiceException {
        // The count is passed straight through; whether a partial checkout can happen is up to
        // LorlanixLicense.
        return lorlanixLicense.checkoutFeatureSeats(feature, count);
    }

    protected boolean releaseSeat(Feature feature) throws ServiceException {
        return lorlanixLicense.releaseFeatureSeat(feature);
    }

    protected boolean releaseSeats(Feature feature, long count) throws ServiceException {
        return lorlanixLicense.releaseFeatureSeats(feature, count);
    }

    protected boolean isFeatureEnabled(Feature feature) throws ServiceException {
        return lorlanixLicense.isFeatureEnabled(feature);
    }

    protected boolean isFeatureAllowedToEnable(Feature feature) throws ServiceException {
        // Answers with the same enabled check as isFeatureEnabled.
        return lorlanixLicense.isFeatureEnabled(feature);
    }

    // Counts an account for archive store.
    public void incArchiveAccoutCount(Account acct) throws ServiceException {
        // System resources and external virtual accounts never take an archiving seat, and
        // decArchiveAccountCount applies the same two exclusions so checkouts and releases stay
        // paired.
        if (acct.isIsSystemResource()) {
            return;
        }
        if (acct.isIsExternalVirtualAccount()) {
            //don't do this for external virtual accounts
            return;
        }
        checkoutSeat(Feature.ARCHIVING_ACCOUNTS_LIMIT);
    }

    /**
     * Must mirror incArchiveAccoutCount exactly; excluding an account here but not there would
     * release a seat it never held.
     */
    public void decArchiveAccountCount(Account acct) throws ServiceException {
        if (acct.isIsSystemResource()) {
            return;
        }
        if (acct.isIsExternalVirtualAccount()) {
            //don't do this for external virtual accounts
            return;
        }
        releaseSeat(Feature.ARCHIVING_ACCOUNTS_LIMIT);
    }

    /**
     * Asks the license service to activate the code, then, on success, records the code in config
     * and reloads. A LicenseHttpException below 500 while the daemon reports UP surfaces the
     * response body, for example a 400 with an error text. A 5xx, or any status while the health
     * check fails, becomes the generic unreachable message.
     */
    public ServiceResponse activateLicense(String licenseCode) throws ServiceException  {
        try {
            ServiceResponse licenseStatusResponse = licenseService.activateLicense(licenseCode);
            verifyResponseStatusAndUpdateLorlanixAttrs(licenseCode, licenseStatusResponse);
            return licenseStatusResponse;
        } catch (LicenseHttpException e) {
            // isLicenseDaemonServiceRunning makes its own health request here, so a failed health
            // call also lands in the unreachable branch.
            if (e.getStatusCode() < 500 && isLicenseDaemonServiceRunning()) {
                throw ServiceException.FAILURE(e.getResponseBody(), e);
            }
            throw new LicenseException("LDS / License Server is unreachable.");
        }
    }

    private void verifyResponseStatusAndUpdateLorlanixAttrs(String licenseCode, ServiceResponse licenseStatusResponse) throws ServiceException {
        // Throws for status 0 or below, so the block below only runs on a positive status.
        validateLicenseActivationResponse(licenseStatusResponse);
        if (licenseStatusResponse.getStatus() >= 1) {
            LicenseInfo licenseInfo = licenseService.getLicenseInfo(true);
            // The foh is kept only when the fetched info belongs to the code just activated
            // (compared ignoring case) and actually carries one.
            if (null != licenseInfo && licenseCode.equalsIgnoreCase(licenseInfo.getLicenseId()) && null != licenseInfo.getFoh()) {
                previousLicenseFoh = licenseInfo.getFoh();
            }
            // The config must hold the new code before load runs, because load reads it from there
            // and rebuilds the license when it differs from the loaded one. The activation
            // attribute is cleared alongside.
            Provisioning.getInstance().getConfig().setNetworkRealtimeLicense(licenseCode);
            Provisioning.getInstance().getConfig().setNetworkRealtimeActivation(null);
            LorlanixLog.store.debug("updating license attributes after activation");
            // Passing true makes load also push the saved foh into LDAP after the license object
            // is rebuilt.
            load(true);
            // Cleared after the reload so the next cached read fetches details for the new
            // license.
            LicenseInfoCacheService.clearCache();
        }
    }

    /**
     * Logs the raw response, maps it to a status through the evaluator and throws OPERATION_DENIED
     * carrying the status name, so callers see a license status rather than a numeric code.
     */
    private void validateLicenseActivationResponse(ServiceResponse licenseStatusResponse) throws ServiceException {
        if (licenseStatusResponse.getStatus() <= 0) {
            LorlanixLog.system.error(String.format("Error while activating license, %s", licenseStatusResponse));
            LorlanixLicense.Status status = daemonServiceLicenseStatusEvaluator.evaluateLicenseStatus(licenseStatusResponse);
            throw LicenseException.OPERATION_DENIED(status.toString());
        }
    }

    /**
     * Normalises each feature's message in place. "Feature authorized for use" and "Feature pool
     * empty", matched ignoring case, both become "Authorized for use". Any other message,
     * including null, becomes the not-authorized text with both limits set to NOT AVAILABLE.
     */
    private void updateFeatureStatus(LicenseInfo licenseInfo) {
        for (Map.Entry<String, LicenseInfo.FeatureStatus> featureInfo:licenseInfo.getLicenseFeatureDetails().entrySet()) {
            LicenseInfo.FeatureStatus feature = featureInfo.getValue();
            String featureStatus = feature.getStatusMsg();
            if (!("Feature authorized for use".equalsIgnoreCase(featureStatus)) && !("Feature pool empty".equalsIgnoreCase(featureStatus))) {
                feature.setStatusMsg("Feature not authorized, contact lorlanix support for help.");
                feature.setTotalLimit("NOT AVAILABLE");
                feature.setUsedLimit("NOT AVAILABLE");
            } else {
                feature.setStatusMsg("Authorized for use");
            }
        }
    }

    /**
     * Requires a license id plus activation and feature details; then the id must equal the
     * installed code ignoring case, which needs lorlanixLicense to be loaded already.
     */
    private void validateLicenseInfo(LicenseInfo licenseInfo) throws LicenseException {
        if (licenseInfo == null || licenseInfo.getLicenseId() == null ||
                licenseInfo.getLicenseActivationDetails() == null || licenseInfo.getLicenseFeatureDetails() == null) {
            throw new LicenseException("Invalid or incomplete license details.");
        }

        if (!licenseInfo.getLicenseId().equalsIgnoreCase(lorlanixLicense.getCurrentInstalledLicenseCode())) {
            throw new LicenseException("Current license is not the activated license.");
        }
    }

    public synchronized void addListener(LicenseListener licenseListener) throws LicenseException {
        listenerList.add(licenseListener);
    }

    public synchronized void removeListener(LicenseListener licenseListener) {
        listenerList.remove(licenseListener);
    }

    /**
     * Runs under the same monitor as load, its only caller, so the list cannot change
     * mid-iteration from another thread.
     */
    private synchronized void notifyListeners(LorlanixLicense license) {
        for (LicenseListener listener : listenerList) {
            listener.licenseUpdated(license);
        }
    }

    /**
     * Synchronized so concurrent getLicense calls cannot both replace lorlanixLicense. Listeners are
     * notified only on a real change: a set license becoming empty, or a different code. An
     * unchanged code keeps the existing object. A failure reading config is wrapped as
     * LicenseException.
     */
    private synchronized void load(boolean isLoadOnActivation) throws LicenseException {
        String licenseCode;
        try {
            // The configured license code is the single source for which license is active; a read
            // failure aborts the load without touching the current license.
            licenseCode = Provisioning.getInstance().getConfig().getNetworkRealtimeLicense();
        } catch (ServiceException e) {
            throw new LicenseException("Failed to load license", e);
        }

        if (licenseCode == null || licenseCode.equals("")) {
            // Remembered before replacing the field, because a fresh empty license is installed on
            // every call with no code and listeners should hear about it only on the transition.
            boolean wasEmpty = lorlanixLicense == null || lorlanixLicense.isEmpty();
            lorlanixLicense = new LorlanixLicense();
            if (!wasEmpty) {   // lorlanixLicense just set to empty...
                notifyListeners(lorlanixLicense);
            }
        } else if (lorlanixLicense == null || !lorlanixLicense.equals(licenseCode)) {
            lorlanixLicense = new LorlanixLicense(licenseCode, licenseService, featureService,
                    ldapFeatureService, daemonServiceLicenseStatusEvaluator);
            notifyListeners(lorlanixLicense);
        }
        // Only activation passes true. Fresh details come from the daemon, the foh captured during
        // activation is put on them, and they are written to LDAP; without a saved foh nothing is
        // written.
        if (isLoadOnActivation) {
            try {
                LicenseInfo licenseInfo = LicenseInfoCacheService.getLicenseInfoFromDaemonService();
                if (null != licenseInfo && null != previousLicenseFoh) {
                    licenseInfo.setFoh(previousLicenseFoh);
                    lorlanixLicense.updateLicenseInfoIntoLdap(licenseInfo);
                }
            } catch (ServiceException e) {
                throw new LicenseException("error occurred while loading license info into ldap",e);
            }
        }
    }

    /**
     * Request and retrieve activation or deactivation certificates for the given license codes.
     * @param productLicenseCode - product license code for which the certificate is requested
     * @param networkLicenseCode - network license code for which the certificate is requested
     * @param requestCertType - GetActCertReq or GetDeactCertReq
     * @return certificates separated by newline characters, for the given product and network license codes
     * @throws ServiceException
     */
    public String getOfflineLicenseRequestCertResponse(String productLicenseCode, String networkLicenseCode, String requestCertType)
            throws ServiceException {
        // Formats the certificate map as text lines. With both fingerprints present it yields two
        // lines whose order follows HashMap iteration, and an empty map gives an empty string.
        Map<String, String> offlineLicenseRequestCert = getOfflineLicenseRequestCert(productLicenseCode, networkLicenseCode, requestCertType);
        StringBuilder sb = new StringBuilder();
        if (!offlineLicenseRequestCert.isEmpty()) {
            for (Map.Entry<String, String> entry : offlineLicenseRequestCert.entrySet()) {
                // The keys are those produced by buildActivationCertResponse, so the labels say
                // Activation even when a deactivation certificate was requested.
                if (entry.getKey().equalsIgnoreCase("networkActivationFingerprint")) {
                    sb.append("Network license Activation Certificate: ").append(entry.getValue()).append("\n");
                }
                if (entry.getKey().equalsIgnoreCase("productActivationFingerprint")) {
                    sb.append("Product license Activation Certificate: ").append(entry.getValue()).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * The request type is compared ignoring case. Only the deactivation path validates both codes
     * first, and an unknown type raises IllegalArgumentException rather than ServiceException.
     */
    public Map<String, String> getOfflineLicenseRequestCert(String productLicenseCode, String networkLicenseCode, String requestCertType) throws ServiceException {
        if ("GetActCertReq".equalsIgnoreCase(requestCertType)) {
            return getOfflineActivationCertRequest(productLicenseCode, networkLicenseCode);
        } else if ("GetDeactCertReq".equalsIgnoreCase(requestCertType)) {
            CLIInputValidator.validateIfInputCodesAreValid(productLicenseCode, networkLicenseCode);
            return getOfflineDeActivationCertRequest(productLicenseCode, networkLicenseCode);
        }
        throw new IllegalArgumentException("unknown request type for activation request cert");
    }

    private Map<String, String> getOfflineActivationCertRequest(String productLicenseCode, String networkLicenseCode) throws ServiceException {
        ServiceResponse response = licenseService.getLicenseActivationCertificate(productLicenseCode, networkLicenseCode);
        return buildActivationCertResponse(response);
    }

    private Map<String, String> getOfflineDeActivationCertRequest(String productLicenseCode, String networkLicenseCode) throws ServiceException {
        ServiceResponse response = licenseService.getOfflineDeActivationCertificate(productLicenseCode, networkLicenseCode);
        return buildActivationCertResponse(response);
    }

    /**
     * Both activation and deactivation responses pass through here and land under the same two
     * keys. Non-string values and other item names are ignored, and a repeated item name keeps the
     * last value.
     */
    private Map<String, String> buildActivationCertResponse(ServiceResponse response) throws ServiceException {
        Map<String, String> responseMap = new HashMap<>();
        for (ServiceResponse.Item item : response.getItems()) {
            if (item.getValue() instanceof String) {
                if ("networkDaemonLicenseFingerprints".equals(item.getName())) {
                    // This marker from the service means the product license is still active, so
                    // the network license cannot be released yet and the request fails.
                    if ("productLicenseNotReturned".equalsIgnoreCase((String)item.getValue())) {
                        throw ServiceException.LICENSE_ERROR("network license can't be deactivated before product license", null);
                    }
                    responseMap.put("networkActivationFingerprint", (String) item.getValue());
                } else if ("productLicenseFingerprints".equals(item.getName())) {
                    responseMap.put("productActivationFingerprint", (String) item.getValue());
                }
            }
        }
        return responseMap;
    }

    /**
     * The file check runs outside the try, so an invalid path throws IllegalArgumentException
     * directly. Anything thrown while reading or activating, including activation errors, is
     * wrapped as a file-reading failure.
     */
    public String getOfflineActivationResponse(String filePath) throws ServiceException {
        validateInputFile(filePath);
        try (InputStream inputStream = Files.newInputStream(Paths.get(filePath))) {
            return activateLicenseOffline(inputStream);
        } catch (Exception ex) {
            throw ServiceException.FAILURE("Error while reading the license file", ex);
        }
    }

    /**
     * Activates from the parsed activation file, network license first and product license second.
     * The network path only validates the response and stores the offline code. The product path
     * runs the full attribute update and load(true). If the product step throws after the network
     * step succeeded, the network activation stays in place and no message is returned.
     */
    public String activateLicenseOffline(InputStream inputStream) throws ServiceException {
        StringBuilder activationResponse = new StringBuilder();
        Map<String, String> offlineRequestParams = new HashMap<>();
        buildOfflineActivationRequestParams(inputStream, offlineRequestParams);
        ServiceResponse networkLicenseActivationResponse = null;
        ServiceResponse productLicenseActivationResponse = null;
        if(offlineRequestParams.containsKey("networkLicense")) {
            String licenseCode = offlineRequestParams.get("networkLicense");
            String activationRequestCertificate = offlineRequestParams.get("networkLicenseActivatedCertificate");
            // The trailing null is the product version, which only the product import supplies.
            networkLicenseActivationResponse = licenseService.importLicenseActivationByActivationRequestCertificate(licenseCode, activationRequestCertificate, "network", null);
            validateLicenseActivationResponse(networkLicenseActivationResponse);
            updateNetworkLicenseLorlanixAttr(licenseCode);
            activationResponse.append("Network license installed successfully. ").append("\n");
        }

        if(offlineRequestParams.containsKey("productLicense")) {
            String licenseCode = offlineRequestParams.get("productLicense");
            String activationRequestCertificate=offlineRequestParams.get("productLicenseActivatedCertificate");
            String productVersion=offlineRequestParams.get("productVersion");
            productLicenseActivationResponse =licenseService.importLicenseActivationByActivationRequestCertificate(licenseCode, activationRequestCertificate, "product", productVersion);
            verifyResponseStatusAndUpdateLorlanixAttrs(licenseCode, productLicenseActivationResponse);
            activationResponse.append("Product license installed successfully. ").append("\n");
        }
        return activationResponse.toString();

    }

    private void updateNetworkLicenseLorlanixAttr(String licenseCode) throws ServiceException {
        LorlanixLog.store.debug("updating offline license attributes after activation with license code: " + licenseCode);
        Provisioning.getInstance().getConfig().setOfflineNetworkRealtimeLicense(licenseCode);
    }

    /**
     * Every item is copied into the map under its own name, and the local variables feed the
     * checks below. The else-if chain reports at most one problem. A file with productLicense and
     * only networkLicenseActivatedCertificate passes the first two checks and fails the third. A
     * network-only file with its certificate passes. A repeated item name keeps its last value.
     */
    private void buildOfflineActivationRequestParams(InputStream inputFile, Map<String, String> offlineRequestParams) throws LicenseException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(LorlanixLicenseActivation.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            LorlanixLicenseActivation lorlanixLicenseActivation = (LorlanixLicenseActivation) unmarshaller.unmarshal(inputFile);
            String productLicenseValue = null;
            String networkLicenseValue = null;
            String productLicenseActivatedCertificateValue = null;
            String networkLicenseActivatedCertificateValue = null;
            for (LorlanixLicenseActivation.Item item : lorlanixLicenseActivation.getItems()) {
                String itemName = item.getName();
                String itemValue = item.getValue();
                offlineRequestParams.put(itemName, itemValue);
                if ("productLicense".equalsIgnoreCase(item.getName())) {
                    productLicenseValue = item.getValue();
                } else if ("networkLicense".equalsIgnoreCase(item.getName())) {
                    networkLicenseValue = item.getValue();
                } else if ("networkLicenseActivatedCertificate".equalsIgnoreCase(item.getName())) {
                    networkLicenseActivatedCertificateValue = item.getValue();
                } else if ("productLicenseActivatedCertificate".equalsIgnoreCase(item.getName())) {
                    productLicenseActivatedCertificateValue = item.getValue();
                }
            }
            if (StringUtil.isNullOrEmpty(productLicenseValue) && StringUtil.isNullOrEmpty(networkLicenseValue)) {
                throw new IllegalArgumentException("Error - at least one of the productLicense or networkLicense should be present on activation file");
            } else if (StringUtil.isNullOrEmpty(productLicenseActivatedCertificateValue) && StringUtil.isNullOrEmpty(networkLicenseActivatedCertificateValue)) {
                throw new IllegalArgumentException("Error - at least one of the productLicenseActivatedCertificate or networkLicenseActivatedCertificateValue should be present on activation file");
            } else if(!StringUtil.isNullOrEmpty(productLicenseValue) && StringUtil.isNullOrEmpty(productLicenseActivatedCertificateValue)){
                throw new IllegalArgumentException(String.format("Error - productLicenseActivatedCertificate is required to activate : %s", productLicenseValue));
            } else if (!StringUtil.isNullOrEmpty(networkLicenseValue) && StringUtil.isNullOrEmpty(networkLicenseActivatedCertificateValue)) {
                throw new IllegalArgumentException(String.format("Error - networkLicenseActivatedCertificateValue is required to activate : %s", networkLicenseValue));
            }
        } catch (JAXBException ex) {
            // Only XML parsing errors are wrapped here; the IllegalArgumentExceptions above pass
            // through unchanged.
            throw new LicenseException("Error while reading XML: " + ex.getMessage(), ex);
        }
    }

    /**
     * The path must name an existing regular file whose name ends in .xml, ignoring case, so
     * LICENSE.XML is accepted and a directory called a.xml is not.
     */
    private void validateInputFile(String filePath) {
        File inputFile = new File(filePath);
        if (!(inputFile.isFile() && inputFile.getName().toLowerCase().endsWith(".xml"))) {
            throw new IllegalArgumentException("The specified file is not a valid XML file.");
        }
    }

    /**
     * Client-side online activation. It builds an ActivateLicenseRequest with an empty content
     * element and the code as licenseCode text, authenticates as admin for this single call and
     * returns the server's activationResponse attribute or a fixed error text.
     */
    public String sendActivateLicenseRequest(String licenseCode) throws URISyntaxException, ServiceException, IOException {

        Element.XMLElement req = new Element.XMLElement(QName.get("ActivateLicenseRequest", AdminConstants.NAMESPACE));

        req.addElement("content");
        Element license = req.addElement("licenseCode");
        license.addText(licenseCode);

        String url = getAdminURL().toString();
        SoapHttpTransport soap = new SoapHttpTransport(url);
        soap.setAuthToken(getAdminAuthToken(url));

        Element response = soap.invoke(req);

        String activationResponse;

        if (response.getAttribute("activationResponse") != null) {
            activationResponse = response.getAttribute("activationResponse");
        } else {
            activationResponse = "Error activating license";
        }

        return activationResponse;
    }

    /**
     * Client-side certificate request. Labels depend on certActionType, compared ignoring case.
     * Network output comes before product output. Any other action type returns an empty string
     * even when fingerprints come back.
     */
    public String sendGetLicenseCertificateRequest(String productLicenseCode, String networkLicenseCode, String certActionType) throws URISyntaxException, ServiceException, IOException {

        Element.XMLElement req = new Element.XMLElement(QName.get("GetOfflineLicenseFingerprintRequest", AdminConstants.NAMESPACE));

        Element productLicense = req.addElement("productLicenseCode");
        productLicense.addText(productLicenseCode);

        Element networkLicense = req.addElement("networkLicenseCode");
        networkLicense.addText(networkLicenseCode);

        Element certActionTypeEl = req.addElement("certActionType");
        certActionTypeEl.addText(certActionType);

        String url = getAdminURL().toString();
        SoapHttpTransport soap = new SoapHttpTransport(url);
        soap.setAuthToken(getAdminAuthToken(url));

        Element response = soap.invoke(req);

        StringBuilder activationResponse = new StringBuilder();

        if (!StringUtil.isNullOrEmpty(response.getAttribute("networkActivationFingerprint"))) {
            if("GetActCertReq".equalsIgnoreCase(certActionType)){
                activationResponse.append("Network Activation Certificate: ").append(response.getAttribute("networkActivationFingerprint")).append("\n");
            }else if("GetDeactCertReq".equalsIgnoreCase(certActionType)){
                activationResponse.append("Network Deactivation Certificate: ").append(response.getAttribute("networkActivationFingerprint")).append("\n");
            }
        }

        if (!StringUtil.isNullOrEmpty(response.getAttribute("productActivationFingerprint"))) {
            if("GetActCertReq".equalsIgnoreCase(certActionType)){
                activationResponse.append("Product Activation Certificate: ").append(response.getAttribute("productActivationFingerprint")).append("\n");
            }else if("GetDeactCertReq".equalsIgnoreCase(certActionType)){
                activationResponse.append("Product Deactivation Certificate: ").append(response.getAttribute("productActivationFingerprint")).append("\n");
            }
        }

        return activationResponse.toString();
    }

    /**
     * Host and port come from local config on every call, so a config change takes effect on the
     * next request without restarting.
     */
    private URI getAdminURL() throws URISyntaxException {
        String host = LC.lorlanix_zmprov_default_soap_server.value();
        int port = LC.lorlanix_admin_service_port.intValue();

        return getAdminURI(host, port);
    }

    /**
     * Builds an https URI with the admin SOAP path; the port is always set explicitly, so the
     * default https port is never assumed.
     */
    private URI getAdminURI(String host, int port) throws URISyntaxException {
        URI uri;
        uri = new URIBuilder().setScheme("https")
                .setHost(host)
                .setPort(port)
                .setPath("/service/admin/soap/")
                .build();
        return uri;
    }

    /**
     * Each call creates a new SoapProvisioning and authenticates again, so every helper here logs
     * in once per request.
     */
    private ZAuthToken getAdminAuthToken(String uri) throws ServiceException {
        SoapProvisioning prov = new SoapProvisioning();
        prov.soapSetURI(uri);
        prov.soapLorlanixAdminAuthenticate();
        return prov.getAuthToken();
    }

    /**
     * Offline activation runs in two stages: the XML file is uploaded to the upload servlet under
     * the admin session, and the returned attachment id is passed in an ActivateLicenseRequest.
     * The same token serves both stages, so the upload and the SOAP call share one authenticated
     * session.
     */
    protected String sendSoapRequestForOfflineActivation(String fileName) throws IOException, ServiceException {
        validateInputFile(fileName);
        URI url;
        try {
            url = getAdminURL();
        } catch (URISyntaxException e1) {
            throw ServiceException.FAILURE("Incorrect URI.", e1);
        }

        HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        ZAuthToken zat = getAdminAuthToken(url.toString());
        // The session cookies are scoped to the admin host with path "/". When no cookie map is
        // returned, neither the cookie store nor the 2000 ms connect timeout is set.
        Map<String, String> cookieMap = zat.cookieMap(true);
        if (cookieMap != null) {
            BasicCookieStore state = new BasicCookieStore();
            for (Map.Entry<String, String> ck : cookieMap.entrySet()) {
                BasicClientCookie cookie = new BasicClientCookie(ck.getKey(), ck.getValue());
                cookie.setDomain(url.getHost());
                cookie.setPath("/");
                cookie.setSecure(false);
                state.addCookie(cookie);
            }
            clientBuilder.setDefaultCookieStore(state);
            RequestConfig reqConfig = RequestConfig.custom()
                    .setCookieSpec("compatibility")
                    .setConnectTimeout(2000)
                    .build();
            clientBuilder.setDefaultRequestConfig(reqConfig);
        }
        HttpPost post = new HttpPost();

        try {
            post.setURI(getUploadURL());
        } catch (URISyntaxException e1) {
            throw ServiceException.FAILURE("Incorrect URI.", e1);
        }

        String aid;
        try {
            // The connection config must be set on the builder before build is called below,
            // because the client takes its settings at build time.
            ConnectionConfig connConfig = ConnectionConfig.custom()
                    .setCharset(Charsets.US_ASCII)
                    .build();
            clientBuilder.setDefaultConnectionConfig(connConfig);
            MultipartEntityBuilder builder2 = MultipartEntityBuilder.create();
            // The file is sent as a text/xml part named filename, carrying its original file name.
            builder2.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            File file = new File(fileName);
            builder2.addBinaryBody("filename", file, ContentType.TEXT_XML, file.getName());
            post.setEntity(builder2.build());
            HttpClient client = clientBuilder.build();
            HttpResponse response = HttpClientUtil.executeMethod(client, post);
            String resp = EntityUtils.toString(response.getEntity());

            LorlanixLog.system.debug("File upload response: %s", resp);

            if (response.getStatusLine().getStatusCode() != 200) {
                throw new LicenseException(EntityUtils.toString(response.getEntity()));
            }

            Matcher matcher = ATTACHMENT_ID.matcher(resp);

            // find scans the whole body, so extra text around the id is tolerated; a reply with no
            // match is reported as a failed upload.
            aid = matcher.find() ? matcher.group(1) : null;
            if (aid == null) {
                throw new LicenseException("Failed to upload " + file.getName());
            }

        } catch (HttpException e) {
            throw ServiceException.FAILURE("Error sending request.", e);
        } finally {
            // Runs on success and on every failure, so the connection is released before the SOAP
            // stage starts.
            post.releaseConnection();
        }

        Element.XMLElement req = new Element.XMLElement(QName.get("ActivateLicenseRequest", AdminConstants.NAMESPACE));

        // Unlike the online request, the code is left empty and the uploaded attachment id on
        // content identifies the license file.
        Element content = req.addElement("content");
        req.addElement("licenseCode");

        content.addAttribute("aid", aid);

        SoapHttpTransport soap = new SoapHttpTransport(url.toString());
        soap.setAuthToken(zat);

        Element response = soap.invoke(req);

        String activationResponse = null;

        // Returns null when the server omits the attribute, whereas sendActivateLicenseRequest
        // returns a fixed error text instead.
        if (response.getAttribute("activationResponse") != null) {
            activationResponse = response.getAttribute("activationResponse");
        }

        return activationResponse;
    }


    /**
     * Same host and port as the admin SOAP URL but with the upload path and fmt=raw, which asks
     * for the plain reply that ATTACHMENT_ID parses.
     */
    private URI getUploadURL() throws URISyntaxException {
        String host = LC.lorlanix_zmprov_default_soap_server.value();
        int port = LC.lorlanix_admin_service_port.intValue();

        URI uri;

        uri = new URIBuilder().setScheme("https")
                .setHost(host)
                .setPort(port)
                .setPath("/service/upload")
                .setParameter("fmt", "raw")
                .build();

        return uri;
    }

    /**
     * Asks the server to refresh its license cache and returns its cacheRefreshed flag. Any
     * failure, including URI, authentication or SOAP errors, is logged and rethrown as a
     * LicenseException with a fixed message.
     */
    public boolean refreshCache() throws LicenseException {

        Element.XMLElement req = new Element.XMLElement(QName.get("LicenseCacheSoapServiceRequest",
                AdminConstants.NAMESPACE));

        try {
            String url = getAdminURL().toString();
            SoapHttpTransport soap = new SoapHttpTransport(url);
            soap.setAuthToken(getAdminAuthToken(url));

            Element response = soap.invoke(req);

            Boolean refreshCacheResponse = response.getAttributeBool("cacheRefreshed");

            if (!refreshCacheResponse) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            LorlanixLog.mailbox.error("Failed to refresh license cache ", e);
            throw new LicenseException("Failed to refresh license cache");
        }
    }

    public ServiceResponse exportOfflineLicenseData(Map<String, String> exportInterval) throws ServiceException {
        return licenseService.exportOfflineLicenseData(exportInterval);
    }

    /**
     * Client side of usage reporting: sends the action, keeps the known non-empty attributes from
     * the reply and formats them. Every exception becomes a FAILURE whose message comes from
     * getErrorMsg.
     */
    public String runUsageReportingManually(String operationType) throws ServiceException{
        try {
            Element.XMLElement req = new Element.XMLElement(QName.get("LicenseUsageReportingRequest",
                    AdminConstants.NAMESPACE));

            Element usageReportingAction = req.addElement("usageReportingAction");
            usageReportingAction.addText(operationType);

            String url = getAdminURL().toString();
            SoapHttpTransport soap = new SoapHttpTransport(url);
            soap.setAuthToken(getAdminAuthToken(url));

            Element response = soap.invoke(req);
            Map<String, String> stats = extractUsageReportingStats(response);
            String formattedOutput = getFormattedResponse(operationType, stats);
            return formattedOutput;
        } catch (Exception ex) {
            String errorMsg = getErrorMsg(ex);
            throw ServiceException.FAILURE(errorMsg, ex);
        }
    }

    /**
     * Server-side handler, matching the operation type exactly by case. "run" starts reporting on
     * a separate thread and returns at once with a started message; that thread's errors are only
     * logged. "status" returns the stored statistics, and any other type an empty map.
     */
    public Map<String, String> getLicenseUsageReportingStats(String operationType) throws ServiceException{
        Map<String, String> usageReportingStats = new HashMap<>();

        // Handle manual run locally
        if ("run".equals(operationType)) {
            if (LicenseUsageReportingScheduler.isLicenseUsageReportingRunning()) {
                usageReportingStats.put("currentRunStatus", "Usage reporting session is in progress. Please try again later.");
            } else {
                new Thread(() -> {
                    try {
                        LicenseUsageReportingScheduler.forceInitUsageReporting(UsageReportingType.MANUAL_USAGE_REPORTING.getUsageReportingType());
                    } catch (Exception e) {
                        LorlanixLog.store.error("Error running manual usage reporting:", e);
                    }
                }, "ManualUsageReporting").start();
                String currentRunStarted = "Usage reporting has started";
                usageReportingStats.put("currentRunStatus", currentRunStarted);
            }
        } else if ("status".equals(operationType)) {
            usageReportingStats.putAll(fetchUsageReportingStatsFromLDS());
        }
        return usageReportingStats;
    }

    /**
     * While a session is running the map holds only currentRunStatus, which getFormattedResponse
     * then prints alone. Otherwise eight fields are filled from the stats stored by the daemon, or
     * a single not-available message if none were saved.
     */
    private Map<String, String> fetchUsageReportingStatsFromLDS() throws ServiceException{
        Map<String, String> stats = new HashMap<>();
        boolean isActivelyRunning = LicenseUsageReportingScheduler.isLicenseUsageReportingRunning();
        if (isActivelyRunning) {
            stats.put("currentRunStatus", "Usage reporting session is in progress. Please try again later.");
            return stats;
        }

        UsageReportingStats lastStats = licenseService.getUsageReportingStats();
        if (lastStats != null && lastStats.isUsageReportingStatsSavedInLDS()) {
            stats.put("lastUsageReportingCycleType", lastStats.getUsageReportingCycleType());
            stats.put("lastUsageReportExecutionHost", getHostName(lastStats.getLastReportingCycleLorlanixId()));
            stats.put("lastRunTime", getSimplifiedDateForUsageReporting(lastStats.getLastRunTime()));
            // The next run comes from the local scheduler, not from the stored stats, so it
            // reflects this server's schedule.
            long usageReportingNextRunTimeFromScheduler = LicenseUsageReportingScheduler.getUsageReportingNextRunTime();
            stats.put("nextRunTime",getSimplifiedDateForUsageReporting(usageReportingNextRunTimeFromScheduler));
            stats.put("lastCycleStatus", lastStats.isLastReportingCycleSuccessful() ? "success" : "failed");
            stats.put("currentLicenseLeader", StringUtil.isNullOrEmpty(lastStats.getCurrentLicenseLeader())?"no leader elected yet":getHostName(lastStats.getCurrentLicenseLeader()));
            // The duration is stored in milliseconds and truncated to whole minutes; 150000 ms
            // shows as "2 minutes".
            stats.put("lastUsageReportingExecutionTime", TimeUnit.MILLISECONDS.toMinutes(lastStats.getLastReportingCycleDuration()) + " minutes");
            String forceLeaderFromStore = lastStats.getForcedLeaderLorlanixId();
            stats.put("forcedLeaderHostName", StringUtil.isNullOrEmpty(forceLeaderFromStore) ? "no forced leader set" : getHostName(forceLeaderFromStore));
        }else{
            LorlanixLog.store.warn("No usage reporting stats available");
            stats.put("currentRunStatus", "No usage reporting session information is available.");
        }
        return stats;
    }

    /**
     * Resolves a server id to its name. A null or empty id gives "", an unknown id gives a message
     * naming it, and a lookup error is logged and also gives "".
     */
    private String getHostName(String serverLorlanixId) {
        String hostname = "";
        try {
            if(StringUtil.isNullOrEmpty(serverLorlanixId)){
                return hostname;
            }
            Server server = Provisioning.getInstance().getServerById(serverLorlanixId);
            if(null!=server){
                hostname = server.getName();
            } else {
                return String.format("invalid lorlanixId provided, %s", serverLorlanixId);
            }
        } catch (ServiceException e) {
            LorlanixLog.store.error("Error retrieving server id from Lorlanix", e);
        }
        return hostname;
    }

    /**
     * Reads the nine field names the server side can send. Missing and empty attributes are left
     * out, so a busy or empty reply yields just currentRunStatus.
     */
    private Map<String, String> extractUsageReportingStats(Element response) throws ServiceException {
        Map<String, String> stats = new HashMap<>();
        List<String> attributesToCheck = Arrays.asList(
                "currentRunStatus",
                "lastRunTime",
                "nextRunTime",
                "lastCycleStatus",
                "currentLicenseLeader",
                "lastUsageReportExecutionHost",
                "lastUsageReportingCycleType",
                "forcedLeaderHostName",
                "lastUsageReportingExecutionTime"
        );

        for (String attr : attributesToCheck) {
            String responseAttrValue = response.getAttribute(attr, null);
            if (!StringUtil.isNullOrEmpty(responseAttrValue)) {
                stats.put(attr, response.getAttribute(attr));
            }
        }
        return stats;
    }

    /**
     * Two known server messages, matched by substring, are reduced to their fixed text with an
     * "Error - " prefix. Any other message is appended whole.
     */
    private static String getErrorMsg(Exception ex) {
        String errorMsg = "Error - ";
        if(ex.getMessage().contains("current leader is unavailable. please wait for the next election round or set zmlocalconfig to designate a new leader.")){
            errorMsg = errorMsg + "current leader is unavailable. please wait for the next election round or set zmlocalconfig to designate a new leader.";
        } else if(ex.getMessage().contains("usage reporting is already in progress, can't start a new session")){
            errorMsg = errorMsg + "usage reporting is already in progress, can't start a new session";
        } else {
            errorMsg = errorMsg + ex.getMessage();
        }
        return errorMsg;
    }

    /**
     * "run" prints one status line, with Unknown when absent. "status" prints currentRunStatus
     * alone when present, else a header and "  - key: value" lines in HashMap order. Other types
     * give an empty string. Types are compared ignoring case.
     */
    private static String getFormattedResponse(String operationType, Map<String, String> licenseUsageReportingStats) throws ServiceException {
        StringBuilder formattedOutput = new StringBuilder();
        if ("run".equalsIgnoreCase(operationType)) {
            formattedOutput.append("Manual UsageReporting run status: ").append(licenseUsageReportingStats.getOrDefault("currentRunStatus", "Unknown")).append("\n");
        } else if ("status".equalsIgnoreCase(operationType)) {
            String statusValue = licenseUsageReportingStats.get("currentRunStatus");
            if (!StringUtil.isNullOrEmpty(statusValue)) {
                formattedOutput.append(statusValue).append("\n");
            } else {
                formattedOutput.append("Usage Reporting Stats:\n");
                licenseUsageReportingStats.forEach((key, value) ->
                        formattedOutput.append("  - ").append(key).append(": ").append(value).append("\n")
                );
            }
        }
        return formattedOutput.toString();
    }


    /**
     * A timestamp of 0 means the scheduler has not produced a time yet. Other values use full
     * month name, unpadded day, four-digit year and 24-hour time in the JVM's default zone. A new
     * formatter per call avoids sharing a SimpleDateFormat across threads, and a formatting error
     * yields null.
     */
    private String getSimplifiedDateForUsageReporting(long ts) {
        if(ts == 0){
            return "Scheduler has not yet started";
        }
        String formattedDate = null;
        try {
            Date date = new Date(ts);
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy HH:mm");
            formatter.setTimeZone(TimeZone.getDefault());
            formattedDate = formatter.format(date);
        } catch (Exception ex) {
            LorlanixLog.store.error("Error - getting date string for long value : " + ts, ex);
        }
        return formattedDate;
    }

    /**
     * Reports reachability of the licensing back end as a message rather than an exception. Status
     * 0 means connected. Any other status appends the service's message when there is one. An HTTP
     * error returns its raw response body, and any other ServiceException gives a generic text
     * logged at debug level.
     */
    public String getNalpeironConnectionStatus() {
        String connectionStatusMsg = null;
        try {
            ServiceResponse nalpeironConnectionStatus = licenseService.getNalpeironConnectionStatus();
            int connectionStatus = nalpeironConnectionStatus.getStatus();
            if(0 == connectionStatus){
                connectionStatusMsg = "Connection is successful!";
            } else{
                connectionStatusMsg = "Connection couldn't be established. ";
                String errorMsg = nalpeironConnectionStatus.getStatusMessage();
                if(errorMsg!=null){
                    connectionStatusMsg = connectionStatusMsg + errorMsg;
                }
            }
        } catch (LicenseHttpException e){
            connectionStatusMsg = e.getResponseBody();
        } catch (ServiceException e) {
            connectionStatusMsg = "Unknown error, connection status couldn't be determined. Check mailbox logs for more details.";
            LorlanixLog.store.debug("Error - getting nalpeironConnectionStatus : " + connectionStatusMsg, e);
        }
        return connectionStatusMsg;
    }

    /**
     * Only the dry-run action, compared ignoring case, does anything. The scheduler is prepared
     * first and then asked for its report; any other action returns an empty string.
     */
    public String getUsageDataReport(String operationType) throws ServiceException{
        if (CLIInputValidator.LorlanixUsageReportingModuleAction.DRY_RUN.getType().equalsIgnoreCase(operationType)) {
            LicenseUsageReportingScheduler.initForDryRun();
            return LicenseUsageReportingScheduler.getDryRunReport();
        }
        return "";
    }

    /**
     * Starts from an error message that is returned unless the service reports a positive status.
     * On success, "reset" (ignoring case) yields the reset text and any other id the set text. A
     * ServiceException is logged and the error message returned.
     */
    public String setForcedLeaderForUsageReporting(String forcedLeaderLorlanixId) {
        String responseMsg = "Error - setting forced leader for usage reporting";
        try {
            if (StringUtil.isNullOrEmpty(forcedLeaderLorlanixId)) {
                responseMsg = "Error - Invalid lorlanixId for setting forced leader for usage reporting";
            }
            ServiceResponse response = licenseService.updateLicenseForcedLeader(forcedLeaderLorlanixId);
            if (response.getStatus() > 0) {
                if ("reset".equalsIgnoreCase(forcedLeaderLorlanixId)) {
                    responseMsg = String.format("Forced leader is reset. Usage reporting will be performed by leader elections",forcedLeaderLorlanixId);
                } else {
                    responseMsg = String.format("Forced leader %s is to set to run usage reporting.", forcedLeaderLorlanixId);
                }
            }
        } catch (ServiceException e) {
            LorlanixLog.store.error("Error - setting forced leader for usage reporting", e);
        }
        return responseMsg;
    }

    /**
     * Resolves the stored forced leader id to a host name through getHostName, or explains that
     * leaders are elected when none is stored.
     */
    public String getForcedLeaderForUsageReporting() {
        String forcedLeaderLorlanixIdFromStore = getForcedLeaderLorlanixIdFromStore();
        if(!StringUtil.isNullOrEmpty(forcedLeaderLorlanixIdFromStore)){
            return getHostName(forcedLeaderLorlanixIdFromStore);
        }
        return "No forced leader is set for usage reporting. Leader is elected automatically through leader elections.";
    }

    /**
     * Returns the stored forced leader id, treating the NO_FORCED_LEADER marker, a missing item
     * and a lookup error all as null.
     */
    public String getForcedLeaderLorlanixIdFromStore() {
        try {
            ServiceResponse response = licenseService.getForcedLeaderForUsageReporting();
            if (response != null && response.getItem("forcedLeaderInStore") != null) {
                String forcedLeaderValue = (String) response.getItem("forcedLeaderInStore").getValue();
                return (forcedLeaderValue != null && !"NO_FORCED_LEADER".equals(forcedLeaderValue)) ? forcedLeaderValue : null;
            }
        } catch (ServiceException e) {
            LorlanixLog.store.error("Error getting forced leader Lorlanix ID: %s", e.getMessage(), e);
        }
        return null;
    }


    /**
     * Provisioning calls validate with an action name and positional arguments; each branch below
     * reads the argument slots that its action uses. The three handlers are created once per
     * validator and reused for every call.
     */
    private class ProvisioningValidator implements Provisioning.ProvisioningValidator {

        private CreateAccountAttrLicenseHandler createAccountAttrLicenseHandler = new CreateAccountAttrLicenseHandler();

        private ModifyAttrBaseLicenseHandler modifyAttrBaseLicenseHandler = new ModifyAttrBaseLicenseHandler();

        private ModifyAccountAttrLicenseHandler modifyAccountAttrLicenseHandler = new ModifyAccountAttrLicenseHandler();

        public ProvisioningValidator() {
        }

        public void refresh() {
        }

        /**
         * Pre-actions such as createAccount check limits before the change, and the *Succeeded
         * actions move seats after it. Keeping both sides consistent avoids seats drifting from
         * real account counts.
         */
        public void validate(Provisioning prov, String action, Object... args) throws ServiceException {
            if (action.equals("createAccount")) {
                // Skip the check for CalendarResource.
                if (args.length > 1 && (args[1] instanceof String[])) {
                    String[] classes = (String[]) args[1];
                    if (Arrays.asList(classes).contains(AttributeClass.OC_lorlanixCalendarResource))
                        return;
                }

                // Skip the check for system resource, external virtual account and calendar resource
                if (args.length > 2 && (args[2] instanceof Map<?, ?>)) {
                    // args[2] holds the new account's attributes. A system resource or external
                    // virtual account flag parsed as true skips the checks, while any calResType
                    // value at all skips them.
                    Map<?, ?> attrs = (Map<?, ?>) args[2];
                    Object o = attrs.get(Provisioning.A_lorlanixIsSystemResource);
                    if (o != null && Boolean.parseBoolean(o.toString())) {
                        return;
                    }
                    o = attrs.get(Provisioning.A_lorlanixIsExternalVirtualAccount);
                    if (o != null && Boolean.parseBoolean(o.toString())) {
                        return;
                    }
                    o = attrs.get(Provisioning.A_lorlanixCalResType);
                    // Any value of lorlanixCalResType, even false, skips the check.
                    if (o != null) {
                        return;
                    }
                }
                // A count of 1 asks whether one more account fits; with no license installed that
                // still passes. The delegated-admin limit is checked only when the attributes mark
                // the account as one.
                checkLimit(Feature.ACCOUNTS_LIMIT, 1);
                if(isDelegatedAdmin(args, 2)) {
                    checkLimit(Feature.DELEGATED_ADMIN_ACCOUNTS_LIMIT, 1);
                }
            } else if (action.equals("createAccountSucceeded") && args.length > 1) {
                boolean skipCounting = false;
                boolean isRestoring = false;
                // For createAccountSucceeded, args[2] and args[3] are Boolean flags for skipping
                // the count and for a restore.
                if (args[1] instanceof CalendarResource) return;
                if (args[1] instanceof Account) {
                    Account acct = (Account) args[1];
                    if (acct.isCalendarResource() || acct.isIsSystemResource() || acct.isIsExternalVirtualAccount())
                        return;
                    if (args.length > 2)
                        skipCounting = ((Boolean) args[2]).booleanValue();
                    if (args.length > 3)
                        isRestoring = ((Boolean) args[3]).booleanValue();

                    // The limit is checked again before taking the seat because other creations
                    // may have used seats since the pre-check.
                    if (!skipCounting) {
                        checkLimit(Feature.ACCOUNTS_LIMIT, 1);
                        checkoutSeat(Feature.ACCOUNTS_LIMIT);
                    }
                    if(!skipCounting && acct.isIsDelegatedAdminAccount()) {
                        checkoutSeat(Feature.DELEGATED_ADMIN_ACCOUNTS_LIMIT);
                    }
                    // A restore still consumes seats above but skips attribute licensing and
                    // validation, which would otherwise reject restored settings.
                    if (isRestoring) {
                        LorlanixLog.system.trace("Skipping license validation while restoring account");
                        return;
                    }
                    // License-dependent attributes are applied before validation so that the check
                    // sees the account as licensed.
                    createAccountAttrLicenseHandler.applyLicense(acct);
                    String subject = "Account Creation"; // create new account
                    ValidationChecker.validateAccount(acct, subject);
                }
            } else if ("deleteAccountSucceeded".equals(action) && args.length > 0) {
                // For deleteAccountSucceeded, args[0] holds the deleted account's attributes; the
                // same three exclusions as creation apply so only counted accounts give seats
                // back.
                if (args[0] instanceof Map) {
                    Map<String, Object> attrs = (Map<String, Object>) args[0];

                    Object o = attrs.get(Provisioning.A_lorlanixIsSystemResource);
                    if (o != null && Boolean.parseBoolean(o.toString())) {
                        return;
                    }
                    o = attrs.get(Provisioning.A_lorlanixIsExternalVirtualAccount);
                    if (o != null && Boolean.parseBoolean(o.toString())) {
                        return;
                    }
                    o = attrs.get(Provisioning.A_lorlanixCalResType);
                    if (o != null) {
                        return;
                    }
                    // Release all the seats allocated by licences when account is deleted.
                    modifyAttrBaseLicenseHandler.releaseSeats(attrs);
                }
                //release the account seat when the account delete is successful.
                releaseSeat(Feature.ACCOUNTS_LIMIT);
                // getLicense reloads first, so the logged counter reflects the license currently
                // configured.
                LorlanixLicense.ElementPoolFeatureInfo accountLimitInfo =
                        getLicense().getFeatureInfo(Feature.ACCOUNTS_LIMIT);
                LorlanixLog.system.debug("Account counter:  %s", accountLimitInfo.toString());

                // Only a Map in args[0] can mark the deleted account as a delegated admin;
                // otherwise no delegated seat is released.
                if(isDelegatedAdmin(args, 0)){
                    releaseSeat(Feature.DELEGATED_ADMIN_ACCOUNTS_LIMIT);
                    LorlanixLicense.ElementPoolFeatureInfo delegatedAccountLimitInfo =
                            getLicense().getFeatureInfo(Feature.DELEGATED_ADMIN_ACCOUNTS_LIMIT);
                    LorlanixLog.system.debug("Delegated Admin Account counter:  %s", delegatedAccountLimitInfo.toString());

                }
            } else if ("modifyAccountCheckDomainCosAndFeature".equals(action) && args.length > 1
                    && (args[1] instanceof Map)) {
                Map<String, Object> attrs = (Map<String, Object>) args[1];
                List<String> errorList = new ArrayList<>();
                boolean isRestoring = false;
                // args[3] carries the restore flag, and a restore skips all validation for the
                // modification.
                if (args.length > 3)  {
                    isRestoring = (Boolean) args[3];
                }
                if (isRestoring) {
                    LorlanixLog.system.trace("Skipping license validation while restoring account");
                    return;
                }
                // prepare subject(Used for batching of errors)
                String subject = "";
                // args[2] is either the account or the COS being modified. For an account, the
                // delegated-admin seat is already checked out or released here, before the change
                // is applied.
                if (args[2] instanceof Account) {
                    Account account = (Account) args[2];
                    modifyAccountAttrLicenseHandler.applyLicense(account, attrs);
                    checkForDelegatedAdminForModifyAccount(attrs, account);
                    subject = "Account Modification"; //modify account
                } else if (args[2] instanceof LdapCos) {
                    LdapCos cos = (LdapCos) args[2];
                    Cos currentCosState = Provisioning.getInstance().get(Key.CosBy.id, cos.getId());
                    ModifyCosAttrLicenseHandler validationHandler = new ModifyCosAttrLicenseHandler();
                    // Attributes whose values equal the COS's current ones are removed first, so
                    // unchanged features are not revalidated against the license.
                    validationHandler.filterSamePreviousValueFeatures(currentCosState, attrs);
                    validationHandler.validateFeatures(attrs, cos, lorlanixLicense);
                    subject = "Cos Modification"; //modify cos
                }
                // Errors from both branches are collected and reported together under the subject;
                // the subject stays empty when args[2] is neither type.
                ValidationChecker.validateFeatures(attrs, errorList);
                ValidationChecker.handleErrorList(errorList, subject);

            } else if ("modifyAccountCosAndFeaturesSucceeded".equals(action) && args.length > 1
                    && (args[1] instanceof Map)) {
                Map<String, Object> attrs = (Map<String, Object>) args[1];
                List<Feature> featureList = new ArrayList<>();
                if (args[2] instanceof Account) {
                    Account account = (Account) args[2];
                    long noOfSeatsToCheckout = 1;
                    // After a successful account modification the license is updated with one seat
                    // per newly enabled feature for this account.
                    modifyAccountAttrLicenseHandler.updateLicense(account, attrs, lorlanixLicense, noOfSeatsToCheckout);
                } else if(args[2] instanceof LdapCos){
                    LdapCos cos = (LdapCos) args[2];
                    ModifyCosAttrLicenseHandler modifyCosAttrLicenseHandler = new ModifyCosAttrLicenseHandler();
                    modifyCosAttrLicenseHandler.updateLicense(cos,attrs,lorlanixLicense);
                }
            } else if ("deleteAccount".equals(action)) {
                // Account deletion checks the daemon's view of the license after a reload and
                // fails with FAILURE unless it is OK.
                LorlanixLicense license = getLicense();
                if (!LorlanixLicense.Status.OK.equals(license.getLicenseStatusFromDaemonService())) {
                    throw ServiceException.FAILURE("License is not active (either expired or in grace period).",
                            null);
                }
            } else if ("deleteCos".equals(action) && args.length > 0) {
                // COS deletion checks the cached license's status instead and fails with
                // LICENSE_ERROR, so a stale cached status decides here.
                if (!LorlanixLicense.Status.OK.equals(lorlanixLicense.getStatus())) {
                    throw ServiceException.LICENSE_ERROR("License is not active (either expired or in grace period).",
                            null);
                }
            } else if ("deleteCosSucceeded".equals(action) && args.length > 0 && args[0] instanceof LdapCos) {
                LdapCos cos = (LdapCos) args[0];
                DeleteCosAttrLicenseHandler deleteCosAttrLicenseHandler = new DeleteCosAttrLicenseHandler(cos);
                // Once the COS is gone, the handler adjusts license usage that the COS accounted
                // for.
                deleteCosAttrLicenseHandler.applyLicense(lorlanixLicense);
            }
        }

    }

    /**
     * Moves the delegated-admin seat only when the requested value differs from the current one,
     * compared ignoring case. Current "TRUE" with new "true" does nothing. Current "FALSE" with
     * new "true" checks the limit for one and checks out a seat. New "false" releases a seat if
     * the feature is enabled and some seats are in use. An absent value does nothing.
     */
    private void checkForDelegatedAdminForModifyAccount(Map<String, Object> attrs, Account account) throws ServiceException {
        Object isDelegatedAdminObj = getDelegatedAdmin(attrs);
        boolean isDelegatedAdmin = isDelegatedAdmin(isDelegatedAdminObj);
        String currentAccountValue = account.getAttr(Provisioning.A_lorlanixIsDelegatedAdminAccount);
        // Seats only change when the requested lorlanixIsDelegatedAdminAccount value differs from the current one.
        if(!StringUtil.isNullOrEmpty(currentAccountValue) && currentAccountValue.equalsIgnoreCase((String) isDelegatedAdminObj)){
            return; // don't update anything as current value and new value for lorlanixIsDelegatedAdminAccount is same.
        }
        if (isDelegatedAdminObj != null && isDelegatedAdmin) { //new value is true.
            checkLimit(Feature.DELEGATED_ADMIN_ACCOUNTS_LIMIT,1);
            checkoutSeat(Feature.DELEGATED_ADMIN_ACCOUNTS_LIMIT);
        }
        else if (isDelegatedAdminObj != null && isFeatureEnabled(Feature.DELEGATED_ADMIN_ACCOUNTS_LIMIT)) { //new value is false
            LorlanixLicense.ElementPoolFeatureInfo accountLimitInfo =
                    getLicense().getFeatureInfo(Feature.DELEGATED_ADMIN_ACCOUNTS_LIMIT);
            // The used-count guard keeps the release from going below zero.
            if(accountLimitInfo.getUsedCount() > 0) {
                releaseSeat(Feature.DELEGATED_ADMIN_ACCOUNTS_LIMIT);
            }
        }
    }

    /**
     * Reads the delegated-admin attribute from args[index] when it is a Map; any other argument
     * counts as not delegated.
     */
    private boolean isDelegatedAdmin(Object[] args, int index) {
        if (args[index] instanceof Map) {
            Map<?, ?> attrs = (Map<?, ?>) args[index];
            Object isDelegatedAdminObj = getDelegatedAdmin(attrs);
            return isDelegatedAdmin(isDelegatedAdminObj);
        }
        return false;
    }

    private Object getDelegatedAdmin(Map<?, ?> attrs) {
        return attrs.get(Provisioning.A_lorlanixIsDelegatedAdminAccount);
    }

    /**
     * Boolean.parseBoolean accepts only "true" ignoring case, so "TRUE" counts and "yes" or "1" do
     * not.
     */
    private boolean isDelegatedAdmin(Object isDelegatedAdminObj) {
        return (isDelegatedAdminObj != null && Boolean.parseBoolean(isDelegatedAdminObj.toString()));
    }
            
    protected LicenseLeaderResponse getCurrentLicenseLeader() throws ServiceException {
       return licenseService.getCurrentLicenseLeader();
    }    
            
    protected LicenseLeaderLockResponse acquireLicenseLockForMailStoreId(String lorlanixMailStoreId) throws ServiceException {
       return licenseService.acquireLicenseLockForMailStoreId(lorlanixMailStoreId);
    }

    protected LicenseLeaderReleaseResponse releaseLicenseLockForMailStoreId(String lorlanixMailStoreId) throws ServiceException {
        return licenseService.releaseLicenseLockForMailStoreId(lorlanixMailStoreId);
    }
            
    /**
     * The daemon counts as running only when its health status is "UP" ignoring case; any service
     * error counts as not running.
     */
    protected boolean isLicenseDaemonServiceRunning() {
       try {
         LicenseDaemonHealthCheckResponse response = licenseService.checkLicenseDaemonHealth();
         return "UP".equalsIgnoreCase(response.getStatus());
       } catch (ServiceException ex) {
         LorlanixLog.store.debug("Error - getting license daemon running status", ex);
         return false;
       }
    }



    /**
     * Returns the leader's service host name, or null when no leader id can be determined.
     */
    private String getLicenseLeaderHostname() throws ServiceException {
        String leaderLorlanixId = getEligibleLeaderLorlanixId();
        if (!StringUtil.isNullOrEmpty(leaderLorlanixId)) {
            return Provisioning.getInstance().getServerById(leaderLorlanixId).getServiceHostname();
        }
        return null;
    }

    /**
     * Returns -1 when no leader id can be determined, so callers can tell that apart from a real
     * port.
     */
    private int getLicenseLeaderPortNumber() throws ServiceException {
        String leaderLorlanixId = getEligibleLeaderLorlanixId();
        if (!StringUtil.isNullOrEmpty(leaderLorlanixId)) {
            return Provisioning.getInstance().getServerById(leaderLorlanixId).getAdminPort();
        }
        return -1;
    }

    /**
     * A forced leader set in local config wins only when it is this server; otherwise the current
     * leader comes from the license service. A service error is logged and null returned.
     */
    private String getEligibleLeaderLorlanixId() {
        try {
            String forcedElectionLeader = LC.lorlanix_license_election_leader_lorlanixId.value();
            String localServerLorlanixId = LeaderElectionWatchScheduler.getLocalServerLorlanixId();
            if(!StringUtil.isNullOrEmpty(forcedElectionLeader) && localServerLorlanixId.equals(forcedElectionLeader)) { //check if local server is forced leader
                return localServerLorlanixId;
            }
            LicenseLeaderResponse response = getCurrentLicenseLeader();
            String currentLeaderLorlanixId = (response != null && response.getLeader() != null && response.getLeader().getLeaderLorlanixId() != null) ?
                    response.getLeader().getLeaderLorlanixId() : null;
            return currentLeaderLorlanixId;
        } catch (ServiceException e) {
            LorlanixLog.store.warn("Error - getting current elected leader for usage reporting, using local server", e);
        }
        return null;
    }

    /**
     * Delegates to the scheduler with true; the run happens there, not in this adaptor.
     */
    public void runPackageUsageReporting() {
        LicenseUsageReportingScheduler.runPackageUsageReporting(true);
    }
}
