// Stand-in for the host server's LDAP provisioning: the directory of accounts, domains, classes of
// service, the local server and the global config, kept in memory as attribute maps, changed past
// the registered validators as the server does, searched by LDAP filters (evaluated by the
// UnboundID LDAP SDK against each entry's attributes) and counted.
package com.lorlanix.cs.account.ldap;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.AttributeClass;
import com.lorlanix.cs.account.CalendarResource;
import com.lorlanix.cs.account.Config;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Entry;
import com.lorlanix.cs.account.Group;
import com.lorlanix.cs.account.SearchDirectoryOptions;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.account.ShareLocator;
import com.lorlanix.cs.account.ldap.entry.LdapCos;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.ldap.IAttributes;
import com.lorlanix.cs.ldap.SearchLdapOptions;
import com.lorlanix.cs.ldap.ZLdapFilter;
import com.lorlanix.soap.admin.type.CountObjectsType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;

/**
 * The constructor seeds a global config stamped with its creation time, one local server with a
 * random id, and a class of service named default. Ids are random UUIDs used as map keys, so
 * lookups by id go straight to the map. Lookups by name scan the values and compare names,
 * lowercasing the key for accounts, domains and groups but not for classes of service. Searches
 * turn each candidate's attributes into an UnboundID entry under the DN that the LdapDIT gives it.
 * For a base, entries(base) keeps the entries whose DN ends with that base, ignoring case.
 */
public abstract class LdapProv extends Provisioning {

    private final LdapDIT dit = new LdapDIT();

    protected final Config config;
    protected final Map<String, Account> accounts = new ConcurrentHashMap<>();
    protected final Map<String, Cos> coses = new ConcurrentHashMap<>();
    protected final Map<String, Domain> domains = new ConcurrentHashMap<>();
    protected final Server localServer;
    protected final Map<String, ShareLocator> shareLocators = new ConcurrentHashMap<>();
    protected final Map<String, Group> groups = new ConcurrentHashMap<>();

