package com.lorlanix.cs.license;

import com.unboundid.ldap.sdk.Filter;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Config;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.ldap.ZLdapFilter;
import com.lorlanix.cs.ldap.ZLdapFilterFactory;
import com.lorlanix.cs.license.constants.UsageCollectorConstants;
import com.lorlanix.cs.license.entity.Account;
import com.lorlanix.cs.license.entity.CosDetails;
import com.lorlanix.cs.license.entity.CosEntity;
import com.lorlanix.cs.license.entity.DomainDetails;
import com.lorlanix.cs.license.entity.DomainEntity;
import com.lorlanix.cs.license.entity.Edition;
import com.lorlanix.cs.license.entity.FeatureDetails;
import com.lorlanix.cs.license.entity.LdapEntity;
import com.lorlanix.cs.license.entity.Report;
import com.lorlanix.cs.license.usageCollection.AccountsCsv;
import com.lorlanix.cs.license.utils.SearchDirectoryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Service class to collect the usage details.
 */
public class UsageDataCollectorServiceImpl implements UsageDataCollectorService {
    private LdapFilterUtil ldapFilterUtil = new LdapFilterUtil();
    private final CosAccountProcessor accountProcessor = new CosAccountProcessor();
    /**
     * These two fields are assigned only in generateCSV. validateOrphans treats a non-null
     * accountsCsv as CSV mode, and both fields stay set afterwards. So a later collectUsageData on
     * this instance also adds accounts to the CSV collector.
     */
    private UsageDataReportingSupportedService usageDataReportingSupportedService;
    private AccountsCsv accountsCsv;

    // Ldap Filters
    private static final String COS_DOMAIN_FILTER = "(&(lorlanixDomainDefaultCOSId=%s)(objectClass=lorlanixDomain))";
    /**
     * For the default COS, this also matches domains with no lorlanixDomainDefaultCOSId at all.
     * Accounts of those domains are then counted under the default COS.
     */
    private static final String DEFAULT_COS_DOMAIN_FILTER = "(|(&(zimbraDomainDefaultCOSId=%s)(objectClass=zimbraDomain))(&(!(zimbraDomainDefaultCOSId=*))(objectClass=zimbraDomain)))";

    /**
     * Builds the report in a fixed order. COS counts per type come first, then edition usage and
     * COS details, then the domain totals, which also gather orphans. Orphans are merged last,
     * into the edition usage that already exists, and feature usage is added after that.
     */
    @Override
    public Report collectUsageData() throws UsageCollectionException {
        // This stays empty when no COS carries DEFAULT_COS_NAME.
        String defaultCosId = "";
        Set<Account> orphanAccounts = new HashSet<>();
        Map<String, CosEntity>
                cosMap = new HashMap<>();
        Map<UsageCollectorConstants.COS_TYPE, Long> cosAccountCountMap = new HashMap<>();
        List<Cos> cosList = SearchDirectoryUtils.getAllCos(buildFeaturesList());
        Map<String, Cos> cosIdMap = new HashMap<>();
        for (Cos c : cosList)
            cosIdMap.put(c.getId(), c);

        /*
        For each COS, count its accounts (directly assigned and via domains using it as
         default COS) and accumulate the counts per COS type.
         */
        for (Cos cos : cosList) {
            LorlanixLog.store.info(String.format("cos name: %s, cos id: %s", cos.getName(), cos.getId()));
            CosEntity cosEntity = new CosEntity(cos);
            if (UsageCollectorConstants.DEFAULT_COS_NAME.equals(cos.getName())) {
                defaultCosId = cos.getId();
            }
            cosMap.put(cos.getId(), cosEntity);
            // The account count is the accounts assigned this COS directly, plus the accounts of
            // domains that use it as their default COS.
            long cosAccountCount = getCosAccounts( cosEntity);
            Set<String> cosDomains = getCosDomains( cosEntity );
            cosAccountCount += getCosDomainAccountsForCos( cosEntity, cosDomains);
            cosEntity.setAccountsCount(cosAccountCount);
            LorlanixLog.store.info("Cos account count for cos " + cos.getName() + " : " + cosAccountCount);

            // Counts are summed per COS type. For example, two BE COS with 10 and 5 accounts give
            // BE = 15.
            if(cosAccountCountMap.get(cosEntity.getType()) == null)
                cosAccountCountMap.put(cosEntity.getType(), cosAccountCount);
            else
                cosAccountCountMap.put(cosEntity.getType(), cosAccountCount + cosAccountCountMap.get(cosEntity.getType()));

            // These calls run after this COS's count is stored, so the map passed to
            // processPendingAccounts already includes it.
            accountProcessor.searchCOSAccountExceptions( cosEntity, cosDomains);
            accountProcessor.processPendingAccounts(cosEntity, cosAccountCountMap);
        }

        Report report = new Report();
        cosAccountCountMap
                .forEach( (cosType, count) -> {
                    // TBD is left out of edition usage, but TBD COS still appear in the COS
                    // details below.
                    if( cosType != UsageCollectorConstants.COS_TYPE.TBD )
                        report.addEditionUsage(cosType.name(), count);
                } );
        cosMap.values().forEach( cosEntity ->
                report.addCosDetails(prepareCosDetails( cosEntity ) ));

        Map<String, DomainEntity> domainDetails = collectDomainUsage(cosMap, defaultCosId, orphanAccounts, report);
        // Billable total is the sum of internal-account counts per domain. System accounts are
        // everything else. For example, 12 accounts of which 10 are internal gives 10 billable and
        // 2 system.
        report.setTotalAccountCount(domainDetails.values().stream().mapToLong(DomainEntity::getBillableAccountsCount).sum());
        report.setTotalSystemAccountCount(
                domainDetails.values().stream().mapToLong(DomainEntity::getAccountsCount).sum() -
                        report.getTotalAccountCount());
        // This must follow both the edition usage above and collectDomainUsage. It merges into the
        // former and reads the orphans gathered by the latter.
        handleOrphanAccounts(orphanAccounts, cosMap, report);
        report.setFeatureDetails(collectFeatureUsage(cosList));
        return report;
    }

