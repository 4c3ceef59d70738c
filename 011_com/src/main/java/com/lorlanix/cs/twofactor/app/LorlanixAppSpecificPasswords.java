/*
 * Manages an account's app-specific passwords: the constructor loads the stored values into a map
 * keyed by app name, dropping expired and duplicate entries. The later generate, list, revoke and
 * authenticate calls all work from that in-memory map. Authentication first requires an active
 * account status and then tests the supplied password against each loaded entry. The nested
 * listener ties this to account password changes: it revokes app passwords when the account asks
 * for it, and it revokes trusted devices in every case.
 */
package com.lorlanix.cs.twofactor.app;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.AppSpecificPassword;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.auth.twofactor.AppSpecificPasswordData;
import com.lorlanix.cs.account.auth.twofactor.AppSpecificPasswords;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.account.ldap.ChangePasswordListener;
import com.lorlanix.cs.twofactor.trusteddevices.LorlanixTrustedDevices;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LorlanixAppSpecificPasswords implements AppSpecificPasswords {

    private Account account;
    /**
     * Login name as the caller supplied it, which can differ from the account name; authenticate
     * passes it into the two-factor failure it throws.
     */
    private String acctNamePassedIn;
    /**
     * Filled once at construction; afterwards, in this class, only generatePassword adds to it, so
     * passwords stored later by other instances are not seen here.
     */
    private Map<String, AppSpecificPassword> appPasswords = new HashMap<String, AppSpecificPassword>();

    public LorlanixAppSpecificPasswords(Account account) throws ServiceException {
        this(account, account.getName());
    }
    
    public LorlanixAppSpecificPasswords(Account account, String namePassedIn) throws ServiceException {
        this.account = account;
        this.acctNamePassedIn = namePassedIn;
        this.appPasswords = loadAppPasswords();
    }
    
    private Map<String, AppSpecificPassword> loadAppPasswords() throws ServiceException {
        return getAndRefreshPasswords(account);
    }


    /**
     * Builds the name-to-password map from the account's stored values. As a side effect it
     * revokes any expired entry and any duplicate it does not keep, so loading also cleans up
     * stored state.
     */
    public static Map<String, AppSpecificPassword> getAndRefreshPasswords(Account account) throws ServiceException {
        Map<String, AppSpecificPassword> passMap = new HashMap<String, AppSpecificPassword>();
        String[] passwords = account.getAppSpecificPassword();

        for (int i = 0; i < passwords.length; i++) {
            AppSpecificPassword entry = new LorlanixAppSpecificPassword(account, passwords[i]);

            if (entry != null) {
                if (entry.isExpired()) {
                    // Expired entries are reported to the change listener, revoked, and never
                    // enter the map.
                    TwoFactorAuth.TwoFactorChangeListener.revokeAppPassword(account, entry.getName());
                    entry.revoke();
                } else {
                    AppSpecificPassword existingEntry = passMap.get(entry.getName());

                    if (existingEntry != null) {
                        // if key for this new entry already exists, use the one with the newer timestamp, or abort the new entry if we're not going to update
                        long existingTimeStamp = (existingEntry.getDateLastUsed() == null) ? 0 : existingEntry.getDateLastUsed();
                        
                        // A duplicate can replace the kept entry only when app passwords have a
                        // nonzero duration or the local config flag is on. For example, with
                        // duration 0, the flag off, an existing last-used time of 1000 and a new
                        // one of 2000, the new entry is revoked and the first one stays.
                        long appPasswordDuration = account.getAppSpecificPasswordDuration();
                        boolean authTimeCheck = LC.lorlanix_two_factor_apppasswd_update_authtime.booleanValue();
                        boolean updateAppPasswordEntry = (appPasswordDuration != 0 || authTimeCheck);
                        
                        long entryTimeStamp = (entry.getDateLastUsed() == null) ? 0 : entry.getDateLastUsed();
                        // A strictly newer timestamp is required, so equal timestamps keep the
                        // first-seen entry; this includes two never-used entries, which both count
                        // as 0.
                        if (existingTimeStamp < entryTimeStamp && updateAppPasswordEntry) {
                            
                            existingEntry.revoke();
                            passMap.put(entry.getName(), entry);
                        } else {
                            entry.revoke();
                        }
                    } else {
                        passMap.put(entry.getName(), entry);
                    }
                }
            }
        }
        return passMap;
    }

    /**
     * True only when two-factor auth is required for the account and the app-password feature is
     * on; generatePassword checks only the feature.
     */
    public boolean isEnabled() throws ServiceException {
        if (TwoFactorAuth.getFactory().getTwoFactorAuth(account).twoFactorAuthRequired()) {
            return account.isFeatureAppSpecificPasswordsEnabled();
        } else {
            return false;
        }
    }

    @Override
    public AppSpecificPassword generatePassword(String name) throws ServiceException {
        if (!account.isFeatureAppSpecificPasswordsEnabled()) {
            throw ServiceException.FAILURE("app-specific passwords are not enabled", null);
        }
        if (appPasswords.containsKey(name)) {
            throw ServiceException.FAILURE("app-specific password already exists for the name " + name, null);
        }
        // The limit is checked against the in-memory map. For example, with a maximum of 3 and
        // three loaded entries, any fourth name fails here.
        if (appPasswords.size() >= account.getMaxAppSpecificPasswords()) {
            throw ServiceException.FAILURE("app-specific password limit reached", null);
        }
        AppSpecificPassword password = LorlanixAppSpecificPassword.generateNew(account, name);
        // The password is stored before it is put in the map, so a failing store leaves the map
        // unchanged.
        password.store();
        appPasswords.put(name, password);
        return password;
    }

    @Override
    public Set<AppSpecificPasswordData> getPasswords() throws ServiceException {
        Set<AppSpecificPasswordData> dataSet = new HashSet<AppSpecificPasswordData>();
        for (AppSpecificPassword appPassword : appPasswords.values()) {
            dataSet.add(appPassword.getPasswordData());
        }
        return dataSet;
    }

    @Override
    public void revoke(String name) throws ServiceException {
        // An unknown name is logged rather than thrown, so callers get no exception for a missing
        // name.
        if (appPasswords.containsKey(name)) {
            appPasswords.get(name).revoke();
            TwoFactorAuth.TwoFactorChangeListener.revokeAppPassword(account, name);
        } else {
            LorlanixLog.account.error("no app-specific password provisioned for the name " + name);
        }
    }

    @Override
    public void revokeAll() throws ServiceException {
        for (String name : appPasswords.keySet()) {
            revoke(name);
        }
    }

    public int getNumAppPasswords() {
        return appPasswords.size();
    }

    public void authenticate(String providedPassword) throws ServiceException {
        String accountStatus = account.getAccountStatus(Provisioning.getInstance());
        // Status is checked before any password comparison, so an account that is not active fails
        // even with a correct app password.
        validateAccountStatus(accountStatus);
        for (AppSpecificPassword appPassword : appPasswords.values()) {
            // The first entry that validates wins, and map iteration order is unspecified. The
            // matching entry's update is recorded before returning.
            if (appPassword.validate(providedPassword)) {
                LorlanixLog.security.info("account %s successfully logged in with app-specific password for app %s", account.getName(), appPassword.getName());
                appPassword.update();
                return;
            }
        }
        //No valid app passwords were found
        LorlanixLog.security.info("invalid app-specific password provided for account %s", account.getName());
        // Reached only when no loaded entry validates, including when the account has no app
        // passwords.
        throw AccountServiceException.AuthFailedServiceException.TWO_FACTOR_AUTH_FAILED(account.getName(), acctNamePassedIn,  "invalid app-specific password");
    }
    
    @Override
    public String getAppNameByPassword(String password) throws ServiceException {
        // Uses the same matching as authenticate, but without the status check or update; returns
        // null when nothing matches.
        for (AppSpecificPassword appPassword : appPasswords.values()) {
            if (appPassword.validate(password)) {
                return appPassword.getName();
            }
         }
        return null;
    }
    
    /**
     * Returns true only for the active status; every other case throws. A null status fails auth,
     * maintenance gives a maintenance-mode error, and any other status fails auth with the status
     * in the message.
     */
    public boolean validateAccountStatus(String accountStatus) throws ServiceException {
        if (accountStatus == null)
            throw AccountServiceException.AuthFailedServiceException.AUTH_FAILED(account.getName(), "missing account status");
        if (accountStatus.equals(Provisioning.ACCOUNT_STATUS_MAINTENANCE))
            throw AccountServiceException.MAINTENANCE_MODE();
        else if (!accountStatus.equals(Provisioning.ACCOUNT_STATUS_ACTIVE))
            throw AccountServiceException.AuthFailedServiceException.AUTH_FAILED(account.getName(), "account(or domain) status is " + accountStatus);

        return true;
    }
    
    /**
     * Change-password listener whose work all happens after the change; preModify does nothing.
     */
    public static class TwoFactorPasswordChange extends ChangePasswordListener {

        public static final String LISTENER_NAME = "twofactorpasswordchange";

        public void preModify(Account acct, String newPassword,  Map context,
                                 Map<String, Object> attrsToModify) throws ServiceException {
        }

        public void postModify(Account acct, String newPassword, Map context)  {
            
            if (acct.isRevokeAppSpecificPasswordsOnPasswordChange()) {
                try {
                    LorlanixLog.account.info("revoking all app-specific passwords due to password change");
                    // A fresh instance reloads the stored passwords, which also prunes expired
                    // ones, before revoking the rest.
                    new LorlanixAppSpecificPasswords(acct).revokeAll();
                } catch (ServiceException e) {
                    LorlanixLog.account.error("could not revoke app-specific passwords on password change", e);
                }
            }
            
            //if a user changes their password the associated trusted devices should be revoked
            try {
                // Separate try blocks let trusted-device revocation run even if app-password
                // revocation failed, and each failure is logged, not propagated.
                LorlanixLog.account.info("revoking all trusted devices due to password change");
                LorlanixTrustedDevices trustedDevices = new LorlanixTrustedDevices(acct);
                trustedDevices.revokeAllTrustedDevices();
            } catch (ServiceException e) {
                LorlanixLog.account.error("could not revoke trusted devices on password change", e);
            }
        }
    }
}
