/*
 * Authenticates EWS requests that carry an HTTP Basic header and keeps a short-lived cache of
 * salted SSHA512 password hashes, so repeat logins can skip a full provisioning check.
 * authenticate decodes the header and splits out the user name, password and domain. It then calls
 * doAuthProvisioning, which resolves the account, checks its status and either matches the
 * password against the cache or calls authAccount and refills the cache. login reaches the same
 * path without a request. The two listener classes drop cache entries when a password or
 * two-factor setting changes, so the next login must authenticate again.
 */
package com.lorlanix.ews.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.account.ZAttrProvisioning;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.auth.AuthContext;
import com.lorlanix.cs.account.auth.PasswordUtil;
import com.lorlanix.cs.account.auth.twofactor.AppSpecificPasswords;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.account.ldap.ChangePasswordListener;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.servlet.LorlanixServlet;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.codec.binary.Base64;

public final class LorlanixAuthentication {
 

    /**
     * Idle lifetime of a cache entry: it is evicted 15 minutes after its last read or write.
     */
    private static final long PASSWORD_TTL_MIN = 15;
    
    /**
     * Divisor that turns the millisecond lockout arithmetic into whole seconds for the log.
     */
    private static final int MILLI_TO_SEC = 1000;
    
    /**
     * Returns a LorlanixAuth marked authorized, with account, IPs and user agent set. Any
     * malformed header, unknown account, inactive account or wrong password ends in an
     * AuthenticationException, not a false flag.
     */
    public static LorlanixAuth authenticate(String authHeader, MessageContext context)
            throws AuthenticationException, ServiceException {

        LorlanixAuth lorlanixAuth = new LorlanixAuth();
        // Five is the length of the scheme name "Basic"; the rest of the header, including the
        // space after it, is treated as the token.
        int endIndexOfBasic = 5;
        HttpServletRequest request = ((HttpServletRequest) context
                .get(MessageContext.SERVLET_REQUEST));
        String authToken = authHeader.substring(endIndexOfBasic);
        if (authToken == null) {
            LorlanixLog.ews
                    .error("The authtoken does not contain encoded username and password.");
            throw new AuthenticationException(
                    "The auth token does not conatin encoded username/password.");
        }
        // The decoded bytes are turned into a String with the platform default charset.
        byte[] buf = Base64.decodeBase64(authToken.getBytes());
        String credentials = new String(buf);

        // Logging username to make it easier to grep through the log
        if (LorlanixLog.ews.isDebugEnabled()) {
            // Only the part before the first colon is logged, so the password never reaches the
            // debug log.
            if (credentials.indexOf(":") != -1) {
                int index = credentials.indexOf(":");
                String user = credentials.substring(0, index);
                LorlanixLog.ews.debug("Credentials contain username: "+user);
            }
        }
        String userName = null;
        char[] password= null;
        String domain = "";

        int bslash = credentials.indexOf('\\');
        int index = credentials.indexOf(":");
        // Credentials without a colon cannot be split into name and password and go to the
        // invalid-header branch below.
        if (index > -1) {
           userName = credentials.substring(0, index);
           password = credentials.substring(index + 1).toCharArray();
           lorlanixAuth.setUserName(userName);

           // Example: "CORP\alice:pw" has a backslash at 4, so domain is "CORP". A backslash at
           // index 0 leaves domain empty and skips the @ check below.
           domain = bslash > 0 ? credentials.substring(0, bslash) : "";

           if (bslash == -1) {
               bslash = userName.indexOf("@");
               domain = bslash > 0 ? userName.substring(bslash + 1) : "";
           } 

           if (userName == null | userName.equals("")) {
               throw new AuthenticationException("Invalid username: "
                       + userName);
           }
           if ((password == null) || (password.length == 0)) {
               throw new AuthenticationException("Invalid password: "
                       + password);
           } else {

               // The IPs and user agent are set before provisioning because doAuthProvisioning
               // copies them into the auth context passed to authAccount.
               lorlanixAuth.setClientIp(AuthUtil.getClientIp(request));
               lorlanixAuth.setRemoteIp(AuthUtil.getOrigIp(request));
               lorlanixAuth.setUserAgent(AuthUtil.getUserAgent(context));
               Pair<Account,String> userAccount = doAuthProvisioning(
                       lorlanixAuth, password, domain);
               if (userAccount ==null) {
                   LorlanixLog.ews.warn("User: "+userName +" could not be authenticated.");
                   lorlanixAuth.setAuthorized(false);
                   lorlanixAuth.setUserName(userName);
               } else {
                 LorlanixLog.ews.info("User: "+userName + " has been successfully authorized.");
                 lorlanixAuth.setAuthorized(true);
                 lorlanixAuth.setUserName(userName);
                 lorlanixAuth.setAccount(userAccount.getFirst());

                 // A mailbox is loaded only for accounts homed on this server; for others the
                 // mailbox on LorlanixAuth stays unset.
                 if (Provisioning.onLocalServer(userAccount.getFirst())) {
                   lorlanixAuth.setMailbox(MailboxManager.getInstance().getMailboxByAccount(lorlanixAuth.getAccount()));
                 }
                 
                  //set EWS audit logging variables
                  LorlanixServlet.addRemoteIpToLoggingContext(request);
                  // These logging context values are added only after a successful login, so later
                  // log lines for this request carry the account and device.
                  LorlanixLog.addAccountNameToContext(userAccount.getFirst().getName());
                  LorlanixLog.addUserAgentToContext(lorlanixAuth.getUserAgent());
              }
              
          }
        } else {
            
            LorlanixLog.ews
                    .warn("The authentication header is invalid:  " + authHeader);
            
            throw new AuthenticationException("Invalid authentication header: "
                    + authHeader);
        }
        return lorlanixAuth;
    }