    /**
     * This builds no Report and sets no COS account counts. It resolves each internal account's
     * COS, feeds it to a new CSV collector, and writes the file only when the collector holds
     * mailboxes.
     */
    @Override
    public void generateCSV() {
        accountsCsv = new AccountsCsv();
        // This must be set before processDomains, because validateOrphans calls addAccount on it
        // in CSV mode.
        usageDataReportingSupportedService = new UsageDataReportingSupportedServiceImpl();

        Map<String, CosEntity> cosMap = new HashMap<>();
        List<Cos> cosList = fetchAllCos();
        String defaultCosId = buildCosMapAndGetDefaultCosId(cosList, cosMap);

        List<Domain> domains = SearchDirectoryUtils.getAllDomains();
        Map<String, String> domainDNs = mapDomainToCos(domains);
        // Unlike collectUsageData, the search here also requests every COS feature attribute.
        String accountAttrs = buildAccountAttributes();

        Set<Account> orphanAccounts = new HashSet<>();

        // A ServiceException stops the remaining accounts of that domain only; later domains are
        // still processed.
        processDomains(domains, accountAttrs, cosMap, domainDNs, defaultCosId, orphanAccounts);
        dumpCsvIfDataPresent();
    }

    /** Fetches all COS objects from the directory. */
    private List<Cos> fetchAllCos() {
        return SearchDirectoryUtils.getAllCos(buildFeaturesList());
    }

    /**
     * Populates a COS ID -> CosEntity map and returns the default COS Id.
     */
    private String buildCosMapAndGetDefaultCosId(List<Cos> cosList,
                                                 Map<String, CosEntity> cosMap) {
        String defaultCosId = "";
        for (Cos cos : cosList) {
            LorlanixLog.store.info(String.format("cos name: %s, cos id: %s",
                    cos.getName(), cos.getId()));
            if (UsageCollectorConstants.DEFAULT_COS_NAME.equals(cos.getName())) {
                defaultCosId = cos.getId();
            }
            cosMap.put(cos.getId(), new CosEntity(cos));
        }
        return defaultCosId;
    }

    /** Builds the attribute list string needed for account searches. */
    private String buildAccountAttributes() {
        List<String> baseAttrs = Arrays.asList(
                UsageCollectorConstants.LORLANIX_ID,
                UsageCollectorConstants.CN,
                UsageCollectorConstants.LORLANIX_COS_ID,
                UsageCollectorConstants.A_MAIL,
                UsageCollectorConstants.A_LORLANIX_MAIL_HOST
        );
        return Stream
                .concat(baseAttrs.stream(), CosEntity.getAllFeatures().stream())
                .collect(Collectors.joining(","));
    }