    protected LdapProv() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> configAttrs = new HashMap<>();
        configAttrs.put(A_createTimestamp, format.format(new Date()));
        configAttrs.put("lorlanixLicenseDaemonServerHost", LC.license_daemon_server_host.value());
        // The document server calls back on this server's HTTPS port.
        configAttrs.put("lorlanixDocumentEditingCallbackPort", LC.lorlanix_admin_service_port.value());
        config = new Config(configAttrs);
        Map<String, Object> serverAttrs = new HashMap<>();
        serverAttrs.put(A_lorlanixId, UUID.randomUUID().toString());
        serverAttrs.put("lorlanixServiceHostname", LC.lorlanix_zmprov_default_soap_server.value());
        serverAttrs.put("lorlanixAdminPort", LC.lorlanix_admin_service_port.value());
        localServer = new Server("localhost", (String) serverAttrs.get(A_lorlanixId), serverAttrs);
        Map<String, Object> cosAttrs = new HashMap<>();
        String cosId = UUID.randomUUID().toString();
        cosAttrs.put(A_lorlanixId, cosId);
        coses.put(cosId, new LdapCos("default", cosId, cosAttrs));
    }

    public Config getConfig() throws ServiceException {
        return config;
    }

    public Server getLocalServer() throws ServiceException {
        return localServer;
    }

    public ShareLocator getShareLocatorById(String id) throws ServiceException {
        return id == null ? null : shareLocators.get(id);
    }

    /** Keeps a share locator: the share of the id is the owner account's. */
    public void createShareLocator(String id, String ownerAccountId) throws ServiceException {
        shareLocators.put(id, new ShareLocator(ownerAccountId));
    }

    public Server getServerById(String id) throws ServiceException {
        return localServer.getId().equals(id) ? localServer : null;
    }

    public List<Server> getAllServers() throws ServiceException {
        List<Server> servers = new ArrayList<>();
        servers.add(localServer);
        return servers;
    }

    public Account get(AccountBy by, String key) throws ServiceException {
        if (key == null) {
            return null;
        }
        switch (by) {
        case id:
            return accounts.get(key);
        default:
            return find(accounts.values(), key.toLowerCase());
        }
    }

    public Cos get(CosBy by, String key) throws ServiceException {
        if (key == null) {
            return null;
        }
        return by == CosBy.id ? coses.get(key) : find(coses.values(), key);
    }

    public Domain get(DomainBy by, String key) throws ServiceException {
        if (key == null) {
            return null;
        }
        return by == DomainBy.id ? domains.get(key) : find(domains.values(), key.toLowerCase());
    }

    /** Foreign names match as the directory matches them, ignoring case. */
    public Domain getDomainByForeignName(String foreignName) throws ServiceException {
        for (Domain domain : domains.values()) {
            for (String value : domain.getMultiAttr(A_lorlanixForeignName)) {
                if (value.equalsIgnoreCase(foreignName)) {
                    return domain;
                }
            }
        }
        return null;
    }

    public Account getAccountByForeignName(String foreignName, String application, Domain domain)
            throws ServiceException {
        String principal = application + ":" + foreignName;
        for (Account account : accounts.values()) {
            if (domain != null && !account.getDomainName().equals(domain.getName())) {
                continue;
            }
            for (String value : account.getMultiAttr(A_lorlanixForeignPrincipal)) {
                if (value.equalsIgnoreCase(principal)) {
                    return account;
                }
            }
        }
        String name = domain == null ? null : DomainNameMappingHandler.mapForeignName(domain, application, foreignName);
        return name == null ? null : get(AccountBy.name, name);
    }

    private static <E extends NamedEntry> E find(Collection<E> entries, String name) {
        for (E entry : entries) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    public List<Cos> getAllCoses() throws ServiceException {
        return new ArrayList<>(coses.values());
    }

    public List<Domain> getAllDomains() throws ServiceException {
        return new ArrayList<>(domains.values());
    }

    public List<Account> getAllAccounts() {
        return new ArrayList<>(accounts.values());
    }

    /** The account's class of service: its own, else its domain's default, else "default". */
    public Cos getCOS(Account account) throws ServiceException {
        Cos cos = get(CosBy.id, account.getOwnAttr(A_lorlanixCOSId));
        if (cos == null) {
            Domain domain = getDomain(account);
            cos = domain == null ? null : get(CosBy.id, domain.getAttr(A_lorlanixDomainDefaultCOSId));
        }
        return cos != null ? cos : get(CosBy.name, "default");
    }

    public Domain createDomain(String name, Map<String, Object> attrs) throws ServiceException {
        name = name.toLowerCase();
        if (get(DomainBy.name, name) != null) {
            throw AccountServiceException.DOMAIN_EXISTS(name);
        }
        Map<String, Object> all = new HashMap<>(attrs);
        String id = UUID.randomUUID().toString();
        all.put(A_lorlanixId, id);
        all.put(A_lorlanixDomainName, name);
        Domain domain = new Domain(name, id, all);
        domains.put(id, domain);
        // The first domain becomes the default one, as at install time.
        if (config.getAttr(A_lorlanixDefaultDomainName, null) == null) {
            config.modify(java.util.Collections.singletonMap(A_lorlanixDefaultDomainName, name));
        }
        return domain;
    }

    /** Creates a group (distribution list) in an existing domain; its members are its lorlanixMailForwardingAddress values. */
    public Group createGroup(String emailAddress, Map<String, Object> attrs) throws ServiceException {
        String name = emailAddress.toLowerCase();
        int at = name.indexOf('@');
        if (at <= 0 || get(DomainBy.name, name.substring(at + 1)) == null) {
            throw AccountServiceException.NO_SUCH_DOMAIN(at <= 0 ? name : name.substring(at + 1));
        }
        if (get(AccountBy.name, name) != null || getGroup(DistributionListBy.name, name) != null) {
            throw AccountServiceException.ACCOUNT_EXISTS(name);
        }
        Map<String, Object> all = new HashMap<>(attrs == null ? new HashMap<>() : attrs);
        String id = UUID.randomUUID().toString();
        all.put(A_lorlanixId, id);
        all.put("mail", name);
        all.put("objectClass", "lorlanixDistributionList");
        Group group = new Group(name, id, all);
        groups.put(id, group);
        return group;
    }

    public Group getGroup(DistributionListBy by, String key) throws ServiceException {
        if (key == null) {
            return null;
        }
        return by == DistributionListBy.id ? groups.get(key) : find(groups.values(), key.toLowerCase());
    }

    /**
     * The accounts, calendar resources and groups of the options' kinds (in its domain, when it
     * names one) that its LDAP filter matches, sorted by its attribute (the name when none).
     */
    public List<NamedEntry> searchDirectory(SearchDirectoryOptions options) throws ServiceException {
        List<NamedEntry> candidates = new ArrayList<>();
        for (Account account : accounts.values()) {
            boolean resource = account.isCalendarResource();
            if (options.getTypes().contains(resource ? SearchDirectoryOptions.ObjectType.resources
                    : SearchDirectoryOptions.ObjectType.accounts)) {
                candidates.add(account);
            }
        }
        if (options.getTypes().contains(SearchDirectoryOptions.ObjectType.distributionlists)) {
            candidates.addAll(groups.values());
        }
        Filter parsed = options.getFilterString() == null ? null : parse(options.getFilterString());
        List<NamedEntry> result = new ArrayList<>();
        for (NamedEntry entry : candidates) {
            if (options.getDomain() != null
                    && !entry.getName().endsWith("@" + options.getDomain().getName())) {
                continue;
            }
            if (parsed == null || matches(parsed, dit.dn(entry), entry.getAttrs())) {
                result.add(entry);
            }
        }
        if (options.getSortOpt() != SearchDirectoryOptions.SortOpt.NO_SORT) {
            String sortAttr = options.getSortAttr();
            java.util.Comparator<NamedEntry> order = java.util.Comparator.comparing(
                    e -> sortAttr == null ? e.getName() : e.getAttr(sortAttr, ""), String.CASE_INSENSITIVE_ORDER);
            result.sort(options.getSortOpt() == SearchDirectoryOptions.SortOpt.SORT_DESCENDING ? order.reversed() : order);
        }
        return result;
    }

    private static String generalizedTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public Cos createCos(String name, Map<String, Object> attrs) throws ServiceException {
        if (get(CosBy.name, name) != null) {
            throw AccountServiceException.COS_EXISTS(name);
        }
        Map<String, Object> all = new HashMap<>(attrs);
        String id = UUID.randomUUID().toString();
        all.put(A_lorlanixId, id);
        Cos cos = new LdapCos(name, id, all);
        coses.put(id, cos);
        return cos;
    }

    /** Creates the account in an existing domain, after the validators allowed it. */
    public Account createAccount(String emailAddress, String password, Map<String, Object> attrs)
            throws ServiceException {
        String name = emailAddress.toLowerCase();
        int at = name.indexOf('@');
        if (at <= 0 || at == name.length() - 1) {
            throw ServiceException.INVALID_REQUEST("invalid email address: " + emailAddress, null);
        }
        if (get(DomainBy.name, name.substring(at + 1)) == null) {
            throw AccountServiceException.NO_SUCH_DOMAIN(name.substring(at + 1));
        }
        if (get(AccountBy.name, name) != null) {
            throw AccountServiceException.ACCOUNT_EXISTS(name);
        }
        Map<String, Object> all = new HashMap<>(attrs == null ? new HashMap<>() : attrs);
        String[] objectClasses = all.get(A_lorlanixCalResType) != null
                ? new String[] { "lorlanixAccount", AttributeClass.OC_lorlanixCalendarResource }
                : new String[] { "lorlanixAccount" };
        validate("createAccount", name, objectClasses, all);
        // An id given with the attributes (an account brought back from a backup) is kept.
        String id = all.get(A_lorlanixId) instanceof String ? (String) all.get(A_lorlanixId) : UUID.randomUUID().toString();
        if (accounts.containsKey(id)) {
            throw AccountServiceException.ACCOUNT_EXISTS(name);
        }
        all.put(A_lorlanixId, id);
        all.put("mail", name);
        all.putIfAbsent("lorlanixMailDeliveryAddress", name);
        all.put("objectClass", objectClasses);
        if (password != null) {
            all.put(A_userPassword, password);
            all.put("lorlanixPasswordModifiedTime", generalizedTime(new Date()));
        }
        Account account = all.get(A_lorlanixCalResType) != null
                ? new CalendarResource(name, id, all) : new Account(name, id, all);
        accounts.put(id, account);
        validate("createAccountSucceeded", name, account);
        return account;
    }

    /** Checks the current password, then writes the new one with what the ChangePasswordListeners add to it. */
    public void changePassword(Account account, String currentPassword, String newPassword) throws ServiceException {
        if (currentPassword == null || !currentPassword.equals(account.getAttr(A_userPassword))) {
            throw AccountServiceException.AUTH_FAILED(account.getName());
        }
        Map<String, Object> context = new HashMap<>();
        Map<String, Object> attrs = new HashMap<>();
        List<ChangePasswordListener> listeners = ChangePasswordListener.getInternalListeners();
        for (ChangePasswordListener listener : listeners) {
            listener.preModify(account, newPassword, context, attrs);
        }
        attrs.put(A_userPassword, newPassword);
        attrs.put("lorlanixPasswordModifiedTime", generalizedTime(new Date()));
        account.modify(attrs);
        for (ChangePasswordListener listener : listeners) {
            listener.postModify(account, newPassword, context);
        }
    }
    public void deleteAccount(String id) throws ServiceException {
        Account account = accounts.get(id);
        if (account == null) {
            throw AccountServiceException.NO_SUCH_ACCOUNT(id);
        }
        validate("deleteAccount", account.getName(), account);
        accounts.remove(id);
        validate("deleteAccountSucceeded", account.getAttrs(), account);
    }

    /** Changes the entry's attributes; an account or class of service goes past the validators. */
    public void modifyAttrs(Entry entry, Map<String, ? extends Object> attrs, boolean checkImmutable)
            throws ServiceException {
        boolean validated = entry instanceof Account || entry instanceof LdapCos;
        Map<String, Object> changes = new HashMap<>(attrs);
        if (validated) {
            validate("modifyAccountCheckDomainCosAndFeature", ((NamedEntry) entry).getName(), changes, entry);
        }
        entry.modify(changes);
        if (validated) {
            validate("modifyAccountCosAndFeaturesSucceeded", ((NamedEntry) entry).getName(), changes, entry);
        }
    }

    /** Changes the entry's attributes as the directory stores them, past no validator. */
    public void modifyLdapAttrs(Entry entry, Map<String, ? extends Object> attrs) throws ServiceException {
        entry.modify(attrs);
    }

    /**
     * Counts the internal user accounts (neither system resources, external virtual accounts nor
     * calendar resources) that the kind selects with its parameters: {cosId, attr} or
     * {List of cosIds, attr} for the accounts of those classes of service with attr TRUE,
     * {attr, value} for the accounts whose attr has that value.
     */
    public long countObjects(CountObjectsType type, Object[] params) throws ServiceException {
        long count = 0;
        for (Account account : getAllAccounts()) {
            if (account.isIsSystemResource() || account.isIsExternalVirtualAccount() || account.isCalendarResource()) {
                continue;
            }
            boolean counted;
            switch (type) {
            case internalUserAccountsByCosWithLdapFeature:
                counted = params[0].equals(getCOS(account).getId()) && "TRUE".equalsIgnoreCase(account.getAttr((String) params[1]));
                break;
            case internalUserAccountsByCosesWithLdapFeature:
                counted = ((List<?>) params[0]).contains(getCOS(account).getId())
                        && "TRUE".equalsIgnoreCase(account.getAttr((String) params[1]));
                break;
            case internalUserAccountsWithLdapFeatureCheck:
                counted = String.valueOf(params[1]).equalsIgnoreCase(account.getAttr((String) params[0]));
                break;
            case internalArchivingAccount:
                counted = account.getAttr("lorlanixArchiveAccount") != null;
                break;
            default:
                counted = true;
            }
            if (counted) {
                count++;
            }
        }
        return count;
    }

    public static LdapProv getInst() {
        return (LdapProv) Provisioning.getInstance();
    }

    public List<Cos> getAllCos() throws ServiceException {
        return getAllCoses();
    }

    /** The accounts of the domain on the server that are not system resources. */
    public List<Account> getAllNonSystemAccounts(Domain domain, Server server) throws ServiceException {
        List<Account> result = new ArrayList<>();
        for (Account account : getAllAccounts()) {
            if (!account.isIsSystemResource() && account.getDomainName().equals(domain.getName())) {
                result.add(account);
            }
        }
        return result;
    }

    public LdapDIT getDIT() {
        return dit;
    }

    /** Counts the internal user accounts, or those with archiving on. */
    public long countObjects(CountObjectsType type, Object domain, Object ucService) throws ServiceException {
        return countObjects(type, (Object[]) null);
    }

    public void searchLdapOnMaster(String base, String filter, String[] returnAttrs,
            SearchLdapOptions.SearchLdapVisitor visitor) throws ServiceException {
        searchLdapOnReplica(base, filter, returnAttrs, visitor);
    }

    /** Visits every entry under base (the global config at the config branch) that the filter matches. */
    public void searchLdapOnReplica(String base, String filter, String[] returnAttrs,
            SearchLdapOptions.SearchLdapVisitor visitor) throws ServiceException {
        // returnAttrs is ignored, so the visitor gets every attribute of a matching entry, where
        // an LDAP search returns only the attributes asked for.
        Filter parsed = parse(filter);
        if (dit.configBranchBaseDN().equals(base)) {
            Map<String, Object> attrs = getConfig().getAttrs();
            attrs.put("objectClass", "lorlanixGlobalConfig");
            if (matches(parsed, dit.configBranchBaseDN(), attrs)) {
                visitor.visit(dit.configBranchBaseDN(), attrs, new EntryAttributes(attrs));
            }
            return;
        }
        for (NamedEntry entry : entries(base)) {
            Map<String, Object> attrs = entry.getAttrs();
            String dn = dit.dn(entry);
            if (matches(parsed, dn, attrs)) {
                visitor.visit(dn, attrs, new EntryAttributes(attrs));
            }
        }
    }

    /**
     * returnAttrs is ignored here too: the visitor is handed the whole account entry rather than
     * only the attributes asked for.
     */
    public void searchLdapAccountsOnReplica(String base, ZLdapFilter filter, String[] returnAttrs,
            NamedEntry.Visitor visitor) throws ServiceException {
        Filter parsed = parse(filter.toFilterString());
        for (NamedEntry entry : entries(base)) {
            if (entry instanceof Account && matches(parsed, dit.dn(entry), entry.getAttrs())) {
                visitor.visit(entry);
            }
        }
    }

    public void getAllDomains(NamedEntry.Visitor visitor, String[] returnAttrs) throws ServiceException {
        for (NamedEntry domain : getAllDomains()) {
            visitor.visit(domain);
        }
    }

    private List<NamedEntry> entries(String base) throws ServiceException {
        List<NamedEntry> all = new ArrayList<>();
        all.addAll(getAllAccounts());
        all.addAll(getAllCoses());
        all.addAll(getAllDomains());
        List<NamedEntry> under = new ArrayList<>();
        for (NamedEntry entry : all) {
            if (base == null || base.isEmpty() || dit.dn(entry).toLowerCase().endsWith(base.toLowerCase())) {
                under.add(entry);
            }
        }
        return under;
    }

    private static Filter parse(String filter) throws ServiceException {
        try {
            return Filter.create(filter);
        } catch (LDAPException e) {
            throw ServiceException.INVALID_REQUEST("invalid LDAP filter " + filter, e);
        }
    }

    private static boolean matches(Filter filter, String dn, Map<String, Object> attrs) throws ServiceException {
        List<Attribute> list = new ArrayList<>();
        for (Map.Entry<String, Object> attr : attrs.entrySet()) {
            Object value = attr.getValue();
            list.add(value instanceof String[] ? new Attribute(attr.getKey(), (String[]) value)
                    : new Attribute(attr.getKey(), String.valueOf(value)));
        }
        try {
            return filter.matchesEntry(new com.unboundid.ldap.sdk.Entry(dn, list));
        } catch (LDAPException e) {
            throw ServiceException.FAILURE("cannot match " + filter, e);
        }
    }

    /** The attributes of a search hit. */
    static class EntryAttributes implements IAttributes {
        private final Map<String, Object> attrs;

        EntryAttributes(Map<String, Object> attrs) {
            this.attrs = attrs;
        }

        @Override
        public String getAttrString(String name) {
            Object value = attrs.get(name);
            return value instanceof String[] ? ((String[]) value)[0] : (String) value;
        }
    }

}