    /**
     * Resolves the user to a user@domain name, loads the account, refuses inactive accounts and
     * checks the password against the cache or provisioning. It returns the account and the
     * resolved name, or throws.
     */
    private static Pair<Account,String> doAuthProvisioning(LorlanixAuth lorlanixAuth,
            char[] password, String domain) throws ServiceException,
            AuthenticationException {

        Account userAccount = null;
        if (LorlanixLog.ews.isDebugEnabled()) {
          LorlanixLog.ews.debug("Authenticating for  "+lorlanixAuth);
          LorlanixLog.ews.debug("Domain  "+domain);
        }
        
        // bring the user name into user@domain form
        String user = lorlanixAuth.getUserName();
        int index = user.indexOf("@");
		if (index > 0) {
			// extracts the domain after the '@' symbol
			domain = user.substring(index + 1);
		} else {
			// domain before and username after the '\' symbol
			index = user.indexOf('\\');
			domain = index > 0 ? user.substring(0, index) : "";
			// When there is no backslash, index is -1 and substring(0) leaves the name unchanged.
			user = user.substring(index + 1);
		}
        // Example: user "alice" with domain "CORP" becomes "alice@CORP"; a domain that already
        // starts with @ is appended without adding another.
        if (domain.length() > 0 && user.indexOf('@') == -1) {
			if (domain.charAt(0) != '@') {
				user += '@';
			}
			user += domain;
		}
        
        Provisioning prov = Provisioning.getInstance();
        // A bare name with no domain falls back to the global default domain: "alice" becomes
        // "alice@" plus that domain.
        if (domain == null || domain.equals("")) {
            domain = prov.getConfig().getAttr(
                    ZAttrProvisioning.A_lorlanixDefaultDomainName, null);
            if (domain == null) {
                LorlanixLog.ews.warn("Account access error name="
                        + lorlanixAuth.getUserName());
            }
            user += ("@" + domain);
        }

        // Do provisioning
        userAccount = prov.get(Key.AccountBy.name, user);
        if (userAccount == null) {
            LorlanixLog.ews.warn("User : " + user
                    + " could not be authenticated");
            throw new AuthenticationException("Invalid username password");
        }

        ZAttrProvisioning.AccountStatus accountStatus = userAccount.getAccountStatus();
        // Lockout is refused only while time remains. Example: a duration of 3600000 with the lock
        // set 1000000 ms ago gives (3600000-1000000)/1000 = 2600 seconds, so the login is refused.
        // Set 4000000 ms ago, it gives -400 and the login continues.
        if (accountStatus != ZAttrProvisioning.AccountStatus.active) {
            // every status other than active is refused, except a lockout whose duration has passed
			LorlanixLog.ews.warn(user + " account is not active");
			if (accountStatus == ZAttrProvisioning.AccountStatus.lockout) {
				// checking duration
				long lockDuration = userAccount
						.getPasswordLockoutDuration();
				long lockedTimestamp = System.currentTimeMillis();
				// With no locked time recorded, the current time is used, so the whole lockout
				// duration counts as remaining.
				if (userAccount.getPasswordLockoutLockedTime() != null) {
					lockedTimestamp = userAccount
							.getPasswordLockoutLockedTime().getTime();
				}

				// convert timestamp in milliseconds to seconds
				long remainingLockDuration = (lockDuration
						- (System.currentTimeMillis() - lockedTimestamp))
						/ MILLI_TO_SEC;

				if (remainingLockDuration > 0) {
					LorlanixLog.ews
							.info("User "
									+ user
									+ " is lockout, client should retry after %d seconds: "
									+ remainingLockDuration);
					throw new AuthenticationException("Account is in lockout mode, retry later");
				}

				// log time since waiting
				LorlanixLog.ews
						.info("account status is lockout while remainining  lockout time has reached "
								+ Math.abs(remainingLockDuration)
								+ "seconds ago");
			} else {
				throw new AuthenticationException("User account is not active");
			}
		}

        // The cache is keyed by the account's canonical name, not the name the client typed, so
        // "CORP\alice" and "alice@corp" share an entry.
        TimedPassword cachedPasswd = getCachedPassword(userAccount.getName());
        // A full authAccount runs when there is no entry, the hash differs or an app-specific
        // entry has outlived its duration. Otherwise the account status checks above are the only
        // checks for this request.
        if (cachedPasswd == null || passwordMismatch(cachedPasswd, password) || cachedPasswd.isExpired()) {
        	// must auth with Lorlanix as the password was changed, purged from the cached or not cached
        	String appName = null;
        	long passwordDuration = 0;
        	try {
	            // auth context with the client IPs, the account name and the user agent
	        	Map<String, Object> authCtxt = new HashMap<String, Object>();
	        	authCtxt.put(AuthContext.AC_ORIGINATING_CLIENT_IP, lorlanixAuth.getRemoteIp());
	        	authCtxt.put(AuthContext.AC_REMOTE_IP, lorlanixAuth.getClientIp());
	        	authCtxt.put(AuthContext.AC_ACCOUNT_NAME_PASSEDIN, user);
	        	authCtxt.put(AuthContext.AC_USER_AGENT, lorlanixAuth.getUserAgent());
			// Any ServiceException from authAccount or from the two-factor lookups is reported as
			// a password mismatch.
			prov.authAccount(userAccount, new String(password), AuthContext.Protocol.zsync, authCtxt);

			// When the password is an app-specific one, its app name and duration are kept, so the
			// cache entry can later be purged on revocation or expire with the password.
			if (userAccount.isTwoFactorAuthEnabled() && userAccount.isFeatureAppSpecificPasswordsEnabled()) {
				AppSpecificPasswords appPasswords = TwoFactorAuth
						.getFactory().getAppSpecificPasswords(userAccount);
				if (appPasswords != null) {
					appName = appPasswords.getAppNameByPassword(new String(
							password));
					passwordDuration = userAccount
							.getAppSpecificPasswordDuration();
				}
			}
		} catch (ServiceException x) {
			LorlanixLog.ews.info("User password mismatch; name="
					+ user);
			throw new AuthenticationException(
					"User password mismatch; name=" + user);
		}
		byte[] salt;
        try {
        	// Each refill of the cache uses a fresh 16-byte salt, so the stored hash differs even
        	// for the same password.
        	salt = getSalt();	
        } catch (NoSuchAlgorithmException e) {
        	LorlanixLog.ews.error("Error generating the salt. "+e.getMessage());
			throw new AuthenticationException("Error generating the salt.", e);
        }
        	
        String encryptedPasswd = PasswordUtil.SSHA512.generateSSHA512(
                new String(password), salt);
        // A null appName means a normal password, stored without a duration so that isExpired
        // never fires for it.
        if (appName == null) {
        	cachePassword(userAccount.getName(), encryptedPasswd, salt);
        } else {
        	cachePassword(userAccount.getName(), encryptedPasswd, salt, appName, passwordDuration);
        }
      }
      return new Pair<Account,String>(userAccount, user);
    }