    /**
     * Iterates over domains, fetches accounts and validates orphans.
     */
    private void processDomains(List<Domain> domains,
                                String accountAttrs,
                                Map<String, CosEntity> cosMap,
                                Map<String, String> domainDNs,
                                String defaultCosId,
                                Set<Account> orphanAccounts) {

        // Only internal accounts are fed to the CSV; the all-accounts search of collectUsageData
        // is not made here.
        ZLdapFilter allInternalAccounts = ZLdapFilterFactory.getInstance().allInternalAccountsExceptionFilter();

        for (Domain domain : domains) {
            String domainName = domain.getName();
            LorlanixLog.store.debug("Domain under process - " + domainName);

            List<Account> accounts = fetchAccounts(domainName, accountAttrs, allInternalAccounts);

            try {
                validateOrphans(accounts, cosMap, domainDNs, defaultCosId, orphanAccounts, domainName, accountsCsv);
            } catch (ServiceException e) {
                LorlanixLog.system.error("Error occurred while validating orphans",e);
            }
        }
    }

    /** Fetches the accounts of a given domain matching the given filter. */
    private List<Account> fetchAccounts(String domainName, String accountAttrs, ZLdapFilter filter) {
        return SearchDirectoryUtils.getAccounts(accountAttrs, domainName, filter);
    }

    /**
     * Executes the CSV export if any account records exist.
     */
    private void dumpCsvIfDataPresent() {
        if (accountsCsv!=null && !accountsCsv.getMailboxes().isEmpty())
            accountsCsv.executeCSVDump();
    }

    /**
     * Retrieves the number of accounts belonging to a COS.
     *
     * @param cosEntity CosEntity representing the cos
     * @return Number of accounts for the COS.
     */
    private long getCosAccounts( CosEntity cosEntity) {
        // A null absence filter means there are no features to exclude, so the COS filter is used
        // on its own.
        Filter filter = ldapFilterUtil.getCosAccountsFilter(cosEntity.getId());
        List<String> attrNameList = CosEntity.getCosUnsetFeatures(cosEntity.getType());
        Filter attrAbsenceFilter = ldapFilterUtil.getAttributesUnsetFilter(attrNameList);
        if (attrAbsenceFilter != null)
            filter = Filter.createANDFilter(filter, attrAbsenceFilter);
        return SearchDirectoryUtils.getAccountsOnCosCount(filter.toString());
    }

    /**
     * Retrieves the number of accounts belonging to a COS for a particular featureName.
     *
     * @param cosEntity CosEntity representing the cos
     * @param feature feature attribute name
     * @return Number of accounts for the COS and featureName.
     */
    private long getCosAccountsForFeature( CosEntity cosEntity, String feature) {
        // This counts accounts of the COS that match the unset filter for this one feature.
        // countFeatureUsage adds them to the accounts matched by the account-level feature filter.
        Filter filter = ldapFilterUtil.getCosAccountsFilter(cosEntity.getId());
        List<String> attrNameList = new ArrayList<>();
        attrNameList.add(feature);
        Filter attrAbsenceFilter = ldapFilterUtil.getAttributesUnsetFilter(attrNameList);
        if (attrAbsenceFilter != null)
            filter = Filter.createANDFilter(filter, attrAbsenceFilter);
        return SearchDirectoryUtils.getAccountsOnCosCount(filter.toString());
    }

    /**
     * Gets the domains whose default cos equals to COS's.
     *
     * @param cosEntity CosEntity representing the cos
     * @return set of domains.
     */
    private Set<String> getCosDomains( CosEntity cosEntity) {
        // The default COS uses the wider filter, so domains with no default COS are included.
        String cosDomainFilter = String.format(COS_DOMAIN_FILTER, cosEntity.getId());
        if (UsageCollectorConstants.DEFAULT_COS_NAME.equals(cosEntity.getName())) {
            cosDomainFilter = String.format(DEFAULT_COS_DOMAIN_FILTER, cosEntity.getId());
        }
        return SearchDirectoryUtils.getCosDomains(cosDomainFilter);
    }

