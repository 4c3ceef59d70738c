/*
 * Fetches and counts accounts, Cos entries and domains, either by walking LDAP replica search
 * results with visitor objects or by sending SearchDirectory SOAP requests. The LDAP methods hand
 * a visitor to LdapProvisioning, which calls visit once per matched entry; the method then reads
 * the visitor's list, set or count. The SOAP methods build a request through one of two
 * getSearchDirectoryRequest overloads and cast the response. Both provisioning handles sit in
 * static fields created lazily on first use. Several lookups log failures and return null, while
 * getAllDomains() and getAccountById throw, and getGlobalFeatures and the LDAP getAccounts return
 * whatever was gathered.
 */
package com.lorlanix.cs.license.utils;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Config;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.ldap.LdapProvisioning;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.ldap.IAttributes;
import com.lorlanix.cs.ldap.LdapUtil;
import com.lorlanix.cs.ldap.SearchLdapOptions;
import com.lorlanix.cs.ldap.ZLdapFilter;
import com.lorlanix.cs.license.constants.UsageCollectorConstants;
import com.lorlanix.cs.license.entity.Account;
import com.lorlanix.soap.admin.message.SearchDirectoryRequest;
import com.lorlanix.soap.admin.message.SearchDirectoryResponse;
import com.lorlanix.soap.admin.type.AccountInfo;
import com.lorlanix.soap.admin.type.DomainInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SearchDirectoryUtils {

    /**
     * Cached admin SOAP handle, replaced by getSoapProvisioningInstance when missing or expired;
     * only getAllDomains(String,int,String) and getGlobalFeatures go through it, while the other
     * SOAP methods take a fresh admin instance.
     */
    private static SoapProvisioning soapProvisioning;
    /**
     * Cached LDAP handle set by getLdapProvisioning; several methods also assign that method's
     * result back here, which stores the same object.
     */
    private static LdapProvisioning ldapProvisioning;

    /**
     * Counts every entry the LDAP search reports, whatever its type, for getAccountsOnCosCount.
     */
    private static class CountingVisitor2 extends SearchLdapOptions.SearchLdapVisitor {
        private long numAccts = 0;

        CountingVisitor2() {
            super(false);
        }

        @Override
        public void visit(String dn, IAttributes ldapAttrs) {
            numAccts++;
        }

        long getNumberOfAccounts() {
            return numAccts;
        }
    }

    /**
     * Collects the account entries matched by filter and converts each one's attribute map into
     * the license Account type.
     */
    public static List<Account> getAccounts(String features, String domain, ZLdapFilter filter) {
        List<Account> result = new ArrayList<>();
        List<com.lorlanix.cs.account.Account> internalAccounts = new ArrayList<>();
        try {
            String searchBase = "";
            // A null domain leaves the base as the empty string; otherwise the search is limited
            // to that domain's ou=people branch.
            if (domain != null) {
                searchBase = "ou=people," + LdapUtil.domainToDN(domain);
            }
            LdapProvisioning ldapProvisioning = getLdapProvisioning();
            // The comma-separated features become the attribute list to fetch, so
            // "lorlanixId,mail" requests two attributes; a null features string throws inside the
            // try and yields an empty result.
            String[] attrArray = features.split(",");
            int batchSize = 5000;
            CollectAccountsVisitor visitor = new CollectAccountsVisitor(batchSize, internalAccounts);

            ldapProvisioning.searchLdapAccountsOnReplica(searchBase, filter, attrArray, visitor);
            // Flushes the last partial batch; without it, 12000 matches would leave only 10000 in
            // internalAccounts. If the search throws before this line, full batches already copied
            // are still returned but the pending partial batch is dropped.
            visitor.finish();
        } catch (Exception ex) {
            LorlanixLog.store.error("Failed to fetch accounts through SearchDirectory request", ex);
        }

        for (com.lorlanix.cs.account.Account account : internalAccounts) {
            result.add(new Account(account.getAttrs(false)));
        }
        return result;
    }

    /**
     * Buffers Account entries and copies them into the caller's list each time the buffer reaches
     * batchSize; entries of other types are skipped and don't count toward a batch.
     */
    private static class CollectAccountsVisitor implements NamedEntry.Visitor {
        private final int batchSize;
        private final List<com.lorlanix.cs.account.Account> collected;
        private final List<com.lorlanix.cs.account.Account> batch = new ArrayList<>();

        CollectAccountsVisitor(int batchSize, List<com.lorlanix.cs.account.Account> target) {
            this.batchSize = batchSize;
            this.collected = target;
        }

        @Override
        public void visit(NamedEntry entry) {
            if (entry instanceof com.lorlanix.cs.account.Account) {
                com.lorlanix.cs.account.Account acct = (com.lorlanix.cs.account.Account) entry;
                batch.add(acct);

                // The equality test works because each flush clears the buffer, so its size never
                // passes batchSize; a batchSize of 0 or less never matches, leaving everything to
                // finish.
                if (batch.size() == batchSize) {
                    processBatch();
                }
            }
        }

        private void processBatch() {
            collected.addAll(batch);
            batch.clear();
        }

        public void finish() {
            if (!batch.isEmpty()) {
                processBatch();
            }
        }
    }


    /**
     * Unlike CollectAccountsVisitor, counts every visited entry, not only Account instances;
     * getTotalCosDomainAccounts widens the int count to long.
     */
    private static class CountAccountsVisitor implements NamedEntry.Visitor {
        private int count;

        @Override
        public void visit(NamedEntry entry) throws ServiceException {
            count++;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Keeps only Cos entries; getCoses returns the live list, not a copy.
     */
    public static class CosVisitor implements NamedEntry.Visitor {
        private List<Cos> coses = new ArrayList<>();

        @Override
        public void visit(NamedEntry entry) throws ServiceException {
            if (entry instanceof Cos) {
                coses.add((Cos) entry);
            }
        }

        public List<Cos> getCoses() {
            return coses;
        }
    }

    /**
     * Returns null when the provisioning call fails with ServiceException; a null features string
     * throws NullPointerException to the caller, since only ServiceException is caught.
     */
    public static List<Cos> getAllCos(String features) {
        Provisioning prov = Provisioning.getInstance();
        try {
            CosVisitor cosVisitor = new CosVisitor();
            prov.getAllCoses(cosVisitor, features.split(","));
            List<Cos> cosList = cosVisitor.getCoses();
            return cosList;
        } catch (ServiceException e) {
            LorlanixLog.store.error("Error occurred while fetching coses", e);
            return null;
        }
    }

    /**
     * Pages domains matching the LDAP query over SOAP from offset, with COS values applied and
     * maxResults 0; the overload without a limit is used, so no page size is set. Returns null on
     * a null response or any exception.
     */
    public static List<DomainInfo> getAllDomains(String features, int offset, String query) {
        try {
            SoapProvisioning soapProvisioning = getSoapProvisioningInstance();
            SearchDirectoryRequest accountsRequest = getSearchDirectoryRequest("domains", offset, false, true, false, 0);
            accountsRequest.setQuery(query);
            accountsRequest.setAttrs(features);
            SearchDirectoryResponse searchDirectoryResponse = (SearchDirectoryResponse) soapProvisioning.invokeJaxb(accountsRequest);
            if (searchDirectoryResponse == null) {
                return null;
            }
            return searchDirectoryResponse.getDomains();
        } catch (Exception ex) {
            LorlanixLog.store.error("Failed to fetch accounts through SearchDirectory request", ex);
        }
        return null;
    }

    /**
     * Only lorlanixId is requested because only the count is used. Null means failure, which is
     * distinct from 0.
     */
    public static Long getAccountsOnCosCount(String filter) {
        // Searches from the empty base with a string filter and counts raw LDAP entries through
        // CountingVisitor2, not provisioned objects.
        try {
            ldapProvisioning = getLdapProvisioning();
            CountingVisitor2 visitor = new CountingVisitor2();
            String features = UsageCollectorConstants.LORLANIX_ID;
            ldapProvisioning.searchLdapOnReplica("", filter, features.split(","), visitor);
            return visitor.getNumberOfAccounts();
        } catch (Exception ex) {
            LorlanixLog.store.error("Failed to fetch accounts through SearchDirectory request", ex);
        }
        return null;
    }

    /**
     * Gathers lorlanixDomainName values into a TreeSet, so the result is sorted and each domain
     * appears once however many matched entries share it.
     */
    private static class DomainNameVisitor extends SearchLdapOptions.SearchLdapVisitor {

        private Set<String> domainNames = new TreeSet<String>();

        DomainNameVisitor() {
            super(false);
        }

        @Override
        public void visit(String dn, IAttributes ldapAttrs) {
            String domainName = null;
            try {
                domainName = ldapAttrs.getAttrString("lorlanixDomainName");
            } catch (ServiceException e) {
                // The override declares no checked exceptions, so the attribute lookup failure is
                // wrapped as unchecked.
                throw new RuntimeException(e);
            }
            domainNames.add(domainName);
        }

        Set<String> getDomains() {
            return domainNames;
        }
    }

    /**
     * Returns the sorted, distinct domain names of entries matching filter, or null after logging
     * any exception.
     */
    public static Set<String> getCosDomains(String filter) {
        try {
            ldapProvisioning = getLdapProvisioning();
            DomainNameVisitor visitor = new DomainNameVisitor();
            String features = "lorlanixId,mail,lorlanixDomainName";
            ldapProvisioning.searchLdapOnReplica("", filter, features.split(","), visitor);
            return visitor.getDomains();
        } catch (Exception ex) {
            LorlanixLog.store.error("Failed to fetch domains through SearchDirectory request", ex);
        }
        return null;
    }

    /**
     * Keeps only Domain entries; getDomains returns the live list.
     */
    public static class DomainVisitor implements NamedEntry.Visitor {
        private List<Domain> domains = new ArrayList<>();

        @Override
        public void visit(NamedEntry entry) throws ServiceException {
            if (entry instanceof Domain) {
                domains.add((Domain) entry);
            }
        }

        List<Domain> getDomains() {
            return domains;
        }
    }

    /**
     * Unlike most lookups here, a ServiceException from the search is rethrown unchecked instead
     * of becoming null, so callers get either a list or an exception.
     */
    public static List<Domain> getAllDomains() {
        ldapProvisioning = getLdapProvisioning();
        String features = "lorlanixId,cn,lorlanixDomainDefaultCOSId,lorlanixDomainName";
        DomainVisitor domainVisitor = new DomainVisitor();
        try {
            ldapProvisioning.getAllDomains(domainVisitor, features.split(","));
        } catch (ServiceException e) {
            throw new RuntimeException(e);
        }
        return domainVisitor.getDomains();
    }

    /**
     * Counts accounts matching filter under the given domain's ou=people branch; any exception
     * from building the DN or searching is logged and gives null.
     */
    public static Long getTotalCosDomainAccounts(ZLdapFilter filter, String domainName) {
        try {
            ldapProvisioning = getLdapProvisioning();
            String features = UsageCollectorConstants.LORLANIX_ID;
            String domainDn = LdapUtil.domainToDN(domainName);
            String searchBase = "ou=people," + domainDn;
            CountAccountsVisitor countingVisitor2 = new CountAccountsVisitor();
            ldapProvisioning.searchLdapAccountsOnReplica(searchBase, filter, features.split(","), countingVisitor2);
            return (long) countingVisitor2.getCount();
        } catch (Exception ex) {
            LorlanixLog.store.error("Failed to fetch domains through SearchDirectory request", ex);
        }
        return null;
    }

    /**
     * Reads each named attribute from the global config; attributes with no value are left out of
     * the map, not mapped to null. A failure midway returns the entries gathered so far, so the
     * result is never null.
     */
    public static Map<String, String> getGlobalFeatures(List<String> featureAttrs) {
        Map<String, String> result = new HashMap<>();
        try {
            SoapProvisioning soapProvisioning = getSoapProvisioningInstance();
            Config config = soapProvisioning.getConfig();
            if (config != null) {
                for (String feature : featureAttrs) {
                    String value = config.getAttr(feature, null);
                    if (value != null) {
                        result.put(feature, value);
                    }
                }
            }
        } catch (Exception ex) {
            LorlanixLog.store.error("Failed to fetch global config features", ex);
        }
        return result;
    }

    /**
     * Looks the account up by lorlanixId through the cached LDAP handle and passes its attributes
     * to the Account constructor; a ServiceException reaches the caller.
     */
    public static Account getAccountById(String lorlanixId) throws ServiceException {
        com.lorlanix.cs.account.Account account = getLdapProvisioning().get(Key.AccountBy.id, lorlanixId);
        return new Account(account.getAttrs());
    }

    /**
     * Fetches one page of accounts in domainName, paged by limit and offset; the query drops
     * calendar resources and entries flagged as system resources. It uses a fresh admin SOAP
     * instance, not the cached one.
     */
    public static List<AccountInfo> getAccounts(String domainName, String features, int limit, int offset) {
        try {
            SoapProvisioning soapProvisioning = SoapProvisioning.getAdminInstance();
            SearchDirectoryRequest accountsRequest = getSearchDirectoryRequest("accounts", limit, offset, false, true, false, 0);
            String query = "(&(objectClass=lorlanixAccount)(!(objectClass=lorlanixCalendarResource))" +
                    "(!(zimbraIsSystemResource=TRUE)))";
            accountsRequest.setQuery(query);
            accountsRequest.setAttrs(features);
            accountsRequest.setDomain(domainName);
            SearchDirectoryResponse searchDirectoryResponse = (SearchDirectoryResponse) soapProvisioning.invokeJaxb(accountsRequest);
            if (searchDirectoryResponse == null) {
                return null;
            }
            return searchDirectoryResponse.getAccounts();
        } catch (Exception ex) {
            LorlanixLog.store.error("Failed to fetch accounts through SearchDirectory request", ex);
        }
        return null;
    }

    public static List<DomainInfo> getDomains(int limit, int offset) {
        try {
            SoapProvisioning soapProvisioning = SoapProvisioning.getAdminInstance();
            SearchDirectoryRequest domainsRequest = getSearchDirectoryRequest("domains", limit, offset, false, false, false, 0);
            // Sorting descending on lorlanixCreateTimestamp puts the newest domains first, so
            // offset 0 with limit 10 gives the ten most recently created.
            domainsRequest.setSortAscending(false);
            domainsRequest.setSortBy("lorlanixCreateTimestamp");
            SearchDirectoryResponse searchDirectoryResponse = (SearchDirectoryResponse) soapProvisioning.invokeJaxb(domainsRequest);
            if (searchDirectoryResponse == null) {
                return null;
            }
            return searchDirectoryResponse.getDomains();
        } catch (Exception ex) {
            LorlanixLog.store.error("Failed to fetch domains through SearchDirectory request", ex);
        }
        return null;
    }

    /**
     * Builds a request with no limit set; getAllDomains(String,int,String) is its only caller.
     */
    private static SearchDirectoryRequest getSearchDirectoryRequest(String type, int offset, boolean isCountOnly,
                                                                    boolean isApplyCos, boolean isApplyConfig, int maxResults) {
        SearchDirectoryRequest searchDirectoryRequest = new SearchDirectoryRequest();
        searchDirectoryRequest.setTypes(type);
        searchDirectoryRequest.setCountOnly(isCountOnly);
        searchDirectoryRequest.setApplyCos(isApplyCos);
        searchDirectoryRequest.setMaxResults(maxResults);
        searchDirectoryRequest.setApplyConfig(isApplyConfig);
        searchDirectoryRequest.setOffset(offset);
        return searchDirectoryRequest;
    }

    // Same as above, but also sets a result limit
    private static SearchDirectoryRequest getSearchDirectoryRequest(String type, int limit, int offset, boolean isCountOnly,
                                                                    boolean isApplyCos, boolean isApplyConfig, int maxResults) {
        SearchDirectoryRequest searchDirectoryRequest = new SearchDirectoryRequest();
        searchDirectoryRequest.setTypes(type);
        searchDirectoryRequest.setCountOnly(isCountOnly);
        searchDirectoryRequest.setApplyCos(isApplyCos);
        searchDirectoryRequest.setMaxResults(maxResults);
        searchDirectoryRequest.setApplyConfig(isApplyConfig);
        searchDirectoryRequest.setLimit(limit);
        searchDirectoryRequest.setOffset(offset);
        return searchDirectoryRequest;
    }

    /**
     * Re-authenticates only when no handle exists or the current one has expired, logging each
     * time; otherwise the cached admin session is reused.
     */
    private static SoapProvisioning getSoapProvisioningInstance() throws ServiceException {
        if (soapProvisioning == null || soapProvisioning.isExpired()) {
            LorlanixLog.store.info("*****Auth request triggered for PUR");
            soapProvisioning = SoapProvisioning.getAdminInstance();
        }
        return soapProvisioning;
    }

    /**
     * Created on first call and never refreshed, unlike the SOAP handle.
     */
    private static LdapProvisioning getLdapProvisioning() {
        if (ldapProvisioning == null) {
            ldapProvisioning = (LdapProvisioning) LdapProvisioning.getInstance();
        }
        return ldapProvisioning;
    }
}