    /**
     * Hashes the received password with the stored salt and compares it to the stored hash as a
     * string. True means they differ.
     */
    private static boolean passwordMismatch(TimedPassword cachedPasswd, char[] password) {

		boolean passwdMismatch = true;
		byte[] salt = cachedPasswd.getSalt();
		String encdPasswdStored = cachedPasswd.getPassword();
		String encdPasswdRecd = PasswordUtil.SSHA512.generateSSHA512(
				new String(password), salt);

		passwdMismatch = !encdPasswdStored.equals(encdPasswdRecd);
		LorlanixLog.ews
				.debug("Stored and received encoded passwords match: %s ", !passwdMismatch);

		return passwdMismatch;
	}

	/**
	 * SHA1PRNG is requested by name; a JVM without it makes getSalt throw
	 * NoSuchAlgorithmException.
	 */
	public static byte[] getSalt() throws NoSuchAlgorithmException {
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
	        byte[] salt = new byte[16];
	        sr.nextBytes(salt);
	        return salt;
	}
    
    /**
     * Login by name and password alone, with no IPs or user agent set on the LorlanixAuth. Returns
     * the account and the resolved user@domain name.
     */
    public static Pair<Account,String> login(String username, char[] password) throws ServiceException, AuthenticationException {
        if (LorlanixLog.ews.isDebugEnabled())
          LorlanixLog.ews.debug("Processing login for: %s ", username);
        LorlanixAuth lorlanixAuth = new LorlanixAuth();
        lorlanixAuth.setUserName(username);
        // A null domain is allowed: doAuthProvisioning reassigns the domain from the user name
        // before it uses it.
        Pair<Account,String> userInfo = doAuthProvisioning(lorlanixAuth, password, null);
        
        if (LorlanixLog.ews.isDebugEnabled()) {
          LorlanixLog.ews.debug("User: "+username+ " has successfully logged in with "+ " account "+userInfo.getFirst());
        }
        LorlanixLog.ews.info("User: %s has successfully logged in.", username);
        return userInfo;
    }

