/*
 * Loads the network license and activation from global config, enforces account and feature
 * limits, keeps account counts through a LicenseCounter, and talks to the license portal and the
 * admin SOAP service. getLicense calls load() each time, and load() rebuilds the cached objects
 * only when the stored text changed. checkLimit combines the counter's totals with the number of
 * accounts about to be added. ProvisioningValidator hooks account creation and deletion to check
 * limits and update counts, and LicenseCounterListener tunes how often counting repeats.
 * activateLicense fetches an activation from the portal, stores it in config and reloads, with the
 * LDAP-derived fingerprint tying both to this installation.
 */
package com.lorlanix.cs.license;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.httpclient.HttpClientUtil;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AttributeClass;
import com.lorlanix.cs.account.CalendarResource;
import com.lorlanix.cs.account.Config;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.ldap.LdapDIT;
import com.lorlanix.cs.account.ldap.LdapProv;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.httpclient.HttpProxyUtil;
import com.lorlanix.cs.ldap.IAttributes;
import com.lorlanix.cs.ldap.SearchLdapOptions;
import com.lorlanix.cs.ldap.ZLdapFilterFactory;
import com.lorlanix.cs.license.License.Limit;
import com.lorlanix.cs.license.License.Status;
import com.lorlanix.cs.license.License.Type;
import com.lorlanix.cs.util.BuildInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.dom4j.QName;

/**
 * Manages the platform license.
 */
public final class LicenseManager {

    /**
     * Percentage threshold used by afterCount: when accounts exceed this share of AccountsLimit
     * and fewer than NUM_FREE_ACCOUNTS slots remain, recounting switches to the short interval.
     */
    private static final long NUM_ACCT_THRESHOLD = 90;
    /**
     * Remaining-slot bound paired with NUM_ACCT_THRESHOLD; both conditions must hold, so a limit
     * of 10000 at 91% use (900 left) still keeps the long interval.
     */
    private static final long NUM_FREE_ACCOUNTS = 100;
    /**
     * Pulls the attachment id out of the upload servlet's response: digits, a comma and a quoted
     * field, then the next quoted field is captured as group 1.
     */
    private static final Pattern ATTACHMENT_ID = Pattern.compile("\\d+,'.*','(.*)'");
    /**
     * Default portal endpoint; getActivationURL picks it for every license except the one issued
     * to TEST_LICENSE_EMAIL, and also when no license could be loaded.
     */
    private static final String ACTIVATION_URL = "https://license-portal.example/licensePortal/public/activation";
    private static final String TEST_ACTIVATION_URL =
        "http://stage-license-portal.example/licensePortal/public/activation";
    /**
     * Compared against the license's IssuedToEmail item in getActivationURL.
     */
    private static final String TEST_LICENSE_EMAIL = "qa@testing.example"; //this will trigger usage of the staging license portal

    /**
     * Source of account and archiving counts; replaced only through setCounter.
     */
    private LicenseCounter counter = new LdapLicenseCounter();
    /**
     * Cached parsed license, rebuilt by load() when the stored text or the activation changes.
     */
    private License license;
    /**
     * Cached activation; load() compares it by identity to decide whether the license must be
     * rebuilt against a new one.
     */
    private LicenseActivation activation;

    /**
     * Created during class initialization, so the constructor's registrations with Provisioning
     * and the counter happen when this class is first loaded.
     */
    private static final LicenseManager singleton = new LicenseManager();

    /**
     * Returns the singleton instance.
     */
    public static LicenseManager getInstance() {
        return singleton;
    }

    private LicenseManager() {
        // Hooks account creation and deletion so that limits are checked and counts kept in step.
        Provisioning.getInstance().register(new ProvisioningValidator());
        // The listener decides whether a count runs and how often it repeats, based on
        // AccountsLimit.
        counter.setListener(new LicenseCounterListener());
    }

    /**
     * Starts license manager by counting all accounts.
     */
    public void start() {
        counter.start();
    }

    void setCounter(LicenseCounter counter) {
        this.counter = counter;
    }

