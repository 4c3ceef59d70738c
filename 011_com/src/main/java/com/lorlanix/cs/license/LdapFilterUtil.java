/*
 * Builds unboundid LDAP filters for usage collection. Fixed filters select COS, domain,
 * global-config and account entries by object class. An exclusion filter drops system accounts,
 * system resources, calendar resources and external virtual accounts. Helpers combine these with
 * per-call criteria. The filters live in static fields that the constructor assigns, so each new
 * instance rebuilds them for every holder, and the getters return null until one instance exists.
 */
package com.lorlanix.cs.license;

import com.unboundid.ldap.sdk.Filter;
import com.lorlanix.cs.license.constants.UsageCollectorConstants;

import java.util.List;

public class LdapFilterUtil {

    private static Filter accountExceptionsFilter;
    private static Filter allInternalAccountsFilter;
    private static Filter allCOSFilter;
    private static Filter allDomainFilter;
    private static Filter allAccountsFilter;
    private static Filter globalConfigFilter;
    private static Filter defaultCOSDomainFilter;

    public LdapFilterUtil() {
        //LDAP filters to collect all required attributes generation.
        allCOSFilter = Filter.createEqualityFilter(UsageCollectorConstants.OBJECT_CLASS,
                UsageCollectorConstants.OBJECT_CLASSES.COS.getValue());

        allDomainFilter = Filter.createEqualityFilter(UsageCollectorConstants.OBJECT_CLASS,
                UsageCollectorConstants.OBJECT_CLASSES.DOMAIN.getValue());

        globalConfigFilter = Filter.createEqualityFilter(UsageCollectorConstants.OBJECT_CLASS,
                UsageCollectorConstants.OBJECT_CLASSES.GLOBAL_CONFIG.getValue());

        allAccountsFilter = Filter.createEqualityFilter(UsageCollectorConstants.OBJECT_CLASS,
                UsageCollectorConstants.OBJECT_CLASSES.ACCOUNT.getValue());

        // An entry passes only if none of the four clauses matches: SYSTEM_ACCOUNT, SYSTEM_RES or
        // EXT_VIRTUAL_ACCOUNT equal to TRUE_STR, or object class CAL_RESOURCE.
        accountExceptionsFilter = Filter.createANDFilter(
                Filter.createNOTFilter(Filter.createEqualityFilter(
                        UsageCollectorConstants.ACCOUNT_TYPE_ATTRS.SYSTEM_ACCOUNT.getValue(), UsageCollectorConstants.TRUE_STR)),
                Filter.createNOTFilter(Filter.createEqualityFilter(
                        UsageCollectorConstants.ACCOUNT_TYPE_ATTRS.SYSTEM_RES.getValue(), UsageCollectorConstants.TRUE_STR)),
                Filter.createNOTFilter(Filter.createEqualityFilter(
                        UsageCollectorConstants.OBJECT_CLASS,
                        UsageCollectorConstants.OBJECT_CLASSES.CAL_RESOURCE.getValue())),
                Filter.createNOTFilter(Filter.createEqualityFilter(
                        UsageCollectorConstants.ACCOUNT_TYPE_ATTRS.EXT_VIRTUAL_ACCOUNT.getValue(), UsageCollectorConstants.TRUE_STR)));
        // Built from the filters assigned above, so this must stay after them.
        allInternalAccountsFilter = Filter.createANDFilter(allAccountsFilter, accountExceptionsFilter);
        // Matches domain entries that lack the default COS id attribute.
        defaultCOSDomainFilter = Filter.createANDFilter(Filter.createNOTFilter(
                Filter.createPresenceFilter(UsageCollectorConstants.LORLANIX_DOMAIN_DEFUALT_COS_ID)), allDomainFilter);
    }

    public Filter getAllAccountsFilter() {
        return allAccountsFilter;
    }

    public Filter getAccountExceptionsFilter() {
        return accountExceptionsFilter;
    }

    /**
     * Changes the shared static field; allInternalAccountsFilter keeps its earlier value because
     * it is not rebuilt here.
     */
    public void setAccountExceptionsFilter(Filter accountExceptionsFilter) {
        LdapFilterUtil.accountExceptionsFilter = accountExceptionsFilter;
    }

    public Filter getAllInternalAccountsFilter() {
        return allInternalAccountsFilter;
    }

    public void setAllInternalAccountsFilter(Filter allInternalAccountsFilter) {
        LdapFilterUtil.allInternalAccountsFilter = allInternalAccountsFilter;
    }

    public Filter getAllCOSFilter() {
        return allCOSFilter;
    }

    public Filter getAllDomainFilter() {
        return allDomainFilter;
    }

    public Filter getGlobalConfigFilter() {
        return globalConfigFilter;
    }

    public Filter getDefaultCOSDomainFilter() {
        return defaultCOSDomainFilter;
    }

    /**
     * Built on each call from the current allInternalAccountsFilter, so a later setter call takes
     * effect here.
     */
    public Filter getCosAccountsFilter(String cosId) {
        Filter cos2Accounts = Filter.createANDFilter(Filter.createEqualityFilter(
                UsageCollectorConstants.LORLANIX_COS_ID, cosId),
                allInternalAccountsFilter);
        return cos2Accounts;
    }

    /**
     * Nests AND filters left to right: ["a","b","c"] gives AND(AND(AND(NOT a), NOT b), NOT c),
     * matching entries where none of the attributes is present. An empty list returns null.
     */
    public Filter getAttributesUnsetFilter(List<String> attrNameList) {
        Filter attrAbsenceFilter = null;
        if (attrNameList.size() >= 1) {
            attrAbsenceFilter = Filter.createANDFilter(Filter.createNOTFilter(
                    Filter.createPresenceFilter(attrNameList.get(0))));
            for (int i=1; i<attrNameList.size(); i++) {
                attrAbsenceFilter = Filter.createANDFilter(attrAbsenceFilter,
                        Filter.createNOTFilter(Filter.createPresenceFilter(attrNameList.get(i))));
            }
        }
        return attrAbsenceFilter;
    }

    /**
     * Same nesting with OR: ["a","b"] gives OR(OR(a), b), matching entries where any attribute is
     * present; an empty list returns null.
     */
    public Filter getAttributesSetFilter(List<String> attrNameList) {
        Filter attrPresnceFilter = null;
        if (attrNameList.size() >= 1) {
            attrPresnceFilter = Filter.createORFilter(Filter.createPresenceFilter(attrNameList.get(0)));
            for (int i=1; i<attrNameList.size(); i++) {
                attrPresnceFilter = Filter.createORFilter(attrPresnceFilter,
                        Filter.createPresenceFilter(attrNameList.get(i)));
            }
        }
        return attrPresnceFilter;
    }
    /**
     * Matches COS entries whose feature attribute equals TRUE_STR.
     */
    public Filter getFeatureCOSFilter(String feature) {
        return Filter.createANDFilter(allCOSFilter, Filter.createEqualityFilter(feature,
                UsageCollectorConstants.TRUE_STR));
    }

    /**
     * Matches internal accounts, after the exclusions, whose feature attribute equals TRUE_STR.
     */
    public Filter getFeatureAccountFilter(String feature) {
        return Filter.createANDFilter(allInternalAccountsFilter, Filter.createEqualityFilter(feature,
                UsageCollectorConstants.TRUE_STR));
    }
}