	/**
	 * One cache entry: the SSHA512 hash, the salt it was made with, its creation time and, for
	 * app-specific passwords, the app name and duration.
	 */
	private static class TimedPassword {
		private String password;
		private long timeStamp;
		private byte[] salt;
		private String appName;
		private long duration;

		TimedPassword(String password, byte[] salt) {
			this(password, salt, null, 0);
		}

		public TimedPassword(String password, byte[] salt, String appName,
				long duration) {
			this.password = password;
			// The timestamp is the entry's creation time, used only by isExpired; the Guava access
			// expiry is tracked separately.
			this.timeStamp = System.currentTimeMillis();
			this.salt = salt;
			this.appName = appName;
			this.duration = duration;
		}

		public String getPassword() {
			return password;

		}

		public byte[] getSalt() {
			return salt;
		}

		public String getAppName() {
			return appName;
		}

		/**
		 * Duration 0 never expires. Otherwise, created at T with duration 60000, the entry counts
		 * as expired once the clock passes T+60000 ms, even if the cache still holds it.
		 */
		public boolean isExpired() {
			return duration > 0
					&& duration + timeStamp < System.currentTimeMillis();
		}
	}
    
    /**
     * Holds at most 7000 entries, evicting by size or after PASSWORD_TTL_MIN minutes without
     * access.
     */
    private static class PassCache {
    	private final static long DEFAULT_SIZE_OF_PASSWD_CACHE = 7000;

    	private static Cache<String,TimedPassword> cache =
    			CacheBuilder.newBuilder().maximumSize(DEFAULT_SIZE_OF_PASSWD_CACHE)
    	       .expireAfterAccess(PASSWORD_TTL_MIN, TimeUnit.MINUTES).build();
    	
