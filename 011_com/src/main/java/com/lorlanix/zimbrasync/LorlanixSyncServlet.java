/*
 * Serves ActiveSync-style device traffic over HTTP. OPTIONS advertises the command list, GET
 * returns a plain liveness message, and POST authenticates Basic credentials before running one
 * command. authenticate checks the account and password and keeps a process-wide cache of hashed
 * passwords, guarded by a read-write lock, so that repeat requests within an hour skip full
 * authentication. processPostRequest decodes the query into a SyncRequest, opens the mailbox and
 * checks provisioning. processCommand then reuses a Ping or Sync already stored on the request, or
 * builds the command by reflection, parses its WBXML body, processes it and writes the buffered
 * encoded response. Sync commands are serialized per cache key so that a waiting duplicate can
 * copy cached bytes, and every failure is mapped to an HTTP status in processPostRequest.
 */
package com.lorlanix.zimbrasync;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.ByteStreams;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.account.ZAttrProvisioning;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.BigByteBuffer;
import com.lorlanix.common.util.ByteUtil;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.RemoteIP;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.auth.AuthContext;
import com.lorlanix.cs.account.auth.PasswordUtil;
import com.lorlanix.cs.account.auth.twofactor.AppSpecificPasswords;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.servlet.LorlanixServlet;
import com.lorlanix.cs.stats.LorlanixPerf;
import com.lorlanix.zimbrasync.commands.DeviceSessionCache;
import com.lorlanix.zimbrasync.commands.ItemOperations;
import com.lorlanix.zimbrasync.commands.Ping;
import com.lorlanix.zimbrasync.commands.Sync;
import com.lorlanix.zimbrasync.commands.SyncResponseSupport;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.jetty.io.EofException;

@SuppressWarnings("serial")
public class LorlanixSyncServlet extends HttpServlet {

    /**
     * Command names in code order. getCmd maps numeric codes to these names, and the OPTIONS
     * response advertises them joined with commas. Each name also matches a simple class name
     * under the commands package, which is what processCommand loads by reflection.
     */
    private static final String[] ZIMBRASYNC_CMDS = {
        "Sync", "SendMail", "SmartForward", "SmartReply", "GetAttachment",
        "GetHierarchy", "CreateCollection", "DeleteCollection", "MoveCollection",
        "FolderSync", "FolderCreate", "FolderDelete", "FolderUpdate",
        "MoveItems", "GetItemEstimate", "MeetingResponse", "Search", "Settings",
        "Ping", "ItemOperations", "Provision", "ResolveRecipients",
        "ValidateCert", "Find"
    };

    /**
     * Valid codes are 0 through 23, since the array has 24 entries. For example, getCmd(0) returns
     * "Sync" and getCmd(18) returns "Ping", while 24 or -1 throws instead of indexing out of
     * bounds.
     */
    public static String getCmd(int code) throws LorlanixSyncException {
        if (code > ZIMBRASYNC_CMDS.length - 1 || code < 0) {
            throw new LorlanixSyncException("Invalid command code: " + code);
        }
        return ZIMBRASYNC_CMDS[code];
    }

    /**
     * Comma-joined command list, sent in the MS-ASProtocolCommands header only after a successful
     * OPTIONS authentication.
     */
    private static String ZIMBRASYNC_CMDS_CDT = StringUtil.join(",", ZIMBRASYNC_CMDS);

    /**
     * processCommand appends the command string to this prefix to form a class name. The
     * constructor it looks up must match this five-argument signature exactly, or the lookup fails
     * and the request gets 501.
     */
    private static final String ZIMBRASYNC_CMD_PACKAGE_PREFIX = "com.lorlanix.zimbrasync.commands.";
    private static final Class<?>[] ZIMBRASYNC_CMD_CONSTRUCTOR_SIGNATURE = {
        OperationContext.class, Mailbox.class, String.class, String.class,
        ProtocolVersion.class
    };

    private static final String BASIC_AUTH_HEADER = "Authorization";
    private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
    /**
     * Response header that carries the remaining lockout time in seconds, sent together with a
     * 503.
     */
    private static final String RETRY_AFTER = "retry-after";
    private static final String WWW_AUTHENTICATE_VALUE = "Basic realm=\"Lorlanix\"";
    /**
     * Request attribute read for Ping commands and copied into the log context under the key
     * "nginx".
     */
    private static final String NGINX_TIME = "xtime";
    private static final String X_TRANSACTIONID = "X-TransactionID";
    /**
     * Version list that setResponseHeaderForOutlook writes, replacing any MS-ASProtocolVersions
     * value set before it.
     */
    private static final String WINDOWS_OUTLOOK_SUPPORTED_VERSION = "2.5,12.0,12.1,14.0,14.1";

    public static final String POLICY_KEY_HEADER = "X-MS-PolicyKey";
    public static final String PROTO_VERSION_HEADER = "MS-ASProtocolVersion";
    public static final String USER_AGENT_HEADER = "User-Agent";
    public static final String MS_ACCEPT_MULTIPART_HEADER = "MS-ASAcceptMultiPart";

    public static final String CONTENT_TYPE_MS_SYNC_WBXML = "application/vnd.ms-sync.wbxml";
    public static final String CONTENT_TYPE_MS_SYNC_MULTIPART = "application/vnd.ms-sync.multipart";

    /**
     * Matches per-device override entries of the form "type:version". Group 1 is the device token
     * and group 2 the whole version; for example, "ipad:12.1" gives "ipad" and "12.1". Because \w*
     * may be empty, an entry like ":14.0" has an empty token, which every contains() check in
     * getUserProtocolVersion accepts.
     */
    public static final Pattern DEVICE_VERSION_REGEX =
        Pattern.compile("(\\w*)\\:((\\d+)(\\.(\\d+))?)");
    /**
     * Matches plain override entries such as "14" or "14.1", with group 1 holding the whole
     * version text.
     */
    public static final Pattern VERSION_REGEX = Pattern.compile("((\\d+)(\\.(\\d+))?)");

    /**
     * One hour in milliseconds. getCachedPassword ignores any entry older than this, whatever its
     * own duration.
     */
    private static final long PASSWORD_TTL = 3600000;

