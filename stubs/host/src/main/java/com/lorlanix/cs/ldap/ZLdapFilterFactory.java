// Stand-in for the host server's LDAP filter factory: the filters as LDAP filter strings.
package com.lorlanix.cs.ldap;

import java.util.List;

public class ZLdapFilterFactory {

    /** What a search's filter is for, as the server's search logs name it. */
    public enum FilterId {
        ADMIN_SEARCH
    }

    private static final ZLdapFilterFactory INSTANCE = new ZLdapFilterFactory();

    /** Accounts that are neither calendar resources, system resources nor external virtual accounts. */
    private static final String INTERNAL_ACCOUNTS = "(objectClass=lorlanixAccount)(!(objectClass=lorlanixCalendarResource))"
            + "(!(lorlanixIsSystemResource=TRUE))(!(lorlanixIsExternalVirtualAccount=TRUE))";

    public static ZLdapFilterFactory getInstance() {
        return INSTANCE;
    }

    public String globalConfig() {
        return "(objectClass=lorlanixGlobalConfig)";
    }

    public ZLdapFilter allAccounts() {
        return new ZLdapFilter("(objectClass=lorlanixAccount)");
    }

    public ZLdapFilter allInternalAccountsExceptionFilter() {
        return new ZLdapFilter("(&" + INTERNAL_ACCOUNTS + ")");
    }

    /** Internal accounts of the class of service that have any of the attributes. */
    public ZLdapFilter cosAccountAttrPresenceFilter(String cosId, List<String> attrs) {
        return new ZLdapFilter("(&" + INTERNAL_ACCOUNTS + "(lorlanixCOSId=" + cosId + ")" + anyPresent(attrs) + ")");
    }

    /** Internal accounts with no class of service of their own that have any of the attributes. */
    public ZLdapFilter internalAccountsWithoutCosAttrPresenceFilter(List<String> attrs) {
        return new ZLdapFilter("(&" + INTERNAL_ACCOUNTS + "(!(lorlanixCOSId=*))" + anyPresent(attrs) + ")");
    }

    /** Internal accounts with no class of service of their own that have none of the attributes. */
    public ZLdapFilter internalAccountsWithoutCosAttrAbsenceFilter(List<String> attrs) {
        return new ZLdapFilter("(&" + INTERNAL_ACCOUNTS + "(!(lorlanixCOSId=*))(!" + anyPresent(attrs) + "))");
    }

    private static String anyPresent(List<String> attrs) {
        StringBuilder sb = new StringBuilder("(|");
        for (String attr : attrs) {
            sb.append('(').append(attr).append("=*)");
        }
        return sb.append(')').toString();
    }
}