    	public static TimedPassword getCachedPassword(String user) {
			TimedPassword pass = null;
			// Every lookup, put and invalidate lowercases the name, so callers may pass any case.
			pass = cache.getIfPresent(user.toLowerCase());
            LorlanixLog.ews.debug("Password %s for user %s in cache", pass != null ? "found" : "not found", user);
            return pass;
    	}

		public static void cachePassword(String user, String password, byte[] salt) {
			
			cache.put(user.toLowerCase(), new TimedPassword(password, salt));
		}
    	
    	public static void cachePassword(String user, String password,
				byte[] salt, String appName, long duration) {
			cache.put(user.toLowerCase(), new TimedPassword(password, salt,
					appName, duration));
		}

        public static void deleteCachedPassword(String user) {
            cache.invalidate(user.toLowerCase());
        }

        /**
         * Only an entry made from the revoked app's password is removed; an entry for a normal
         * password or for another app stays.
         */
        public static void deleteCachedPassword(String user, String appName) {
        	TimedPassword entry = cache.getIfPresent(user.toLowerCase());
            if ((entry != null) && (entry.getAppName() != null) && (entry.getAppName().equals(appName))) {
                cache.invalidate(user.toLowerCase());
            }
        }
    }
    
    /**
     * Thin static wrappers so the listeners and other code reach the cache without touching
     * PassCache.
     */
    public static TimedPassword getCachedPassword(String user) {
    	return PassCache.getCachedPassword(user);
    }
    
    public static void cachePassword(String user, String password, byte[] salt) {
        PassCache.cachePassword(user, password, salt);
    }
    
    private static void cachePassword(String user, String password,
			byte[] salt, String appName, long duration) {
		PassCache.cachePassword(user, password, salt, appName, duration);
	}

    public static void deleteCachedPassword(String user) {
        PassCache.deleteCachedPassword(user);
    }
    
    public static void deleteCachedPassword(String user, String appName) {
        PassCache.deleteCachedPassword(user, appName);
    }

    /**
     * Listens for password change events
     */
    public static class EwsPasswordChangeListener extends ChangePasswordListener {
        /**
         * Name under which this listener is registered.
         */
        public static final String LISTENER_NAME = "ewspasswordchange";

        /**
         * Nothing is done before the change; the cache is cleared only in postModify, after the
         * new password is set.
         */
        @Override
        public void preModify(Account acct, String newPassword, Map context,
                Map<String, Object> attrsToModify) throws ServiceException {
        }

        @Override
        public void postModify(Account acct, String newPassword, Map context) {
            // The entry under the account's name is dropped, so the next login goes
            // through authAccount with the new password.
            deleteCachedPassword(acct.getName());
        }
    }
    
    /**
     * Listens for application-specific password events and purges associated entries from
     * the password cache of the given account
     */
    public static class EwsTwoFactorChangeListener extends TwoFactorAuth.TwoFactorChangeListener {
        /**
         * Name under which this listener is registered.
         */
        public static final String LISTENER_NAME = "ewstwofactorauth";
        
        /**
         * Turning two-factor on or off drops the whole entry, whichever app it came from, so the
         * next login rechecks the password under the new rules.
         */
        public void twoFactorAuthEnabled(Account acct) {
            purgeCacheEntry(acct.getName(), null);
        }
        
        public void twoFactorAuthDisabled(Account acct) {
            purgeCacheEntry(acct.getName(), null);
        }
        
        /**
         * Revoking one app's password drops the entry only if it was cached from that app.
         */
        public void appSpecificPasswordRevoked(Account acct, String appName) {
            purgeCacheEntry(acct.getName(), appName);
        }

        private void purgeCacheEntry(String user, String appName) {
            if (appName == null) {
                LorlanixLog.ews.debug("Purging cached password entry for %s", user);
                deleteCachedPassword(user);
            } else {
                LorlanixLog.ews.debug("Purging cached password entry for %s (app name=%s)", user, appName);
                deleteCachedPassword(user, appName);
            }
        }        
    }

    
}