    /**
     * Retrieves the number of accounts belonging to a user domains
     * whose default cos equals to COS's.
     *
     * @param cosEntity CosEntity representing the cos
     * @param cosDomains CosDomains based on cosId
     * @return Number of accounts for the COS.
     */
    private long getCosDomainAccountsForCos( CosEntity cosEntity, Set<String> cosDomains) {
        // An empty domain set yields 0. The filter is built once and reused for every domain.
        long count = 0;
        ZLdapFilter zLdapFilter = ZLdapFilterFactory
                .getInstance()
                .internalAccountsWithoutCosAttrAbsenceFilter(CosEntity.getCosUnsetFeatures(cosEntity.getType()));

        for (String domainName : cosDomains) {
            Long accountsCount = SearchDirectoryUtils.getTotalCosDomainAccounts(zLdapFilter, domainName);
            count += accountsCount;
        }
        return count;
    }

    /**
     * Retrieves the number of accounts belonging to a user domains
     * whose default cos equals to COS's for particular featureName.
     *
     * @param cosDomains CosDomains based on cosId
     * @param feature feature attribute name
     * @return Number of accounts for featureName.
     */
    private long getCosDomainAccountsForFeature(Set<String> cosDomains, String feature) {
        long count = 0;
        List<String> attrNameList = new ArrayList<>();
        attrNameList.add(feature);
        ZLdapFilter zLdapFilter = ZLdapFilterFactory
                .getInstance()
                .internalAccountsWithoutCosAttrAbsenceFilter(attrNameList);

        for (String domainName : cosDomains) {
            Long accountsCount = SearchDirectoryUtils.getTotalCosDomainAccounts(zLdapFilter, domainName);
            count += accountsCount;
        }
        return count;
    }

    /**
     * prepares CosDetails
     *
     * @param cosEntity CosEntity
     * @return CosDetails
     */
    private CosDetails prepareCosDetails( CosEntity cosEntity) {
        CosDetails cosDetails = new CosDetails();
        cosDetails.setName(cosEntity.getName());
        cosDetails.setType(cosEntity.getType().name());
        cosDetails.setAccountCount(cosEntity.getAccountsCount());
        // Without exceptions, the exception count and exception editions are left unset.
        if (cosEntity.getExceptions() != null) {
            cosDetails.setExceptionCount(cosEntity.getExceptions().size());
            Map<UsageCollectorConstants.COS_TYPE, Long> exceptionTypeMap = cosEntity.getExceptionCosMap();
            List<Edition> exceptionEditions = new ArrayList<>();
            exceptionTypeMap.entrySet()
                    .stream()
                    .forEach(e -> exceptionEditions.add(new Edition(e.getKey().name(), e.getValue())));
            cosDetails.setExceptionEditions(exceptionEditions);
        }
        List<String> featuresEnabled = new ArrayList<>();
        // Only attributes whose value parses as "true", in any case, count as enabled. A null or
        // other value is dropped.
        cosEntity.getAttributes()
                .entrySet().stream()
                .filter(entry -> Boolean.parseBoolean(entry.getValue()))
                .forEach(e -> featuresEnabled.add(e.getKey()));
        cosDetails.setFeaturesEnabled(featuresEnabled);

        return cosDetails;
    }