    /**
     * Cache entry holding a password hash, its creation time and, for app-specific passwords, the
     * app name and lifetime.
     */
    private static class TimedPassword {
        String password;
        long timeStamp;
        String appName;
        long duration;

        TimedPassword(String password) {
            this(password, null, 0);
        }

        TimedPassword(String password, String appName, long duration) {
            this.password = password;
            this.timeStamp = System.currentTimeMillis();
            this.appName = appName;
            this.duration = duration;
        }

        /**
         * A duration of 0 never expires here, so only the one-hour TTL applies. With duration
         * 600000 and timeStamp T, the entry counts as expired once the clock passes T+600000.
         */
        public boolean isExpired() {
            return duration > 0 && (duration + timeStamp < System.currentTimeMillis());
        }
    }

    /**
     * Static, process-wide map from canonical account name to the last verified password, shared
     * by all requests and servlet instances in the class loader. Lookups take the read lock and
     * changes take the write lock.
     */
    private static class PassCache {
        private static Map<String, TimedPassword> cache = new HashMap<String, TimedPassword>();
        private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

        /**
         * Returns null both when no entry exists and when the entry is at least PASSWORD_TTL old.
         * Stale entries stay in the map until cachePassword overwrites them or a delete removes
         * them.
         */
        public static TimedPassword getCachedPassword(String user) {
            try {
                lock.readLock().lock();
                TimedPassword pass = cache.get(user);
                return pass != null &&
                    (System.currentTimeMillis() - pass.timeStamp < PASSWORD_TTL) ?
                pass : null;
            } finally {
                lock.readLock().unlock();
            }
        }

        public static void cachePassword(String user, String password,
            String appName, long duration) {
            try {
                // Stores the SSHA512 hash from PasswordUtil rather than the password, so
                // authenticate must compare with verifySSHA512 and not with equals.
                password = PasswordUtil.SSHA512.generateSSHA512(password, null);
                lock.writeLock().lock();
                // Replaces any earlier entry for the user, which restarts its one-hour TTL.
                cache.put(user, new TimedPassword(password, appName, duration));
            } finally {
                lock.writeLock().unlock();
            }
        }