    /**
     * Returns the network license.
     *
     * @throws LicenseException if license failed to load
     */
    public License getLicense() throws LicenseException {
        // Re-reads config on every call; load() keeps the existing objects when nothing changed,
        // so the fingerprint lookup happens only on a rebuild.
        load();
        return license;
    }

    /**
     * Returns the number of accounts in system.
     */
    public long getAccountCount() {
        return counter.getAccountCount();
    }

    /**
     * Returns the number of accounts for archiving.
     */
    public long getArchivingCount() {
        return counter.getArchvingCount();
    }

    /**
     * Returns the number of LorlanixX accounts in system.
     */
    public long getLorlanixXAccountCount() {
        return counter.getLorlanixXAccountCount();
    }

    /**
     * Checks the specified feature against the system.
     *
     * @throws LicenseException if limit has been reached or exceeded.
     */
    public void checkLimit(License.Limit feature) throws ServiceException {
        checkLimit(feature, 0);
    }

    /**
     * attempt is the number of accounts about to be added, so the check runs against the projected
     * total; count-based limits go through check(), and all other features are delegated to
     * License.check.
     */
    public void checkLimit(License.Limit feature, long attempt) throws ServiceException {
        assert attempt >= 0;
        switch (feature) {
        case AccountsLimit:
            check(feature, counter.getAccountCount() + attempt);
            break;
        case ArchivingAccountsLimit:
            check(feature, counter.getArchvingCount() + attempt);
            break;
        default:
            getLicense().check(feature);
            break;
        }
    }

    /**
     * Decision order: with no license installed at most one account is allowed; a negative limit
     * means unlimited; a zero limit means an invalid license or a disabled feature; otherwise the
     * count may equal but not exceed the limit. Example: limit 50 with 50 accounts and attempt 1
     * gives 51 > 50, so creation is refused, while 49 + 1 = 50 passes.
     */
    private void check(License.Limit feature, long count) throws ServiceException {
        License license = getLicense();
        if (license.getStatus() == Status.NOT_INSTALLED) {
            if (count > 1) {
                throw new LicenseException(feature + " exceeded: " + count + "/" + 1);
            }
            return;
        }
        long limit = license.getLimit(feature);
        if (limit < 0) {
            return;
        } else if (limit == 0) {
            throw new LicenseException("License is not valid or feature " + feature + " is disabled");
        }
        if (count > limit) {
            throw new LicenseException(feature + " exceeded: " + count + "/" + limit);
        }
    }

    /**
     * Synchronized so that concurrent callers cannot interleave updates of activation and license.
     */
    private synchronized void load() throws LicenseException {
        String activationText;
        String licenseText;
        try {
            Config config = Provisioning.getInstance().getConfig();
            activationText = config.getNetworkActivation();
            licenseText = config.getNetworkLicense();
        } catch (ServiceException e) {
            throw new LicenseException("Failed to load license", e);
        }
        // Kept to detect whether this call replaced the activation object.
        LicenseActivation oldActivation = activation;
        // Missing config text yields an empty activation; existing text is parsed again only when
        // it differs from the cached activation.
        if (activationText == null) {
            activation = new LicenseActivation();
        } else if (activation == null || !activation.equals(activationText)) {
            activation = new LicenseActivation(activationText);
        }
        // The license is rebuilt when its text changed or the activation was replaced, so a new
        // activation is bound to the license together with the current fingerprint; missing text
        // yields an empty license.
        if (licenseText == null) {
            license = new License();
        } else if (license == null || !license.equals(licenseText)
                || oldActivation != activation) {
            license = new License(licenseText, activation, getFingerprint());
        }
    }