    /**
     * Collects account details and populates domainDetails Map containing domain name and
     * its total and billable account count.
     *
     * @param cosMap  Map with key as cosId and value as Cos object.
     * @param defaultCosId default Cos Id
     * @param orphanAccounts  Set collecting accounts without a cos
     * @param report  Report object
     * @return  Map with key as domainName and value as DomainDetails
     */
    private Map<String, DomainEntity> collectDomainUsage(Map<String, CosEntity> cosMap,
                                                         String defaultCosId,
                                                         Set<Account> orphanAccounts,
                                                         Report report) throws UsageCollectionException {
        Map<String, DomainEntity> domainDetails = new HashMap<>();
        // Only identity and COS attributes are requested here; feature attributes are not.
        String accountAttrs = String.join(",",
                UsageCollectorConstants.LORLANIX_ID,
                UsageCollectorConstants.CN,
                UsageCollectorConstants.LORLANIX_COS_ID,
                UsageCollectorConstants.A_MAIL,
                UsageCollectorConstants.A_LORLANIX_MAIL_HOST);
        List<Domain> domains = SearchDirectoryUtils.getAllDomains();
        Map<String, String> domainDNs = mapDomainToCos(domains);
        ZLdapFilterFactory zLdapFilterFactory = ZLdapFilterFactory.getInstance();

        ZLdapFilter allAccountsFilter = zLdapFilterFactory.allAccounts();
        ZLdapFilter allInternalAccounts = zLdapFilterFactory.allInternalAccountsExceptionFilter();
        for (Domain domain : domains) {
            String domainName = domain.getName();
            long start = System.currentTimeMillis();
            // There are two searches per domain: all accounts give the total, and internal
            // accounts give the billable count.
            List<Account> allAccount = SearchDirectoryUtils.getAccounts(accountAttrs, domainName, allAccountsFilter);
            List<Account> allNBAccount = SearchDirectoryUtils.getAccounts(accountAttrs, domainName, allInternalAccounts);
            long end = System.currentTimeMillis();
            LorlanixLog.store.debug("Time taken to fetch all accounts for domain " + domainName + (end - start) + " ms");
            DomainEntity domainEntity = prepareDomainDetails(domainName, allAccount, allNBAccount);
            // The flag is read from the config once per domain. A config failure aborts the whole
            // collection, not just this domain.
            if( isDomainDetailsCollectionEnabled() ) {
                DomainDetails domainDetails1 = new DomainDetails();
                domainDetails1.setName(domainName);
                domainDetails1.setTotalAccountCount(domainEntity.getAccountsCount());
                domainDetails1.setBillableAccountCount(domainEntity.getBillableAccountsCount());
                report.addDomainDetails(domainDetails1);
            }
            domainDetails.put(domainName, domainEntity);
            try {
                // Only internal accounts are checked for orphans. A failure is logged and the next
                // domain still runs.
                validateOrphans(allNBAccount, cosMap, domainDNs, defaultCosId, orphanAccounts, domainName, accountsCsv);
            } catch ( ServiceException e) {
                LorlanixLog.system.error("error occurred validating orphans",e);
            }
        }
        return domainDetails;
    }

    private Boolean isDomainDetailsCollectionEnabled() throws UsageCollectionException {
        Config config = null;
        try {
            config = Provisioning.getInstance().getConfig();
        } catch (Exception e) {
            throw new UsageCollectionException("Error occurred while fetching domain data collection flag ", e);
        }
        String collectDomainDetailsFlag = config.getAttr("lorlanixPURDomainDetailsCollectionEnabled");
        // An absent attribute, or any value other than "true", disables domain details.
        return Boolean.parseBoolean(collectDomainDetailsFlag);
    }

    /**
     * Returns the map containing domain name  and default Cos Id.
     * @param domains  List of domains
     * @return Map<String, String> with key as domainName and value as domain cosId.
     */
    private Map<String, String> mapDomainToCos(List<Domain> domains) {
        Map<String, String> domainDNs = new HashMap<>();
        for( Domain domainInfo: domains ) {
            // The value is null for domains without a default COS. validateOrphans then falls back
            // to defaultCosId.
            domainDNs.put(domainInfo.getName(), domainInfo.getAttr("lorlanixDomainDefaultCOSId"));
        }
        return domainDNs;
    }

    /**
     * Prepares domain details and returns DomainEntity object.
     *
     * @param domainName  Domain Name
     * @param allAccounts All accounts of the domain
     * @param nbAccounts  Accounts counted as billable
     * @return domainEntity object
     */
    private DomainEntity prepareDomainDetails(String domainName, List<Account> allAccounts,
                                              List<Account> nbAccounts) {
        DomainEntity domainEntity = new DomainEntity();
        domainEntity.setAccountsCount(allAccounts.size());
        domainEntity.setBillableAccountsCount(nbAccounts.size());
        return domainEntity;
    }