        public static void deleteCachedPassword(String user) {
            try {
                lock.writeLock().lock();
                cache.remove(user);
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Removes the entry only when it was cached for the named app-specific password. Entries
         * cached with a null app name are never removed by this overload.
         */
        public static void deleteCachedPassword(String user, String appName) {
            try {
                lock.writeLock().lock();
                TimedPassword password = cache.get(user);
                if (password != null && password.appName != null && password.appName.equals(appName)) {
                    cache.remove(user);
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Static wrappers that forward to PassCache, keeping the lock handling in one place.
     */
    public static TimedPassword getCachedPassword(String user) {
        return PassCache.getCachedPassword(user);
    }

    /**
     * A null app name and 0 duration mean the entry is bounded only by the one-hour TTL.
     */
    private static void cachePassword(String user, String password) {
        PassCache.cachePassword(user, password, null, 0);
    }

    private static void cachePassword(String user, String password,
        String appName, long duration) {
        PassCache.cachePassword(user, password, appName, duration);
    }

    public static void deleteCachedPassword(String user) {
        PassCache.deleteCachedPassword(user);
    }

    public static void deleteCachedPassword(String user, String appName) {
        PassCache.deleteCachedPassword(user, appName);
    }

    @Override
    public void init() throws ServletException {
        LorlanixLog.sync.info("LorlanixSync service starting up");
        super.init();
    }

    @Override
    public void destroy() {
        LorlanixLog.sync.info("LorlanixSync service shutting down");
        super.destroy();
    }

    /**
     * Sets the fixed server headers plus MS-ASProtocolVersions. A null or empty per-user list
     * falls back to the configured lorlanix_activesync_versions value. It ends by tracing the
     * response headers.
     */
    private void setHeaders(HttpServletResponse resp, String version) throws ServletException, IOException {
        resp.setHeader("X-Powered-By", "Lorlanix Collaboration Server");
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("MS-Server-ActiveSync", "15.0");

        if(!StringUtil.isNullOrEmpty(version)){
        	resp.setHeader("MS-ASProtocolVersions", version);
        }else{
        	resp.setHeader("MS-ASProtocolVersions", LC.lorlanix_activesync_versions.value());
        }
        logResponseHeaders(resp);
    }

    /**
     * Fixed header set used when protocol 2.5 is forced for an account. Unlike setHeaders, it
     * ignores the configured version list and does not trace headers.
     */
    private void setHeaders25(HttpServletResponse resp) throws ServletException,
        IOException {
        resp.setHeader("X-Powered-By", "Lorlanix Collaboration Server");
        resp.setHeader("Pragma", "no-cache");
        resp.setHeader("MS-Server-ActiveSync", "6.5.7638.1");
        resp.setHeader("MS-ASProtocolVersions", "2.0,2.1,2.5");
    }

    /**
     * The committed check avoids a second error write, for example when authenticate has already
     * sent one and doOptions fails afterwards.
     */
    private void sendError(HttpServletResponse resp, int errCode) throws IOException  {
        LorlanixLog.sync.info("HTTP/1.1 " + errCode);
        // don't attempt to resend error if response is already committed
        if (!resp.isCommitted()) {
            resp.sendError(errCode);
        }
    }

    private void sendError(HttpServletResponse resp, int errCode,
                String reason) throws IOException {
        LorlanixLog.sync.info("HTTP/1.1 " + errCode + " " + reason);
        resp.sendError(errCode, reason);
    }

    /**
     * Returns the account and its canonical name on success. Otherwise it returns null after an
     * error response has already been sent, so callers must write nothing more. Steps: parse the
     * header, resolve the account, check its status, verify the password through the cache or full
     * authentication, then check that mobile sync is enabled.
     */
    @VisibleForTesting
    Pair<Account,String> authenticate(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException, ServiceException {
        String auth = req.getHeader(BASIC_AUTH_HEADER);
        if (auth != null && auth.toLowerCase().startsWith("basic ")) {
            // The check at 257 is case-insensitive and substring(6) skips the six-character "basic
            // " prefix. The decoded bytes become a String in the platform default charset.
            String cred = new String(Base64.decodeBase64(auth.substring(6).getBytes()));
            int bslash = cred.indexOf('\\');
            int colon = cred.indexOf(':');
            if (bslash > colon) bslash = -1;
            // Rejects a missing colon or an empty user part. For example, "corp\:pw" has colon 5
            // and bslash 4, so 5 <= 5 fails; ":pw" has colon 0 <= 0.
            if (colon == -1 || colon <= bslash + 1) {
                LorlanixLog.sync.warn("Invalid basic auth credentials");
                sendError(resp, 400, "Invalid basic auth credentials");
                return null;
            }
            // A leading backslash (bslash 0) yields an empty domain, so "\bob:pw" is treated as
            // plain "bob".
            String domain = bslash > 0 ? cred.substring(0, bslash) : "";
            String userPassedIn = cred.substring(bslash + 1, colon);
            String user = cred.substring(bslash + 1, colon);
            String pass = cred.substring(colon + 1);
            if (pass.length() == 0) {
                LorlanixLog.sync.warn("Empty password");
                sendError(resp, 400, "Empty password");
                return null;
            }
            if (domain.length() > 0 && user.indexOf('@') == -1) {
                if (domain.charAt(0) != '@') user += '@';
                user += domain;
            }
            try {
                Provisioning prov = Provisioning.getInstance();
                // A bare name still lacking '@' gets the configured default domain. If none is
                // configured, the request fails with 500.
                if (user.indexOf('@') == -1) {
                	String defaultDomain = prov.getConfig().getAttr(Provisioning.A_lorlanixDefaultDomainName, null);
                	if (defaultDomain == null) {
                        LorlanixLog.sync.warn("Account access error; name=" + user);
                		sendError(resp, 500);
                		return null;
                	}
                	user += "@" + defaultDomain;
                }
                Account account = prov.get(Key.AccountBy.name, user);
                ZAttrProvisioning.AccountStatus accountStatus;
                if (account == null) {
                    LorlanixLog.sync.info("User not found; name=" + user);
                    resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
                    sendError(resp, 401, "Invalid username or password");
                    return null;
                } else if ((accountStatus = account.getAccountStatus()) != ZAttrProvisioning.AccountStatus.active) {
                    LorlanixLog.sync.info("User %s is not active. Its account status is %s",
                        user, account.getAccountStatusAsString());
                    // Drops the cached password so that, once the account is active again, the
                    // first request goes through full authentication.
                    deleteCachedPassword(account.getName());
                    if (accountStatus == ZAttrProvisioning.AccountStatus.lockout) {
                        long lockDuration = account.getPasswordLockoutDuration();
                        // retryAfter value for user feedback on when to retry
                        long lockedTimestamp = System.currentTimeMillis();
                        // check if we have something custom to work with otherwise defaults are good enough
                        if (account.getPasswordLockoutLockedTime() != null) {
                            lockedTimestamp = account.getPasswordLockoutLockedTime().getTime();
                        }
                        // Remaining seconds equal (lockout duration minus elapsed milliseconds)
                        // divided by 1000. For example, a 3600000 ms lockout set 600000 ms ago
                        // leaves 3000, which is sent as retry-after with a 503. When the account
                        // has no locked time, elapsed is about 0 and the full duration is used.
                        long remainingLockDuration = (lockDuration - (System.currentTimeMillis() - lockedTimestamp))/1000;
                        if (remainingLockDuration > 0) {
                            resp.addHeader(RETRY_AFTER, remainingLockDuration + "");
                            LorlanixLog.sync.info("User %s is lockout, client should retry after %d seconds", user, remainingLockDuration);
                            sendError(resp, 503, "Account is in lockout mode, retry later");
                            return null;
                        } else {
                            // A lockout whose time has run out is not rejected here. It continues
                            // into the password check, where authAccount decides.
                            LorlanixLog.sync.warn("account status is lockout while remainining lockout time has reached (%d) seconds ago",
                                Math.abs(remainingLockDuration));
                            //will fall thru to the password-check below
                        }
                    } else {
                        resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
                        sendError(resp, 403, "Account is not active");
                        return null;
                    }
                }
                // Switches to the canonical account name, so that every login name resolving to
                // this account shares one cache entry.
                user = account.getName();
                TimedPassword cached = getCachedPassword(user);
                // optimize authentication by using cached password
                String appName = null;
                long passwordDuration = 0;
                // Full authentication runs when there is no fresh cache entry, the presented
                // password does not match the cached hash, or an app-specific entry has passed its
                // own duration. A match skips authAccount entirely.
                if (cached == null || !PasswordUtil.SSHA512.verifySSHA512(cached.password, pass) || cached.isExpired()) {
                    try {
                        // Authenticate the user, passing in the desired authentication context
                        Map<String, Object> authCtxt = new HashMap<String, Object>();
                        // Context handed to authAccount: the originating and direct client IPs,
                        // the name exactly as typed, and the device User-Agent.
                        authCtxt.put(AuthContext.AC_ORIGINATING_CLIENT_IP, LorlanixServlet.getOrigIp(req));
                        authCtxt.put(AuthContext.AC_REMOTE_IP, LorlanixServlet.getClientIp(req));
                        authCtxt.put(AuthContext.AC_ACCOUNT_NAME_PASSEDIN, userPassedIn);
                        authCtxt.put(AuthContext.AC_USER_AGENT, req.getHeader(USER_AGENT_HEADER));
                        prov.authAccount(account, pass, AuthContext.Protocol.zsync, authCtxt);
                        if (LC.lorlanix_additional_logging.booleanValue())
                            LorlanixLog.account.info(String.format("cmd=Auth;  account=%s; protocol=zsync", user));
                        LorlanixLog.sync.debug("user/password authed for user %s", user);

                        // Finds which app-specific password was used, so the cache entry carries
                        // that app name and lifetime. The entry can then expire with it and be
                        // removed by name through deleteCachedPassword(user, appName).
                        if (account.isTwoFactorAuthEnabled() && account.isFeatureAppSpecificPasswordsEnabled()) {
                            AppSpecificPasswords appPasswords = TwoFactorAuth.getFactory().getAppSpecificPasswords(account);
                            if (appPasswords != null) {
                                appName = appPasswords.getAppNameByPassword(pass);
                                passwordDuration = account.getAppSpecificPasswordDuration();
                            }
                        }
                    } catch (ServiceException x) {
                        LorlanixLog.sync.info("User password mismatch; name=%s", user);
                        resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
                        sendError(resp, 401, "Invalid username or password");
                        return null;
                    }
                    // The cache is written only after a successful full authentication, never on a
                    // cache hit.
                    if (appName == null) {
                        cachePassword(user, pass);
                    } else {
                        cachePassword(user, pass, appName, passwordDuration);
                    }
                }
                // Checked on every request, including cache hits. Because it runs after the
                // password check, a wrong password gets 401 before this 403.
                if (!(account.isFeatureMobileSyncEnabled())) {
                    LorlanixLog.sync.info("User account not enabled for LorlanixSync; name=" + user);
                    sendError(resp, 403, "Account not enabled for LorlanixSync");
                    return null;
                }
                return new Pair<Account,String>(account, user);
            } catch (ServiceException x) {
                LorlanixLog.sync.warnQuietly("Account access error; name=" + user, x);
                sendError(resp, 500);
                return null;
            }
        } else {
            // no basic auth header present
            resp.addHeader(WWW_AUTHENTICATE_HEADER, WWW_AUTHENTICATE_VALUE);
            sendError(resp, 401, "Unauthorized");
            return null;
        }
    }

    @VisibleForTesting
    String getClientIp(HttpServletRequest req) {
        // Prefers the originating IP reported by LorlanixServlet.getOrigIp and falls back to the
        // socket peer address when that is null or empty.
        String clientIp = LorlanixServlet.getOrigIp(req);
        if (StringUtil.isNullOrEmpty(clientIp)) {
            clientIp = req.getRemoteAddr();
        }
        return clientIp;
    }

    @VisibleForTesting
    void setResponseHeaders(HttpServletRequest req,
        HttpServletResponse resp, Account account) throws ServletException, IOException {

        // Forces the 2.5 header set when the account flag is on, or when the Samsung flag is on
        // and the User-Agent contains "SAMSUNG" (case-sensitive). A null account falls through to
        // setHeaders, which advertises the configured default list.
        if (account != null && account.isMobileForceProtocol25() ||
            (req.getHeader(USER_AGENT_HEADER) != null && account != null &&
               account.isMobileForceSamsungProtocol25() &&
               req.getHeader(USER_AGENT_HEADER).contains("SAMSUNG"))){
            setHeaders25(resp);
        } else {
        		setHeaders(resp, getUserMaxSupportedProtocolVersion(account, req));
        	}
    }

    private String getUserMaxSupportedProtocolVersion(Account account, HttpServletRequest req){

    	// Builds the comma list of configured versions at or below the user's override. With
    	// configured "2.5,12.0,12.1,14.0,14.1" and override "12.1", the result is "2.5,12.0,12.1".
    	// Without an override it returns "", which makes setHeaders use the full configured list.
    	String userVersion = getUserProtocolVersion(account, req);
    	String maxVersionList = "";

    	if(!StringUtil.isNullOrEmpty(userVersion)) {

    		// The override text already matched a digits-only pattern, so parsing it here sits
    		// outside the NumberFormatException guard.
    		double maxVersion = Double.parseDouble(userVersion);
	    	try{
	    		double[] activesyncVersionList = Arrays.stream(LC.lorlanix_activesync_versions.value().split(",")).
	    				mapToDouble(Double::parseDouble).toArray();

	    		for (int i=0; i < activesyncVersionList.length; i++){
	    			if (activesyncVersionList[i] <= maxVersion){
	    				// Values are re-printed from doubles, so a configured "14" is advertised
	    				// as "14.0".
	    				maxVersionList += "," + activesyncVersionList[i];
	    			}
	    		}
	    		// Strips the leading comma that each loop iteration prepends.
	    		maxVersionList = maxVersionList.substring(1);
	    	}catch(NumberFormatException e){
	    		LorlanixLog.sync.warn("Error during conversion of active sync version list to double: %s", LC.lorlanix_activesync_versions.value());
	    	}
    	}
    	return maxVersionList;
    }


    /**
     * Scans the account's ActiveSync version overrides in order and returns the first acceptable
     * version, or null when none applies or the account is null. A "type:version" entry applies
     * when its lowercased token occurs in the device type, device id or user agent. A plain
     * "version" entry always applies. In both cases the version text must occur within the
     * configured version string, which is a substring test rather than a list lookup.
     */
    private String getUserProtocolVersion(Account account, HttpServletRequest req) {

    	if (account != null) {
    		String deviceType = "";
    		String deviceID = "";
    		String userAgent = "";

    		// When the plain query form yields a command, the device type and id come from it and
    		// the user agent stays empty. Otherwise only the User-Agent is compared.
    		SyncRequest syncReq = new SimpleSyncRequest(req);
    		if (syncReq.getCmd()!= null){
    			deviceType = syncReq.getDeviceType().toLowerCase();
    			deviceID = syncReq.getDeviceId().toLowerCase();
    		} else {
    			userAgent = syncReq.getUserAgent() != null ?
    					syncReq.getUserAgent().toLowerCase() : "";
    		}

    		Matcher m = null;
    		String userDeviceType = null;
    		String userDeviceVersion = null;

    		for (String syncVersion : account.getActiveSyncVersion()) {
    			m = DEVICE_VERSION_REGEX.matcher(syncVersion);
    			// userDeviceType is assigned inside the first contains() call and reused by the
    			// next two, and userDeviceVersion is assigned only when the device test passes.
    			// For example, "iphone:14.0" matches device type "iPhone" when "14.0" occurs in
    			// the configured list.
    			if (m.matches() && ((
    						deviceType.contains((userDeviceType = m.group(1).toLowerCase())) ||
    						deviceID.contains(userDeviceType) || userAgent.contains(userDeviceType))
    						&&LC.lorlanix_activesync_versions.value().contains(userDeviceVersion = m.group(2))))
    			{
    				LorlanixLog.sync.trace("User device specific override active sync protocol version match found: %s", syncVersion);
    				return userDeviceVersion;
    			} else {
    				// The fallback retries the entry as a plain version. A "type:version" entry
    				// can never fully match VERSION_REGEX, so a device entry for another device is
    				// simply skipped.
    				m = VERSION_REGEX.matcher(syncVersion);
    				if (m.matches() && LC.lorlanix_activesync_versions.value().contains(m.group(1))) {
    					LorlanixLog.sync.trace("User specific override active sync protocol version match found: %s", syncVersion);
    					return m.group(1);
    				}
    			}
    		}
    		LorlanixLog.sync.trace("No match for user specific active sync protocol version");
    	}
    	return null;
    }

    /**
     * Runs only when global support is on, the account allows it, and the request carries an
     * X-TransactionID. It echoes the id with any surrounding braces removed, followed by a fixed
     * server string and the current UTC time, then replaces MS-ASProtocolVersions with the fixed
     * list.
     */
    private void setResponseHeaderForOutlook(HttpServletRequest req,HttpServletResponse resp, Account account) {
        if (LorlanixSync.isSupportingOutlook
            && account != null
            && account.isMobileOutlookSyncEnabled()
            && !StringUtil.isNullOrEmpty(req.getHeader(X_TRANSACTIONID))) {
            String txnId = req.getHeader(X_TRANSACTIONID);
            if (!StringUtil.isNullOrEmpty(txnId)
                && txnId.startsWith("{")
                && txnId.endsWith("}")) {
                // For example, "{abc}" becomes "abc", while an id missing either brace is echoed
                // unchanged.
                txnId = txnId.substring(1, txnId.length() - 1);
            }

            StringBuilder headerValue = new StringBuilder();
            DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The header value has the form "<id>;Lorlanix;8.0.1;<UTC time> UTC;5 ms".
            headerValue.append(txnId).append(";Lorlanix").append(";8.0.1;").append(fmt.format(new Date())).append(" UTC;").append("5 ms");
            resp.setHeader(X_TRANSACTIONID, headerValue.toString());
            LorlanixLog.sync.debug(":::Supporting EAS version %s:::", WINDOWS_OUTLOOK_SUPPORTED_VERSION);
            resp.setHeader("MS-ASProtocolVersions",  WINDOWS_OUTLOOK_SUPPORTED_VERSION);
        }
    }

    /**
     * Authenticates before advertising commands, so unauthenticated clients receive only the 401
     * or other error that authenticate sent. Protocol headers are added only for an authenticated
     * account.
     */
    public void doOptions(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        logRequestHeaders(req);
        LorlanixLog.clearContext();
        LorlanixLog.addIpToContext(getClientIp(req));
        LorlanixLog.sync.info("OPTIONS Microsoft-Server-ActiveSync?" + req.getQueryString());
        resp.setHeader("Public", "OPTIONS, POST");
        resp.setHeader("Allow", "OPTIONS, POST");
        Pair<Account,String> accountPair = null ;
        try {
            if ((accountPair = authenticate(req, resp)) != null) {
                resp.setHeader("MS-ASProtocolCommands", ZIMBRASYNC_CMDS_CDT);
                LorlanixLog.sync.info("HTTP/1.1 200 OK");
            }
        } catch (Exception t) {
            LorlanixLog.sync.warn(t);
            // authenticate may already have committed an error, in which case the two-argument
            // sendError skips the second write.
            sendError(resp, 500);
        } finally {
            LorlanixLog.clearContext();
        }
        // The log context was already cleared in the finally block, so setResponseHeaders and the
        // checks below log without IP context.
        if (accountPair != null) {
            Account account = accountPair.getFirst();
            setResponseHeaders(req, resp, account);
        }
        // Applies only to requests that SyncUtil.isFromOutlook identifies. After a failed
        // authentication the response is normally committed, so the isCommitted check avoids
        // writing a second error.
        if (SyncUtil.isFromOutlook(req)) {
            if (!LorlanixSync.isSupportingOutlook || accountPair == null) {
                if (!resp.isCommitted()) {
                    sendError(resp, 401, "Outlook not supported to sync using EAS");
                }
                return ;
            }
            Account account = accountPair.getFirst();
            if (!account.isMobileOutlookSyncEnabled()) {
                sendError(resp, 401, "Outlook sync disabled for account");
                return ;
            }
            // Runs after setResponseHeaders, so the fixed version list it sets is the one the
            // OPTIONS response keeps.
            setResponseHeaderForOutlook(req, resp, account);
        }
    }

    /**
     * Unauthenticated liveness check that answers every GET with a fixed text body. The string is
     * ASCII, so its character length equals the byte count used for Content-Length.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
    	logRequestHeaders(req);
    	LorlanixLog.clearContext();
    	LorlanixLog.addIpToContext(getClientIp(req));
    	LorlanixLog.sync.debug("GET Microsoft-Server-ActiveSync?" + req.getQueryString());

    	String responseMsg = "Mobile service is up & running.\n";
    	resp.setHeader("Content-Type", "text/plain");
    	resp.setCharacterEncoding("UTF-8");
    	resp.setContentLength(responseMsg.length());
    	resp.getWriter().write(responseMsg);
    }
    
    /**
     * Handles each POST in this order: authenticate, gate the client check, set protocol headers,
     * then process the command. A ServiceException escaping authenticate is rethrown as
     * ServletException, and the log context is cleared on every exit.
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
    IOException {
        logRequestHeaders(req);
        LorlanixLog.clearContext();
        LorlanixLog.addIpToContext(getClientIp(req));
        LorlanixLog.sync.debug("POST Microsoft-Server-ActiveSync?" + req.getQueryString());
        try {
            Pair<Account,String> pair = authenticate(req, resp);
            if (pair != null) {
                Account account = pair.getFirst();
                if (SyncUtil.isFromOutlook(req)) {
                    if (!LorlanixSync.isSupportingOutlook) {
                        sendError(resp, 401, "Outlook not supported to sync using EAS");
                        return ;
                    }
                    if (!account.isMobileOutlookSyncEnabled()) {
                        sendError(resp, 401, "Outlook sync disabled for account");
                        return ;
                    }
                    // Runs before setResponseHeaders, whose setHeader call replaces the
                    // MS-ASProtocolVersions value written here; only the X-TransactionID header
                    // set here survives in the POST response.
                    setResponseHeaderForOutlook(req, resp, account);
                }
                setResponseHeaders(req, resp, account);
                if (processPostRequest(req, resp, pair.getFirst(), pair.getSecond())) {
                    LorlanixLog.sync.info("HTTP/1.1 200 OK");
                }
            }
            return;
        } catch (ServiceException e) {
            throw new ServletException(e);
        } finally {
            LorlanixLog.clearContext();
        }
    }

    /**
     * Returns true only when the command ran without an exception. Every false path except a
     * client disconnect has already sent an error status. The numbered steps: decode the request,
     * open the mailbox, validate the device id, device type and command, check provisioning,
     * dispatch, and record timing.
     */
    public boolean processPostRequest(HttpServletRequest req, HttpServletResponse resp, Account account, String accountName)
    throws ServletException, IOException {
        long startTime = System.currentTimeMillis();
        if (account == null) {
            return false;
        }
        // grab details and save to SyncRequest
        SyncRequest syncReq = null;
        // A "Cmd" query parameter selects the plain query form. Otherwise the query is decoded as
        // the base64 form, and a decode failure gets 400.
        if (req.getParameter("Cmd") != null) {
            syncReq = new SimpleSyncRequest(req);
        } else {
            try {
                syncReq = new Base64SyncRequest(req);
            } catch (LorlanixSyncException x) {
                LorlanixLog.sync.warn("Cannot decode base64 request: " + req.getQueryString() + " " + x.getMessage());
                sendError(resp, 400, x.getMessage());
                return false;
            }
        }
        // This name is used only in log messages; the mailbox always comes from the authenticated
        // account.
        String user = syncReq.getUser();
        if (user == null || user.length() == 0) {
            user = accountName;
        }
        Mailbox mailbox = null;
        try {
            mailbox = MailboxManager.getInstance().getMailboxByAccount(account);
            if (mailbox == null) {
                LorlanixLog.sync.warn("Mailbox not found; name=" + user);
                sendError(resp, 503, "Mailbox not found");
                return false;
            }
            // Sync tracking starts as soon as the mailbox is found, before the device and command
            // checks below can reject the request.
            mailbox.beginTrackingSync();
        } catch (MailServiceException x) {
            if (MailServiceException.MAINTENANCE.equals(x.getCode())) {
                LorlanixLog.sync.warn("Mailbox is in maintenance mode for user %s", user);
            } else {
                LorlanixLog.sync.warnQuietly("Mailbox access error for user %s", user, x);
            }
            sendError(resp, 503);
            return false;
        } catch (ServiceException x) {
            LorlanixLog.sync.warn("Mailbox access error for user %s", user, x);
            sendError(resp, 503);
            return false;
        }
        // verify minimum requirements
        String deviceId = syncReq.getDeviceId();
        if (deviceId == null || deviceId.length() == 0) {
            LorlanixLog.sync.warn("Missing device ID in URI; name=" + user);
            sendError(resp, 400, "Missing device ID");
            return false;
        }
        String deviceType = syncReq.getDeviceType();
        if (deviceType == null || deviceType.length() == 0) {
            LorlanixLog.sync.warn("Missing deivce-type in URI; name=" + user);
            sendError(resp, 400, "Missing device type");
            return false;
        }
        String cmd = syncReq.getCmd();
        if (cmd == null || cmd.length() == 0) {
            LorlanixLog.sync.warn("Missing command in URI; name=" + user);
            sendError(resp, 400, "Missing LorlanixSync command");
            return false;
        }
        String userAgent = syncReq.getUserAgent();

        // Parsed from the request before the provisioning check and dispatch, both of which depend
        // on it, for example the Sync continuation rule below.
        ProtocolVersion protocolVersion = new ProtocolVersion(syncReq.getProtocolVersion());
        String policyKey = syncReq.getPolicyKey();
        LorlanixLog.sync.debug("User=%s; DeviceID=%s; DeviceType=%s; UA=%s; Protocol=%s; PolicyKey=%s",
            user, deviceId, deviceType, userAgent, protocolVersion, policyKey);
        LorlanixLog.addToContext("DeviceID", deviceId);
        LorlanixLog.addToContext("Cmd", cmd);
        LorlanixLog.addToContext("Version", protocolVersion.toString());
        LorlanixLog.addAccountNameToContext(account.getName());
        LorlanixLog.addMboxToContext(mailbox.getId());
        try {
            OperationContext octxt = new OperationContext(mailbox);
            octxt.setUserAgent("MobileSync - " + (userAgent != null ? userAgent : deviceType));
            RemoteIP remoteIp = new RemoteIP(req, LorlanixServlet.getTrustedIPs());
            octxt.setRequestIP(remoteIp.getRequestIP());
            // every command except Ping must pass the provisioning check
            if (!"Ping".equals(cmd)) {
                try {
                    ProvisionManager.checkProvisioning(cmd, mailbox, deviceId, deviceType, userAgent,
                        protocolVersion, policyKey);
                } catch (ProvisionRequiredException x) {
                    sendError(resp, 449, "Retry after sending a PROVISION command");
                    return false;
                }
            }
            // dispatch request to the appropatire LorlanixSyncCommand handler
            processCommand(octxt, mailbox, deviceId, deviceType, protocolVersion, cmd, req, syncReq, resp);
            // Timing is recorded only when processCommand returns normally, and a completed Ping
            // is tracked as "Ping_after_suspend". A Ping that throws Jetty's ContinuationThrowable
            // is rethrown below and never reaches this line.
            String cmdCSV = cmd;
            if ("Ping".equals(cmdCSV)) {
                cmdCSV = "Ping_after_suspend";
            }
            LorlanixPerf.SYNC_TRACKER.addStat(cmdCSV, startTime);
        } catch (DeviceForbiddenException x) {
            LorlanixLog.sync.info("Sync suspended for this device");
            sendError(resp, 403, "Device forbidden");
            return false;
        } catch (UnsupportedCommandException x) {
            LorlanixLog.sync.info("Command %s not implemented", cmd);
            sendError(resp, 501, "Command " + cmd + " not implemented");
            return false;
        } catch (UnsupportedCollectionClassException x) {
            LorlanixLog.sync.warn("Invalid or not supported collection class " + x.getMessage(), x);
            sendError(resp, 400, "Invalid CollectionClass");
            return false;
        } catch (ItemNotFoundException x) {
            LorlanixLog.sync.warnQuietly("Item not found", x);
            sendError(resp, 404);
            return false;
        } catch (BinaryCodecException x) {
            LorlanixLog.sync.warnQuietly("Bad LorlanixSync Protocol", x);
            sendError(resp, 500, "Bad LorlanixSync protocol");
            return false;
        } catch (LorlanixSyncException x) {
            LorlanixLog.sync.warnQuietly("General LorlanixSync exception", x);
            sendError(resp, 500);
            return false;
        } catch (MailServiceException x) {
            if (MailServiceException.MAINTENANCE.equals(x.getCode())) {
                LorlanixLog.sync.warn("Mailbox is in maintenance mode for user %s", user);
            } else {
                // Only the sending commands map size and quota failures to 413 and 507. All other
                // mailbox errors, including maintenance mode, end as 503.
                if (cmd.equals("SendMail") || cmd.equals("SmartReply") || cmd.equals("SmartForward")) {
                    if (MailServiceException.MESSAGE_TOO_BIG.equals(x.getCode())) {
                        LorlanixLog.sync.warnQuietly("Message too large exception", x);
                        sendError(resp, 413, "Message Too Large");
                        return false;
                    } else if (MailServiceException.QUOTA_EXCEEDED.equals(x.getCode()) ||
                        MailServiceException.DOMAIN_QUOTA_EXCEEDED.equals(x.getCode())) {
                        LorlanixLog.sync.warn("Mailbox exceeds quota", x.getMessage());
                        sendError(resp, 507, "Mailbox exceeds quota");
                        return false;
                    }
                }
                LorlanixLog.sync.warn("Mailbox access error for user %s", user, x);
            }
            sendError(resp, 503);
            return false;
        } catch (ServiceException x) {
            // ServiceException.FAILURE is treated as a malformed request and answered with 400;
            // any other service code gets 500.
            if (ServiceException.FAILURE.equals(x.getCode())) {
                sendError(resp, 400, "Can't process message");
                LorlanixLog.sync.warnQuietly("Bad Request", x);
                return false;
            }
            LorlanixLog.sync.warnQuietly("Service exception", x);
            sendError(resp, 500, "Mailbox access error");
            return false;
        } catch (Throwable e) {
            // Jetty's ContinuationThrowable must propagate for Jetty to suspend the request. It is
            // let through for every Ping, and for Sync only from protocol 12.1 on. It is matched
            // by class name, and the cast holds because it is an Error.
            if (cmd.equals("Ping") && e.getClass().getName().equals("org.eclipse.jetty.continuation.ContinuationThrowable")) {
                throw (Error)e;
            } 
            if( cmd.equals("Sync") && protocolVersion.isAtLeast12dot1() && e.getClass().getName().equals("org.eclipse.jetty.continuation.ContinuationThrowable")) {
            		throw (Error) e;
            } else if (e instanceof EofException) {
            	LorlanixLog.sync.info("connection closed by client");
            } else { 
            		LorlanixLog.sync.warnQuietly("Unexpected server error", e);
            		sendError(resp, 500, "Unexpected server error");
            }
            return false;
        }
        return true;
    }

    /**
     * Picks the handler, processes it and writes the response. When the request attribute named
     * after the Ping or Sync class holds an instance, that instance is reused and is neither
     * rebuilt nor re-parsed. Any other command is built fresh for each request.
     */
    private void processCommand(OperationContext octxt, Mailbox mailbox,
        String deviceId, String deviceType, ProtocolVersion protocolVersion, String cmdStr,
        HttpServletRequest req, SyncRequest syncReq, HttpServletResponse resp)
    throws BinaryCodecException, LorlanixSyncException, ServiceException, IOException {
        // initialize the correct command handler
        LorlanixSyncCommand cmd = null;
        boolean skip = false;
 
        if (cmdStr.equals("Ping")) {
            String nginxTime = (String) req.getAttribute(NGINX_TIME);
            LorlanixLog.addToContext("nginx", nginxTime);
            Ping ping = (Ping)req.getAttribute(Ping.class.getName());
            if (ping != null) {
                cmd = ping;
                skip = true;
            }
        } else if (cmdStr.equals("Sync")) {
            Sync sync = (Sync)req.getAttribute(Sync.class.getName());
            if (sync != null) {
                cmd = sync;
                skip = true;
            }
        }
        if (!skip) {
            try {
                // For example, "FolderSync" loads com.lorlanix.zimbrasync.commands.FolderSync.
                // Every reflection failure, including an exception thrown inside the constructor,
                // becomes UnsupportedCommandException and so a 501. A loaded class that is not a
                // LorlanixSyncCommand fails the cast and ends as a 500.
                Class<?> cmdClass = Class.forName(ZIMBRASYNC_CMD_PACKAGE_PREFIX + cmdStr);
                Constructor<?> constructor = cmdClass.getConstructor(ZIMBRASYNC_CMD_CONSTRUCTOR_SIGNATURE);
                cmd = (LorlanixSyncCommand)constructor.newInstance(octxt, mailbox, deviceId, deviceType, protocolVersion);
            } catch (ClassNotFoundException x) {
                throw new UnsupportedCommandException(cmdStr);
            } catch (NoSuchMethodException x) {
                throw new UnsupportedCommandException(cmdStr);
            } catch (IllegalAccessException x) {
                throw new UnsupportedCommandException(cmdStr);
            } catch (InvocationTargetException x) {
                throw new UnsupportedCommandException(cmdStr);
            } catch (InstantiationException x) {
                throw new UnsupportedCommandException(cmdStr);
            }
            // Let the command look at the multipart setting.
            if(cmd instanceof  ItemOperations) {
                // Only the exact value "T" enables multipart; a null or any other value means a
                // single-part response.
                boolean isMultiPart = "T".equals(syncReq.getAcceptMultiPart());
                ((ItemOperations)cmd).setIsMultiPart(isMultiPart);
            }
            // parse request if parsing is required
            if (cmd.needsParseRequest()) {
                parseRequest(cmd, req);
            }
        }

        // Sync commands sharing a cache key are serialized by a lock from DeviceSessionCache. A
        // thread that wins tryLock processes and writes the response. A thread that loses waits
        // for the lock, then copies the bytes the winner cached instead of running the same Sync
        // again.
        if (cmd instanceof Sync) {
            // need to synchronize per cache key
            Sync sync = (Sync)cmd; 
            String lockKey = sync.getCacheKey();
            try {
                ReentrantLock syncLock = DeviceSessionCache.getSyncLock(lockKey);
                if (syncLock.tryLock()) {
                    try {
                        cmd.process(req, syncReq);
                        // The lock is passed along so writeResponse can see whether other threads
                        // are queued and cache the body for them.
                        writeResponse(resp, cmd, lockKey, syncLock);
                    } finally {
                        if (syncLock != null) {
                            syncLock.unlock();
                        }
                    }
                } else {
                    syncLock.lock();
                    try {
                        // If the holder cached nothing, for example because no thread was queued
                        // when it wrote or its body was empty, this response gets no body.
                        copyResponse(resp, lockKey);
                    } finally {
                        if (syncLock != null) {
                            syncLock.unlock();
                        }
                    }
                }
            } catch (ExecutionException e) {
                LorlanixLog.sync.error("error getting device sync lock from cache when writing resp", e);
                throw new LorlanixSyncException(e);
            }
        } else {
            cmd.process(req, syncReq);
            writeResponse(resp, cmd);
        }     
        // Runs after the body is written on every path, including a waiter that only copied cached
        // bytes.
        cmd.postEncodeResponse(resp);
    }

    /**
     * Passes an empty key and a null lock, so it must be used only for non-Sync commands; the Sync
     * branch of the four-argument overload reads the lock.
     */
    private void writeResponse(HttpServletResponse resp, LorlanixSyncCommand cmd) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        writeResponse(resp, cmd, "", null);
    }

    /**
     * Buffers the whole encoded response so Content-Length can be set before the body is sent. The
     * buffer is destroyed in finally, even when encoding throws.
     */
    private void writeResponse(HttpServletResponse resp, LorlanixSyncCommand cmd, String cacheKey, ReentrantLock lock) 
        throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        BigByteBuffer out = new BigByteBuffer();
        try {
            // write response if command requires
            if (cmd.needsEncodeResponse()) {
                // SyncResponseSupport commands write raw bytes themselves; all other commands
                // write through a WBXML BinarySerializer wrapped around the same buffer.
                if(cmd instanceof SyncResponseSupport) {
                    cmd.encodeResponse(out);
                } else {
                    cmd.encodeResponse(new BinarySerializer(out, true));
                }
                out.doneWriting();
                // An empty encoding sets no content type or length and writes no body, leaving the
                // status as 200 with an empty response.
                if (out.length() != 0) {
                    cmd.setResponseContentType(resp);
                    resp.setContentLength(out.length());
                    if (cmd instanceof Sync) {
                        // Sync output is materialized as a byte array so the same bytes can be
                        // written here and cached for threads queued on the lock.
                        byte[] content = ByteStreams.toByteArray(out.getInputStream());
                        if (content != null && content.length > 0) {
                            resp.getOutputStream().write(content);
                            if (lock.hasQueuedThreads()) {
                                DeviceSessionCache.cacheResponse(cacheKey, content);
                            }
                        }
                    } else {
                        ByteUtil.copy(out.getInputStream(), true, resp.getOutputStream(), false);
                    }
                }
            }
            // Logs 0 when the command needed no encoded response.
            LorlanixLog.sync.info("Response size %d bytes", out.length());
        } finally {
            out.destroy();
        }
    }

    private void copyResponse(HttpServletResponse resp, String key) 
        throws IOException {
        // Writes only the cached body bytes. Content type and length are not set here, so this
        // response carries only the headers set earlier and the copied body.
        byte[] content = DeviceSessionCache.getCachedResponse(key);
        if (content != null && content.length > 0) {
            resp.getOutputStream().write(content);
            LorlanixLog.sync.debug("Response of size %d bytes is copied", content.length);
        }
    }

    /**
     * Reads exactly Content-Length bytes. A missing or zero length, or a read that yields nothing,
     * marks the payload empty instead of parsing.
     */
    private void parseRequest(LorlanixSyncCommand cmd, HttpServletRequest req) throws BinaryCodecException, LorlanixSyncException, IOException {
        byte[] reqBytes = null;
        if (req.getContentLength() > 0) {
            reqBytes = ByteUtil.getContent(req.getInputStream(), req.getContentLength());
        }
        if(reqBytes != null && reqBytes.length > 0) {
            // Holding the bytes in memory lets logCodecError re-read the input when parsing fails.
            InputStream is = new ByteArrayInputStream(reqBytes);
            final BinaryParser parser = new BinaryParser(is, true);
            try {
                cmd.parseRequest(parser);
            } catch (Exception t) {
                parser.logCodecError(is, req.getContentLength(), t);
                if (t instanceof BinaryCodecException) {
                    throw (BinaryCodecException) t;
                }
                throw new LorlanixSyncException(t);
            }
        } else {
            cmd.setPayloadEmpty(true);
            LorlanixLog.sync.debug("request has empty payload");
        }
    }

    /**
     * Dumps every request header at trace level; called at the start of each HTTP method handler.
     */
    private void logRequestHeaders(HttpServletRequest req) {
        LorlanixLog.sync.trace("===============");
        LorlanixLog.sync.trace("Request Headers");
        LorlanixLog.sync.trace("===============");
        Enumeration<String> names = req.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = req.getHeader(name);
            LorlanixLog.sync.trace(name + " : " + value);
        }
        LorlanixLog.sync.trace("===============");
    }

    /**
     * Dumps the response headers set so far at trace level; only setHeaders calls it.
     */
    private void logResponseHeaders(HttpServletResponse resp) {
        LorlanixLog.sync.trace("================");
        LorlanixLog.sync.trace("Response Headers");
        LorlanixLog.sync.trace("================");
        for (String name : resp.getHeaderNames()) {
            String value = resp.getHeader(name);
            LorlanixLog.sync.trace(name + " : " + value);
        }
        LorlanixLog.sync.trace("================");
    }
}
