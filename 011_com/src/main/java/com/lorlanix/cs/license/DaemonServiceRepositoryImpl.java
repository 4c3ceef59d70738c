/*
 * Maps license, feature, leader and usage-reporting operations onto HTTP calls to a license
 * daemon, all made through one static REST client shared by every instance. The client is created
 * once when the class loads; if creating it throws, the error is only logged and the field is left
 * unset. Each method fills arguments into a relative path template, sometimes builds a parameter
 * map or a request body, and passes the expected response type so the client can convert the
 * reply. refreshLDSHostURL repoints that same client at a freshly resolved host, so later calls
 * from any instance use the new base URL.
 */
package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.common.FeatureOnHoldResponse;
import com.lorlanix.cs.license.common.LicenseInfo;
import com.lorlanix.cs.license.common.ServiceResponse;
import com.lorlanix.cs.license.usageReporting.UsageDataRequest;
import com.lorlanix.cs.license.usageReporting.UsageDataResponse;
import com.lorlanix.cs.license.utils.HostUtils;
import com.lorlanix.cs.util.BuildInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DaemonServiceRepositoryImpl implements DaemonServiceRepository{

    /**
     * Shared by all instances and by the static refresh method; it is assigned only in the static
     * block, and afterwards only its base URL is changed.
     */
    private static DaemonServiceRestClient daemonServiceRestClient;

    static {
        try {
            // Runs once at class load, so a failure here is not retried by later calls.
            daemonServiceRestClient = DaemonServiceClientProvider.getRestClient();
        } catch (Exception e) {
            LorlanixLog.store.error("Error occurred while initializing DaemonServiceRestClient",e);
        }
    }

    public static void refreshLDSHostURL() {
        try {
            // The host is looked up again on each call; if the lookup throws ServiceException, the
            // client keeps its previous base URL.
            daemonServiceRestClient.setBaseUrl(DaemonServiceClientProvider.getLicenseDaemonServerHost());
        } catch (ServiceException e) {
            LorlanixLog.store.error("Error occurred while refreshing daemonServiceRestClient's base url",e);
        }
    }

    @Override
    public ServiceResponse activateLicense (String licenseCode) throws IOException, URISyntaxException, LicenseHttpException {
        // String.replace inserts the code literally with no escaping, so every character of the
        // code becomes part of the path.
        String url = "/license/activation/status/{licenseCode}".replace("{licenseCode}", licenseCode);
        // These values go in the parameter-map position of post while the body position stays
        // null, the same split reportUsage uses the other way round.
        Map<String,String> requestParameters = new HashMap<String, String>();
        requestParameters.put("productVersion", BuildInfo.VERSION);
        requestParameters.put("deploymentHost", HostUtils.getDeploymentHost());
        requestParameters.put("ldsHost", HostUtils.getLdsHost());
        return daemonServiceRestClient.post(url,requestParameters,null,ServiceResponse.class);
    }

    @Override
    public ServiceResponse getLicenseStatus(String licenseCode) throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/license/status/{licenseCode}".replace("{licenseCode}", licenseCode);
        return daemonServiceRestClient.get(url,null, ServiceResponse.class);
    }

    @Override
    public ServiceResponse getLicenseActivationCertificate(String productLicenseCode, String networkLicenseCode) throws IOException, URISyntaxException, LicenseHttpException {
        // Missing codes are turned into fixed placeholder segments by buildUrlParams, so the path
        // always has both segments.
        String url = buildUrlParams(productLicenseCode, networkLicenseCode,
                "/license/activation/offline/{productLicense}/{networkLicense}/certificate");
        return daemonServiceRestClient.post(url,null,null, ServiceResponse.class);
    }

    @Override
    public ServiceResponse clearLicenseActivationCertificate(String productLicenseCode, String networkLicenseCode) throws IOException, URISyntaxException, LicenseHttpException {
        String url = buildUrlParams(productLicenseCode, networkLicenseCode,
                "/license/activation/offline/{productLicense}/{networkLicense}/clear-certificates");
        return daemonServiceRestClient.post(url,null,null, ServiceResponse.class);
    }

    /**
     * Fills both placeholders, treating null or the text "null" in any letter case as absent.
     * Example: product null and network "ABC" with the certificate template give
     * "/license/activation/offline/product/ABC/certificate"; a product code of "NULL" becomes
     * "product".
     */
    private static String buildUrlParams(String productLicenseCode, String networkLicenseCode, String urlBase) {

        if(null == productLicenseCode || "null".equalsIgnoreCase(productLicenseCode)) {
            productLicenseCode = "product";
        }

        if(null == networkLicenseCode || "null".equalsIgnoreCase(networkLicenseCode)) {
            networkLicenseCode = "network";
        }

        String url = urlBase.replace("{productLicense}", productLicenseCode)
                .replace("{networkLicense}", networkLicenseCode);
        return url;
    }

    @Override
    public ServiceResponse getLicenseActivationByActivationRequestCertificate(String licenseCode, String activationRequestCertificate, String licenseType, String productVersion) throws IOException, URISyntaxException, LicenseHttpException {

        String url = "/license/activation/offline/{licenseCode}".replace("{licenseCode}", licenseCode);
        Map<String, String> postParameters = new HashMap<>();
        // Only a "product" license type, in any letter case, sends an activated version. Example:
        // type "Product" with version "" sends BuildInfo.VERSION, while type "network" sends no
        // version key at all.
        if ("product".equalsIgnoreCase(licenseType)) {
            postParameters.put("activatedProductVersion", (StringUtil.isNullOrEmpty(productVersion)) ? BuildInfo.VERSION : productVersion);
        }
        postParameters.put("activationRequestCertificate", activationRequestCertificate);
        postParameters.put("licenseType", licenseType);
        return daemonServiceRestClient.post(url, postParameters, null, ServiceResponse.class);
    }

    @Override
    public ServiceResponse getFeatureStatus(String featureCode) throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/feature/{featureCode}".replace("{featureCode}", featureCode);
        return daemonServiceRestClient.post(url,null,null, ServiceResponse.class);
    }

    @Override
    public ServiceResponse checkFeatureAttempts(List<String> featureCodes, int attempt) throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/feature/check-pool-checkout-attempt";
        // Codes are joined into one comma-separated value, so ["A","B"] becomes "A,B" and an empty
        // list sends an empty string.
        Map<String,String> queryParams = Collections.singletonMap("featureCodes", String.join(",", featureCodes));
        return daemonServiceRestClient.post(url,queryParams,null, ServiceResponse.class);
    }

    @Override
    public ServiceResponse checkoutFeatureSeat(String featureCode) throws IOException, URISyntaxException, LicenseHttpException {
        // A count of 1 means the delegate sends no count parameter.
        return checkoutFeatureSeats(featureCode,1);
    }

    @Override
    public ServiceResponse checkoutFeatureSeats(String featureCode, long count) throws IOException, URISyntaxException, LicenseHttpException {
        final String url = "/feature/{featureCode}/checkout".replace("{featureCode}",featureCode);
        // The count is sent only when it exceeds 1, so counts of 1, 0 or below all produce the
        // same request with a null parameter map.
        final Map<String,String> queryParams =  count>1 ? Collections.singletonMap("count",String.valueOf(count)) : null;
        return daemonServiceRestClient.post(url,queryParams,null, ServiceResponse.class);
    }

    @Override
    public ServiceResponse checkoutFeatureSeats(List<String> featureCodes, long count) throws IOException, URISyntaxException, LicenseHttpException {
        final String url = "/feature/checkout";
        Map<String, String> queryParams = new HashMap<>();
        // Unlike the single-feature variant, this one always sends the count, including 1 or less,
        // alongside the comma-joined codes.
        queryParams.put("featureCodes", String.join(",", featureCodes));
        queryParams.put("count", String.valueOf(count));

        return daemonServiceRestClient.post(url,queryParams, null, ServiceResponse.class);
    }

    @Override
    public ServiceResponse releaseFeatureSeats(List<String> featureCodes, long count) throws IOException, URISyntaxException, LicenseHttpException {
        final String url = "/feature/release";
        Map<String, String> queryParams = new HashMap<>();
        // Same joining as the checkout list variant: the codes go as one comma-separated value and
        // the count is always included.
        queryParams.put("featureCodes", String.join(",", featureCodes));
        queryParams.put("count", String.valueOf(count));

        return daemonServiceRestClient.post(url,queryParams, null, ServiceResponse.class);
    }

    @Override
    public ServiceResponse releaseFeatureSeat(String featureCode, long count) throws IOException, URISyntaxException, LicenseHttpException {
        final String url = "/feature/{featureCode}/release".replace("{featureCode}",featureCode);
        // Uses the same rule as checkout: a count of 1 or less sends no parameters.
        final Map<String,String> queryParams = count>1 ? Collections.singletonMap("count",String.valueOf(count)) : null;
        return daemonServiceRestClient.post(url,queryParams,null, ServiceResponse.class);
    }

    @Override
    public ServiceResponse getFeatureLimit(String featureCode) throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/feature/{featureCode}/pool-size".replace("{featureCode}", featureCode);
        return daemonServiceRestClient.post(url,null,null, ServiceResponse.class);
    }

    @Override
    public LicenseInfo getLicenseInfo() throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/license/info";
        return daemonServiceRestClient.post(url,null,null, LicenseInfo.class);
    }

    @Override
    public FeatureOnHoldResponse updateFeatureOnHold(String featureCode) throws IOException, URISyntaxException, LicenseHttpException {
        // The same on-hold path serves three operations, told apart only by HTTP method: POST here
        // sets the hold, DELETE removes it and GET reads it.
        String url = "/feature/{featureCode}/onhold".replace("{featureCode}", featureCode);
        return daemonServiceRestClient.post(url,null,null, FeatureOnHoldResponse.class);
    }

    @Override
    public FeatureOnHoldResponse removeFeatureOnHold(String featureCode) throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/feature/{featureCode}/onhold".replace("{featureCode}", featureCode);
        // delete takes the same argument layout as post, with both the parameter and body
        // positions null.
        return daemonServiceRestClient.delete(url,null,null, FeatureOnHoldResponse.class);
    }

    @Override
    public FeatureOnHoldResponse getFeatureOnHoldStatus(String featureCode) throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/feature/{featureCode}/onhold".replace("{featureCode}", featureCode);
        return daemonServiceRestClient.get(url,null, FeatureOnHoldResponse.class);
    }

    @Override
    public LicenseLeaderResponse getCurrentLicenseLeader() throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/leader/usage-counter";
        return daemonServiceRestClient.get(url,null, LicenseLeaderResponse.class);
    }

    @Override
    public LicenseLeaderLockResponse acquireLicenseLockForMailStoreId(String lorlanixMailStoreId) throws IOException, URISyntaxException, LicenseHttpException {
        // The mail store id is inserted literally into the lock path; acquiring uses POST.
        String url = "/leader/usage-counter/lock/{mailStoreLorlanixId}".replace("{mailStoreLorlanixId}", lorlanixMailStoreId);
        return daemonServiceRestClient.post(url,null,null, LicenseLeaderLockResponse.class);
    }

    @Override
    public LicenseLeaderReleaseResponse releaseLicenseLockForMailStoreId(String lorlanixMailStoreId) throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/leader/usage-counter/release/{mailStoreLorlanixId}".replace("{mailStoreLorlanixId}", lorlanixMailStoreId);
        // Releasing the lock uses PUT on a separate release path, rather than DELETE on the lock
        // path.
        return daemonServiceRestClient.put(url,null,null, LicenseLeaderReleaseResponse.class);
    }

    @Override
    public ServiceResponse exportOfflineLicenseData(Map<String,String> exportIntervals) throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/license/offline/export";
        Map<String,String> postParameters = new HashMap<>();
        // Reads the caller's exportStartTime and exportEndTime entries under server-side names; a
        // missing entry puts a null value into the map.
        postParameters.put("offlineLicenseDataExportStartInterval", exportIntervals.get("exportStartTime"));
        postParameters.put("offlineLicenseDataExportEndInterval", exportIntervals.get("exportEndTime"));
        return daemonServiceRestClient.post(url,postParameters, null, ServiceResponse.class);
    }

    @Override
    public LicenseDaemonHealthCheckResponse getLicenseDaemonRunningStatus() throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/actuator/health";
        // Queries the daemon's health path, so the result reflects whether the daemon answers as
        // well as the status it reports.
        return daemonServiceRestClient.get(url,null, LicenseDaemonHealthCheckResponse.class);
    }

    @Override
    public ServiceResponse getNalpeironConnectionStatus() throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/license/connection/check";
        return daemonServiceRestClient.get(url,null, ServiceResponse.class);
    }

    @Override
    public Set<String> getFeaturesOnHold() throws URISyntaxException, LicenseHttpException, IOException {
        String url = "/feature/onhold/all";
        // Converted with the raw Set.class, so element types are not checked when the reply is
        // read and the Set<String> return type is unchecked.
        return daemonServiceRestClient.get(url,null, Set.class);
    }

    @Override
    public UsageDataResponse reportUsage(UsageDataRequest usageDataRequest) throws URISyntaxException, LicenseHttpException, IOException {
        String url = "/usage";
        // The request object travels in the body position, with no parameter map.
        return daemonServiceRestClient.post(url, null, usageDataRequest, UsageDataResponse.class);
    }

    @Override
    public ServiceResponse updateUsageReportingStats(UsageReportingStats usageReportingStats) throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/license/usage-reporting/stats";
        // POST on this path writes the stats from the request body; getUsageReportingStats uses
        // GET on the same path to read them back.
        return daemonServiceRestClient.post(url, null, usageReportingStats, ServiceResponse.class);
    }

    @Override
    public UsageReportingStats getUsageReportingStats() throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/license/usage-reporting/stats";
        return daemonServiceRestClient.get(url,null, UsageReportingStats.class);
    }

    @Override
    public ServiceResponse updateLicenseForcedLeader(String lorlanixMailStoreId) throws IOException, URISyntaxException, LicenseHttpException {
        // Marks the given mail store id as forced leader; getForcedLeaderForUsageReporting reads
        // the same resource with GET on the path without the id.
        String url = "/leader/forcedLeader/{mailStoreLorlanixId}".replace("{mailStoreLorlanixId}", lorlanixMailStoreId);
        return daemonServiceRestClient.post(url,null,null, ServiceResponse.class);
    }

    @Override
    public ServiceResponse getForcedLeaderForUsageReporting() throws IOException, URISyntaxException, LicenseHttpException {
        String url = "/leader/forcedLeader";
        return daemonServiceRestClient.get(url,null, ServiceResponse.class);
    }
}