    /**
     * Validate the accounts and add the accounts in
     * orphan list if it does not have any cos assigned.
     * @param nbAccounts  List of accounts
     * @param cosMap  Map with key as cosId and value as CosEntity
     * @param domainDNs  Map with key as domain name and value as cosId configured at domain level.
     * @param defaultCosId  cosId for cos named default
     * @param orphanAccounts  Set collecting accounts without a cos
     * @param domainName  Name of the domain
     * @param accountsCsv  CSV collector, null when not running in csv mode
     * @throws ServiceException
     */
    private void validateOrphans(List<Account> nbAccounts, Map<String, CosEntity> cosMap,
                                 Map<String, String> domainDNs, String defaultCosId,
                                 Set<Account> orphanAccounts, String domainName, AccountsCsv accountsCsv ) throws ServiceException {
        // The COS is resolved in this order: the account's lorlanixCOSId, then the domain's default
        // COS, then the COS named default. A set but unknown lorlanixCOSId makes the account an
        // orphan without trying the domain.
        for(Account accountInfo : nbAccounts){
            String cosId;
            CosEntity cosEntityForAccount;
            cosId = (String) accountInfo.getAttributes().get("lorlanixCOSId");

            // If account coS level is configured.
            if (cosId != null)
                cosEntityForAccount = cosMap.get(cosId);
            else{
                // If account does not have coS assigned
                if( domainDNs.get(domainName) != null)
                    cosEntityForAccount = cosMap.get( domainDNs.get(domainName) );
                else
                    cosEntityForAccount = cosMap.get( defaultCosId );
            }
            if( cosEntityForAccount == null ) {
                LorlanixLog.store.info("No cos is assigned to %s. Adding to orphan accounts collection with" +
                        " fallback to default COS features", accountInfo.getName());
                // Orphans are always re-fetched by id before processing. The null COS entity is
                // passed on unchanged.
                accountInfo = SearchDirectoryUtils.getAccountById((String)accountInfo.getAttributes().get(UsageCollectorConstants.LORLANIX_ID));
                accountProcessor.processAccount(accountInfo, cosEntityForAccount);
                orphanAccounts.add(accountInfo);
            }
            else {
                // Other accounts are re-fetched by id only in CSV mode.
                if( accountsCsv != null )
                    accountInfo = SearchDirectoryUtils.getAccountById((String)accountInfo.getAttributes().get(UsageCollectorConstants.LORLANIX_ID));
                accountProcessor.processAccount(accountInfo, cosEntityForAccount);
            }
            // In CSV mode, orphans are added too, with a null COS entity.
            if( accountsCsv != null ) // means executed in csv mode
                usageDataReportingSupportedService.addAccount(accountsCsv, accountInfo, cosEntityForAccount, domainName);
        }
    }

    /**
     * Collects usage counts for the OOE, BONO and ADVC features.
     */
    @Override
    public List<FeatureDetails> collectFeatureUsage(List<Cos> cosList){
        List<FeatureDetails> features = new ArrayList<>();
        features.add(new FeatureDetails(UsageReportingPackagingInfo.OOE.get(0), countFeatureUsage(UsageReportingPackagingInfo.OOE.get(0),cosList)));
        features.add(new FeatureDetails(UsageReportingPackagingInfo.BONO.get(0), countFeatureUsage(UsageReportingPackagingInfo.BONO.get(0),cosList)));
        features.add(new FeatureDetails(UsageReportingPackagingInfo.ADVC.get(0), countFeatureUsage(UsageReportingPackagingInfo.ADVC.get(0),cosList)));
        return features;
    }