    public void installLicense(InputStream src) throws IOException, ServiceException, LicenseException {
        // The whole stream is read and decoded as UTF-8 before parsing.
        String text = new String(ByteStreams.toByteArray(src), Charsets.UTF_8);
        License newLicense = new License(text);
        // The new license is validated before anything is written to config.
        if (!newLicense.isValid()) {
            throw new LicenseException("Invalid license");
        }
        // Install-type rules apply only when a license is already installed: a trial license can
        // never replace one, a trialExtended license can only replace trial or trialExtended, and
        // any other type is accepted.
        License currentLicense = getLicense();
        if (currentLicense.getStatus() != Status.NOT_INSTALLED) {
            Type currentType = currentLicense.getInstallType();
            Type newType = newLicense.getInstallType();
            switch (newType) {
            case trial: throw new LicenseException("can't change install type from " + currentType + " to " + newType);
            case trialExtended:
                switch (currentType) {
                case trial:
                case trialExtended:
                    break;
                default: throw new LicenseException("can't change install type from " + currentType + " to " + newType);
                }
            }
        }
        Map<String, Object> mod = new HashMap<String, Object>();
        mod.put(Provisioning.A_lorlanixNetworkLicense, text);
        // Clearing the stored activation makes load() give the new license an empty activation
        // instead of pairing it with the previous one.
        mod.put(Provisioning.A_lorlanixNetworkActivation, null);
        Provisioning.getInstance().getConfig().modify(mod);
        // Refreshes the cached license from the values just written.
        load();
    }

    /**
     * Contacts license server to activate the current license.
     *
     * @throws ServiceException if failed to update LDAP
     * @throws LicenseException if activation is not valid or not allowed by license
     */
    public void activateLicense() throws ServiceException, LicenseException {
        License license = getLicense();
        LicenseActivation activation = license.getActivation();
        // The activation id is sent only when the current activation is valid, and the fingerprint
        // ties the request to this installation's LDAP config.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("action", "getActivation"));
        params.add(new NameValuePair("version", BuildInfo.VERSION));
        params.add(new NameValuePair("licenseId", license.getItemValue("LicenseId")));
        if (activation.isValid()) {
            params.add(new NameValuePair("activationId", activation.getItemValue("ActivationId")));
        }
        params.add(new NameValuePair("fingerprint", getFingerprint()));
        String url = getActivationURL(license);
        GetMethod method = new GetMethod(url);
        // Redirects are not followed, so a redirect status counts as a failure below.
        method.setFollowRedirects(false);
        method.setQueryString(params.toArray(new NameValuePair[params.size()]));
        HttpClient client = getLicensePortalClient();
        try {
            int status = client.executeMethod(method);
            // Any non-200 reply becomes a LicenseException carrying the response body as its
            // message.
            if (status != HttpStatus.SC_OK) {
                String msg = method.getResponseBodyAsString();
                throw new LicenseException(msg);
            }
            // The response body is the activation XML, which the stream overload validates and
            // stores.
            activateLicense(method.getResponseBodyAsStream());
        } catch (IOException e) {
            throw new LicenseException("Failed to access " + url, e);
        } finally {
            // Runs on success and failure alike so that the connection is released.
            method.releaseConnection();
        }
    }

    /**
     * Installs the activation given as XML.
     *
     * @throws ServiceException if failed to update LDAP
     * @throws LicenseException if the activation is not valid
     */
    public void activateLicense(InputStream src) throws IOException, ServiceException, LicenseException {
        // Only a valid activation is stored; when its text differs from the cached one, load()
        // replaces the activation and therefore rebuilds the license.
        String text = new String(ByteStreams.toByteArray(src), Charsets.UTF_8);
        LicenseActivation newActivation = new LicenseActivation(text);
        if (!newActivation.isValid()) {
            throw new LicenseException("invalid activation");
        }
        Provisioning.getInstance().getConfig().modify(Collections.singletonMap(
                Provisioning.A_lorlanixNetworkActivation, text));
        load();
    }

    /**
     * Checks connection to the license portal server.
     * @return the HTTP response line
     * @throws LicenseException if cannot connect to the license portal
     */
    public String pingLicensePortal() throws LicenseException {
        // A license that cannot be loaded does not stop the ping; with null, getActivationURL
        // returns ACTIVATION_URL.
        License license;
        try {
            license = getLicense();
        } catch (LicenseException e) {
            //ignore
            license = null;
        }
        String url = getActivationURL(license);
        GetMethod method = new GetMethod(url);
        method.setFollowRedirects(false);
        // The portal is asked only for action=test; no license or fingerprint parameters are sent.
        method.setQueryString(new NameValuePair[] { new NameValuePair("action", "test") });
        HttpClient client = getLicensePortalClient();
        try {
            int status = client.executeMethod(method);
            if (status != HttpStatus.SC_OK) {
                // Failures report the URI and status line; on success the status line itself is
                // returned.
                String msg = "Can not connect to :" + method.getURI() + ", return status:" + method.getStatusLine().toString();
                throw new LicenseException(msg);
            }
            return method.getStatusLine().toString();
        } catch (IOException e) {
            throw new LicenseException("Failed to access " + url, e);
        } finally {
            method.releaseConnection();
        }
    }

