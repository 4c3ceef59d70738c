// Stand-in for the host server's provisioning: the calls on the directory (which the directory
// stand-in, LdapProv, answers from memory) and the validators that the program registers.
package com.lorlanix.cs.account;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.ldap.LdapProvisioning;
import com.lorlanix.soap.admin.type.CountObjectsType;
import com.lorlanix.soap.type.AccountSelector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Provisioning implements Key {

    public static final String A_lorlanixId = "lorlanixId";
    public static final String A_lorlanixCOSId = "lorlanixCOSId";
    public static final String A_lorlanixNetworkLicense = "lorlanixNetworkLicense";
    public static final String A_lorlanixNetworkActivation = "lorlanixNetworkActivation";
    public static final String A_lorlanixNetworkRealtimeLicense = "lorlanixNetworkRealtimeLicense";
    public static final String A_lorlanixIsSystemResource = "lorlanixIsSystemResource";
    /** Whether calendar times show the account's time zone name. */
    public static final String A_lorlanixPrefUseTimeZoneListInCalendar = "lorlanixPrefUseTimeZoneListInCalendar";
    public static final String A_lorlanixIsExternalVirtualAccount = "lorlanixIsExternalVirtualAccount";
    public static final String A_lorlanixIsDelegatedAdminAccount = "lorlanixIsDelegatedAdminAccount";
    public static final String A_lorlanixCalResType = "lorlanixCalResType";
    public static final String A_lorlanixDomainDefaultCOSId = "lorlanixDomainDefaultCOSId";
    public static final String A_lorlanixDomainName = "lorlanixDomainName";
    public static final String A_lorlanixMailHost = "lorlanixMailHost";
    public static final String A_lorlanixServiceHostname = "lorlanixServiceHostname";
    /** A server's document server host, which its users edit documents with. */
    public static final String A_lorlanixDocumentServerHost = "lorlanixDocumentServerHost";
    public static final String A_userPassword = "userPassword";
    public static final String A_createTimestamp = "createTimestamp";
    public static final String ACCOUNT_STATUS_ACTIVE = "active";
    public static final String ACCOUNT_STATUS_MAINTENANCE = "maintenance";
    /** A domain's names in other applications, each "application:name". */
    public static final String A_lorlanixForeignName = "lorlanixForeignName";
    /** A domain's name-mapping handlers, each "application:class name[:params]". */
    public static final String A_lorlanixForeignNameHandler = "lorlanixForeignNameHandler";
    /** An account's names in other applications, each "application:name". */
    public static final String A_lorlanixForeignPrincipal = "lorlanixForeignPrincipal";
    /** The domain of a login name without one. */
    public static final String A_lorlanixDefaultDomainName = "lorlanixDefaultDomainName";
    /** A domain's device id patterns that may and may not use mobile sync. */
    public static final String A_lorlanixMobileAllowedDevices = "lorlanixMobileAllowedDevices";
    public static final String A_lorlanixMobileBlockedDevices = "lorlanixMobileBlockedDevices";
    public static final String A_cn = "cn";
    public static final String A_displayName = "displayName";
    public static final String A_mail = "mail";
    /** A server's addresses (or CIDR ranges) whose requests are trusted to name their client's IP. */
    public static final String A_lorlanixMailTrustedIP = "lorlanixMailTrustedIP";
    public static final String A_lorlanixPrefMailDefaultCharset = "lorlanixPrefMailDefaultCharset";
    /** The global config's address that server notices go to. */
    public static final String A_lorlanixVersionCheckNotificationEmail = "lorlanixVersionCheckNotificationEmail";

    private static Provisioning singleton;

    protected final List<ProvisioningValidator> validators = new CopyOnWriteArrayList<>();

    public static synchronized Provisioning getInstance() {
        if (singleton == null) {
            singleton = new LdapProvisioning();
        }
        return singleton;
    }

    public void register(ProvisioningValidator validator) {
        validators.add(validator);
    }

    protected void validate(String action, Object... args) throws ServiceException {
        for (ProvisioningValidator validator : validators) {
            validator.validate(this, action, args);
        }
    }

    /** What a provisioning that does not keep entries of its own answers to a directory call. */
    protected UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not supported by " + getClass().getSimpleName());
    }

    public Config getConfig() throws ServiceException {
        throw unsupported();
    }

    public Server getLocalServer() throws ServiceException {
        throw unsupported();
    }

    public Server getServerById(String id) throws ServiceException {
        throw unsupported();
    }

    /** The server of the account's mailbox: this one. */
    public Server getServer(Account account) throws ServiceException {
        return getLocalServer();
    }

    public Account get(AccountBy by, String key) throws ServiceException {
        throw unsupported();
    }

    public Server get(ServerBy by, String key) throws ServiceException {
        Server server = getLocalServer();
        return key != null && (by == ServerBy.id ? key.equals(server.getId()) : key.equals(server.getName())) ? server : null;
    }

    /** Every account lives on this one server. */
    public static boolean onLocalServer(Account account) {
        return true;
    }

    public Account get(AccountSelector selector) throws ServiceException {
        return get(AccountBy.fromString(selector.getBy().name()), selector.getKey());
    }

    public Account getAccountByName(String name) throws ServiceException {
        return get(AccountBy.name, name);
    }

    public Account getAccountById(String id) throws ServiceException {
        return get(AccountBy.id, id);
    }

    public Server getServerByName(String name) throws ServiceException {
        return get(ServerBy.name, name);
    }

    /** The share locator of the id, or null. */
    public ShareLocator getShareLocatorById(String id) throws ServiceException {
        throw unsupported();
    }

    public Cos get(CosBy by, String key) throws ServiceException {
        throw unsupported();
    }

    public Domain get(DomainBy by, String key) throws ServiceException {
        throw unsupported();
    }

    /** The domain with this "application:name" among its foreign names, or null. */
    public Domain getDomainByForeignName(String foreignName) throws ServiceException {
        throw unsupported();
    }

    /**
     * The account of the domain with "application:foreignName" among its foreign principals, else
     * the one that the domain's name-mapping handler for the application maps the name to, or null.
     */
    public Account getAccountByForeignName(String foreignName, String application, Domain domain)
            throws ServiceException {
        throw unsupported();
    }

    public List<Server> getAllServers() throws ServiceException {
        throw unsupported();
    }

    /**
     * Changes the account's password after checking the current one, past the registered
     * ChangePasswordListeners (ldap.ChangePasswordListener), as the server does.
     */
    public void changePassword(Account account, String currentPassword, String newPassword) throws ServiceException {
        throw unsupported();
    }
    public List<Cos> getAllCoses() throws ServiceException {
        throw unsupported();
    }

    public void getAllCoses(NamedEntry.Visitor visitor, String[] returnAttrs) throws ServiceException {
        for (Cos cos : getAllCoses()) {
            visitor.visit(cos);
        }
    }

    public List<Domain> getAllDomains() throws ServiceException {
        throw unsupported();
    }

    public Domain getDomain(Account account) throws ServiceException {
        return get(DomainBy.name, account.getDomainName());
    }

    public Cos getCOS(Account account) throws ServiceException {
        throw unsupported();
    }

    public Domain createDomain(String name, Map<String, Object> attrs) throws ServiceException {
        throw unsupported();
    }

    public Account createAccount(String emailAddress, String password, Map<String, Object> attrs)
            throws ServiceException {
        throw unsupported();
    }

    public void setCOS(Account account, Cos cos) throws ServiceException {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put(A_lorlanixCOSId, cos.getId());
        modifyAttrs(account, attrs);
    }

    public void modifyAttrs(Entry entry, Map<String, ? extends Object> attrs) throws ServiceException {
        modifyAttrs(entry, attrs, false);
    }

    public void modifyAttrs(Entry entry, Map<String, ? extends Object> attrs, boolean checkImmutable)
            throws ServiceException {
        throw unsupported();
    }

    public void modifyLdapAttrs(Entry entry, Map<String, ? extends Object> attrs) throws ServiceException {
        throw unsupported();
    }

    /** Changes the entry's attributes as the holder of the token (which the server checks for its rights). */
    public void modifyAttrs(Entry entry, Map<String, ? extends Object> attrs, boolean checkImmutable, AuthToken authToken)
            throws ServiceException {
        modifyAttrs(entry, attrs, checkImmutable);
    }

    /** The group (distribution list) of the key, or null. */
    public Group getGroup(DistributionListBy by, String key) throws ServiceException {
        throw unsupported();
    }

    /** The group of the key with its own attributes, or null. */
    public Group getDLBasic(DistributionListBy by, String key) throws ServiceException {
        return getGroup(by, key);
    }

    /** The entries that the options select, sorted as they ask. */
    public List<NamedEntry> searchDirectory(SearchDirectoryOptions options) throws ServiceException {
        throw unsupported();
    }

    public long countObjects(CountObjectsType type, Object[] params) throws ServiceException {
        throw unsupported();
    }

    public interface ProvisioningValidator {
        void validate(Provisioning prov, String action, Object... args) throws ServiceException;

        void refresh();
    }

    /** The account of the key, if the token's holder may see it: an admin any, an account only itself. */
    public Account get(AccountBy by, String key, AuthToken authToken) throws ServiceException {
        Account account = get(by, key);
        if (account != null && authToken != null && !authToken.isAdmin() && !account.getId().equals(authToken.getAccountId())) {
            return null;
        }
        return account;
    }

    /** The account of the id, else of the name. */
    public Account getAccount(String key) throws ServiceException {
        Account account = get(AccountBy.id, key);
        return account != null ? account : get(AccountBy.name, key);
    }

    public Domain getDomainById(String id) throws ServiceException {
        return get(DomainBy.id, id);
    }

    public Domain getDomainByName(String name) throws ServiceException {
        return get(DomainBy.name, name);
    }

    public Cos getCosById(String id) throws ServiceException {
        return get(CosBy.id, id);
    }

    public Cos getCosByName(String name) throws ServiceException {
        return get(CosBy.name, name);
    }

    /** The servers that run the mailbox service: this one. */
    public List<Server> getAllMailClientServers() throws ServiceException {
        return new java.util.ArrayList<>(java.util.Collections.singletonList(getLocalServer()));
    }

    /**
     * Checks the account's password for a login by the protocol: the account's password, or, when
     * its login needs a second factor (which such a protocol cannot give), one of its app-specific
     * passwords.
     */
    public void authAccount(Account account, String password, com.lorlanix.cs.account.auth.AuthContext.Protocol proto,
            Map<String, Object> authCtxt) throws ServiceException {
        com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth twoFactorAuth =
                com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth.getFactory().getTwoFactorAuth(account);
        if (!twoFactorAuth.twoFactorAuthRequired()) {
            if (password == null || !password.equals(account.getAttr(A_userPassword))) {
                throw AccountServiceException.AUTH_FAILED(account.getName());
            }
            return;
        }
        com.lorlanix.cs.account.auth.twofactor.AppSpecificPasswords appPasswords =
                com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth.getFactory().getAppSpecificPasswords(account);
        if (appPasswords == null || !appPasswords.isEnabled()) {
            throw AccountServiceException.AUTH_FAILED(account.getName());
        }
        appPasswords.authenticate(password);
    }

    public Domain get(com.lorlanix.soap.admin.type.DomainSelector selector) throws ServiceException {
        return get(DomainBy.fromString(selector.getBy().name()), selector.getKey());
    }
}