    /**
     * Handle the accounts that do not have a cos assigned: adds an orphan cos
     * entry, under a name not used by any existing cos, listing their editions,
     * and merges those edition counts into the report's edition usage.
     * @param orphanAccounts  orphan account set
     * @param cosMap  cos map with key as cosId and value as cosEntity
     * @param report  Report object
     */
    private void handleOrphanAccounts( Set<Account> orphanAccounts, Map<String, CosEntity> cosMap, Report report ) {
        // With no orphans, no orphan COS row is added and edition usage is left as it is.
        if( orphanAccounts == null || orphanAccounts.isEmpty() )
            return;
        LorlanixLog.store.info("orphanAccounts count : %s", orphanAccounts.size());

        List<String> cosNameList = cosMap.values().stream()
                .map(LdapEntity::getName)
                .collect(Collectors.toList());

        // The suffix starts at 2. If ORPHAN_COS and ORPHAN_COS2 are both taken, the name becomes
        // ORPHAN_COS3.
        int nameCounter = 1;                                            // in case default orphan cos name already exist
        String name = UsageCollectorConstants.ORPHAN_COS;

        // Build orphancos name in case default name is already present in the cosList
        while ( cosNameList != null && cosNameList.contains(name) ){
           name = UsageCollectorConstants.ORPHAN_COS + (++nameCounter);
        }
        CosDetails cosDetails = new CosDetails();
        cosDetails.setName(name);
        // The orphan row has no regular accounts; every orphan is reported as an exception.
        cosDetails.setAccountCount(0L);
        cosDetails.setType(UsageCollectorConstants.COS_TYPE.BE.name());
        cosDetails.setExceptionCount(orphanAccounts.size());

        Map<String, Long> orphanAccountsEditionMap = new HashMap<>();
        for( Account accountInfo : orphanAccounts ){
            // Default to the account's own type
            String edition = accountInfo.getType().name();
            if( accountInfo.getAttributes() != null ) {
                String cosId = (String) accountInfo.getAttributes().get("lorlanixCOSId");
                if (cosId != null && cosMap.get(cosId) != null) {
                    edition = cosMap.get(cosId).getType().name();
                }
            }
            orphanAccountsEditionMap.merge(edition, 1L, Long::sum);
        }

        // update orphan exception edition
        List<Edition> exceptionEditions = orphanAccountsEditionMap.entrySet()
                .stream()
                .map(entry -> new Edition(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        cosDetails.setExceptionEditions(exceptionEditions);
        report.addCosDetails(cosDetails);

        // update Report edition count
        Map<String, Long> existingEditionMap = report.getEditionUsage().stream()
                .collect(Collectors.toMap(Edition::getName, Edition::getCount));

        orphanAccountsEditionMap.forEach((edition, count) ->
                existingEditionMap.merge(edition, count, Long::sum)
        );

        List<Edition> finalEditionUsage = existingEditionMap.entrySet().stream()
                .map(e -> new Edition(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
        report.setEditionUsage(finalEditionUsage);
    }

    /**
     * Count the usage of given featureName
     * @param featureName  featureName String
     * @param cosList  cosList fetched from the directory
     * @return  no of accounts using the given featureName
     */
    private long countFeatureUsage(String featureName, List<Cos> cosList) {
        // The total is accounts matched by the account-level feature filter, plus, for each COS
        // with the feature enabled, its matching direct and domain-default accounts. The COS
        // entities are built fresh rather than taken from cosMap.
        List<Cos> enabledCos = getEnabledCos(featureName,cosList);
        CosEntity cosEntity;
        long cosAccountCount = 0L;
        for (Cos cosInfo : enabledCos) {
            cosEntity = new CosEntity(cosInfo);
            cosAccountCount += getCosAccountsForFeature(cosEntity, featureName);
            Set<String> cosDomains = getCosDomains( cosEntity);
            cosAccountCount += getCosDomainAccountsForFeature(cosDomains, featureName);
        }
        long count = SearchDirectoryUtils.getAccountsOnCosCount(ldapFilterUtil.getFeatureAccountFilter(featureName).toString());
        count += cosAccountCount;
        return count;
    }

    private static List<Cos> getEnabledCos( String feature, List<Cos> allCos){
       // The COS named defaultExternal is always skipped. A feature counts as enabled only when
       // its value parses as "true".
       return allCos.stream().filter(cos-> !"defaultExternal".equals(cos.getName())).filter(cos -> Boolean.parseBoolean(cos.getAttr(feature))).collect(Collectors.toList());
    }

    /**
     * This is the attribute list requested for every COS: all packaging lists plus id and cn,
     * comma-joined. Duplicates across lists are kept.
     */
    private String buildFeaturesList() {
        List<String> allFeatures = new ArrayList<>();
        allFeatures.addAll(UsageReportingPackagingInfo.PE);
        allFeatures.addAll(UsageReportingPackagingInfo.SE);
        allFeatures.addAll(UsageReportingPackagingInfo.BEP);
        allFeatures.addAll(UsageReportingPackagingInfo.BE);
        allFeatures.addAll(UsageReportingPackagingInfo.OOE);
        allFeatures.addAll(UsageReportingPackagingInfo.BONO);
        allFeatures.addAll(UsageReportingPackagingInfo.ADVC);
        allFeatures.add(UsageCollectorConstants.LORLANIX_ID);
        allFeatures.add(UsageCollectorConstants.CN);
        return String.join(",",allFeatures);
    }
}