    /**
     * Null-safe: a null license or any other IssuedToEmail selects ACTIVATION_URL.
     */
    private String getActivationURL(License license) {
        if (license != null && TEST_LICENSE_EMAIL.equals(license.getItemValue("IssuedToEmail"))) {
            return TEST_ACTIVATION_URL;
        }
        return ACTIVATION_URL;
    }

    /**
     * A new client per call: ASCII content charset, cookies ignored, 5000 ms connect and socket
     * timeouts, a version-tagged user agent, and proxy settings from HttpProxyUtil.
     */
    private HttpClient getLicensePortalClient() {
        HttpClient client = new HttpClient();
        client.getParams().setContentCharset(Charsets.US_ASCII.name());
        client.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
        client.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
        client.getParams().setSoTimeout(5000);
        client.getParams().setParameter(HttpMethodParams.USER_AGENT, "ZSC/" + BuildInfo.VERSION);
        HttpProxyUtil.configureProxy(client);
        return client;
    }

    /**
     * Two-step admin call: the file is uploaded to the upload servlet, the returned attachment id
     * is extracted, then a SOAP request named cmd is sent whose content element references that
     * id. Both steps use the same admin token.
     */
    private void sendSoapRequest(String cmd, File file) throws IOException, ServiceException {
        URI url = getAdminURL();
        HttpClient client = new HttpClient();
        ZAuthToken zat = getAdminAuthToken(url.toString());
        // The token's cookies are attached for the admin host so that the upload is made as the
        // authenticated admin; with no cookies the client keeps its default state.
        Map<String, String> cookieMap = zat.cookieMap(true);
        if (cookieMap != null) {
            HttpState state = new HttpState();
            for (Map.Entry<String, String> ck : cookieMap.entrySet()) {
                state.addCookie(new Cookie(url.getHost(), ck.getKey(), ck.getValue(), "/", -1, false));
            }
            client.setState(state);
            client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
        }
        // Only the connect timeout (2000 ms) is set on this client.
        client.getHttpConnectionManager().getParams().setConnectionTimeout(2000);

        String aid = null;
        PostMethod post = new PostMethod();
        post.setURI(getUploadURL());
        try {
            // The file is sent as a single multipart part with content type text/xml in UTF-8.
            post.setRequestEntity(new MultipartRequestEntity(new FilePart[] { new FilePart(file.getName(), file, "text/xml", Charsets.UTF_8.name()) }, post.getParams()));
            int status = HttpClientUtil.executeMethod(client, post);
            if (status != HttpStatus.SC_OK) {
                throw new LicenseException(post.getResponseBodyAsString());
            }
            // A 200 reply without a matching attachment id is still treated as a failed upload.
            Matcher matcher = ATTACHMENT_ID.matcher(post.getResponseBodyAsString());
            aid = matcher.find() ? matcher.group(1) : null;
            if (aid == null) {
                throw new LicenseException("Failed to upload " + file.getName());
            }
        } finally {
            post.releaseConnection();
        }

        // Element named by cmd in the admin namespace, with a content child whose aid attribute
        // points at the uploaded file.
        Element req = new Element.XMLElement(QName.get(cmd, AdminConstants.NAMESPACE));
        Element content = req.addElement("content");
        content.addAttribute("aid", aid);
        SoapHttpTransport soap = new SoapHttpTransport(url.toString());
        soap.setAuthToken(zat);
        soap.invoke(req);
    }

    void sendInstallLicenseRequest(File file) throws IOException, ServiceException {
        sendSoapRequest("InstallLicenseRequest", file);
    }

    void sendActivateLicenseRequest(File file) throws IOException, ServiceException {
        sendSoapRequest("ActivateLicenseRequest", file);
    }

    /**
     * Variant without an upload: sends an empty content element, authenticated with a fresh admin
     * token.
     */
    void sendActivateLicenseRequest() throws IOException, ServiceException {
        Element req = new Element.XMLElement(QName.get("ActivateLicenseRequest",
                AdminConstants.NAMESPACE));
        req.addElement("content");
        String url = getAdminURL().toString();
        SoapHttpTransport soap = new SoapHttpTransport(url);
        soap.setAuthToken(getAdminAuthToken(url));
        soap.invoke(req);
    }

    /**
     * Host and port come from local config; fmt=raw is passed as the query of the upload URL.
     */
    private HttpsURL getUploadURL() throws URIException {
        String host = LC.lorlanix_zmprov_default_soap_server.value();
        int port = LC.lorlanix_admin_service_port.intValue();
        return new HttpsURL(host, port, "/service/upload", "fmt=raw");
    }

    /**
     * Same host and port as getUploadURL, so the upload and the SOAP call reach the same server.
     */
    private HttpsURL getAdminURL() throws URIException {
        String host = LC.lorlanix_zmprov_default_soap_server.value();
        int port = LC.lorlanix_admin_service_port.intValue();
        return new HttpsURL(host, port, "/service/admin/soap/");
    }

    /**
     * Each call creates a new SoapProvisioning, authenticates as admin against the given URI and
     * returns the resulting token.
     */
    private ZAuthToken getAdminAuthToken(String uri) throws ServiceException {
        SoapProvisioning prov = new SoapProvisioning();
        prov.soapSetURI(uri);

        // Auth to ADMIN with the transport we just created
        prov.soapLorlanixAdminAuthenticate();
        return prov.getAuthToken();
    }

    /**
     * MD5 hex of the global config entry's createTimestamp, read from the LDAP master; the same
     * directory gives the same fingerprint, which load() passes to License and SignCLI substitutes
     * into activations.
     */
    public String getFingerprint() throws LicenseException {
        LdapSearch ldap = new LdapSearch();
        try {
            ldap.search();
        } catch (ServiceException e) {
            throw new LicenseException("failed to access LDAP server", e);
        }
        return DigestUtils.md5Hex(ldap.getCreateTimestamp());
    }

    /**
     * Gets create timestamp from global config object in LDAP.
     */
    private static class LdapSearch extends SearchLdapOptions.SearchLdapVisitor {
        /**
         * The only attribute requested from LDAP.
         */
        private final static String CREATE_TIMESTAMP = "createTimestamp";

        /**
         * Attributes of the visited entry; null until search() finds one, and getCreateTimestamp
         * refuses to run while it is null.
         */
        private Map<String, Object> result;

        @Override
        public void visit(String dn, Map<String, Object> attrs, IAttributes ldapAttrs) {
            // Keeps the attributes of the last entry visited.
            result = attrs;
        }

        void search() throws ServiceException {
            Provisioning prov = Provisioning.getInstance();
            // Under LDAP provisioning the global config entry is searched on the master; any other
            // provisioning gets a fixed map so that a fingerprint can still be computed.
            if (prov instanceof LdapProv) {
                LdapProv ldapProv = (LdapProv) prov;
                LdapDIT dit = ldapProv.getDIT();
                ldapProv.searchLdapOnMaster(dit.configBranchBaseDN(),
                        ZLdapFilterFactory.getInstance().globalConfig(),
                        new String[] { CREATE_TIMESTAMP }, this);
                if (result == null) {
                    throw ServiceException.FAILURE("failed to get global config", null);
                }
            } else {
                //non-LDAP provisioning: use a fixed placeholder timestamp
                result = Collections.singletonMap(CREATE_TIMESTAMP, (Object) "TEST");
            }
        }

        String getCreateTimestamp() {
            // Throws IllegalStateException if search() has not filled result.
            Preconditions.checkState(result != null);
            return (String) result.get(CREATE_TIMESTAMP);
        }
    }

    /**
     * System resources and external virtual accounts are not counted for archiving;
     * decArchiveAccountCount applies the same filter.
     */
    public void incArchiveAccoutCount(Account acct) {
        if (acct.isIsSystemResource())
            return;
        if (acct.isIsExternalVirtualAccount())
            return;
        counter.incArchivingCount();
    }

    public void decArchiveAccountCount(Account acct) {
        if (acct.isIsSystemResource())
            return;
        if (acct.isIsExternalVirtualAccount())
            return;
        counter.decArchivingCount();
    }

    /**
     * Listener attached to the counter in the constructor; both callbacks read the current license
     * through getLicense().
     */
    private class LicenseCounterListener implements LicenseCounter.Listener {

        /**
         * Counting proceeds when the license fails to load, and otherwise only when AccountsLimit
         * is zero or positive; a negative limit, which check() treats as unlimited, returns false.
         */
        @Override
        public boolean beforeCount(LicenseCounter counter) {
            License license;
            try {
                license = getLicense();
            } catch (LicenseException e) {
                return true;
            }
            return license.getLimit(Limit.AccountsLimit) >= 0;
        }

        /**
         * After each count the interval becomes 60 when the total is close to a positive limit,
         * else 3600. Example: limit 1000 and 950 accounts give 950*100/1000 = 95 > 90 and 50 free
         * < 100, so 60; 850 accounts give 85, so 3600. A license load failure is logged and falls
         * back to 3600.
         */
        @Override
        public void afterCount(LicenseCounter counter) {
            long count = counter.getAccountCount();
            try {
                long limit = getLicense().getLimit(Limit.AccountsLimit);
                if (limit > 0 && count*100l/limit > NUM_ACCT_THRESHOLD && (limit-count < NUM_FREE_ACCOUNTS)) {
                    counter.setInterval(60);
                    return;
                }
            } catch (LicenseException e) {
                LorlanixLog.system.error("failed to load license", e);
            }
            counter.setInterval(3600);
        }
    }

    /**
     * Called by Provisioning with an action name and positional arguments; createAccount checks
     * the limit before creation, while createAccountSucceeded and deleteAccountSucceeded keep the
     * counter in step.
     */
    @SuppressWarnings("rawtypes")
    private class ProvisioningValidator implements Provisioning.ProvisioningValidator {

        @Override
        public void validate(Provisioning prov, String action, Object... args)
                throws ServiceException {
            // For createAccount, args[1] holds the object classes and args[2] the attribute map;
            // calendar resources, system resources, external virtual accounts and entries with a
            // calendar resource type skip the check.
            if (action.equals("createAccount")) {
                if (args.length > 1 && args[1] instanceof String[]) {
                    String[] classes = (String[]) args[1];
                    if (Arrays.asList(classes).contains(AttributeClass.OC_lorlanixCalendarResource)) {
                        return; // we don't care about calendar resource creation for license
                    }
                }
                if (args.length > 2 && args[2] instanceof Map) {
                    Map attrs = (Map) args[2];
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
                }
                // attempt 1 counts the account about to be created, so the check passes only if
                // the new total stays within the limit.
                checkLimit(Limit.AccountsLimit, 1);
            } else if (action.equals("createAccountSucceeded")) {
                // args[1] is the created entry; calendar resources, system resources and external
                // virtual accounts are not counted, and an optional Boolean in args[2] can
                // suppress counting.
                if (args.length > 1) {
                    if (args[1] instanceof CalendarResource) {
                        return;
                    } else if (args[1] instanceof Account) {
                        Account acct = (Account)args[1];
                        if(acct.isCalendarResource() || acct.isIsSystemResource() || acct.isIsExternalVirtualAccount()) {
                            return;
                        }
                    }
                    boolean skipCounting = false;
                    if (args.length > 2){
                        skipCounting = (Boolean)args[2];
                    }
                    if (!skipCounting) {
                        counter.incAccountCount();
                    }
                }
            } else if ("deleteAccountSucceeded".equals(action)) {
                // args[0] is the deleted entry's attribute map; the same exclusions as for
                // creation apply, and when args[0] is not a map the count is decremented anyway.
                if (args.length > 0) {
                    if (args[0] instanceof Map) {
                        Map attrs = (Map) args[0];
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
                    }
                    counter.decAccountCount();
                }
            }
        }

        /**
         * Requests a full recount from the counter.
         */
        @Override
        public void refresh() {
            counter.count();
        }

    }
}
