// Stand-in for the host server's writer of directory search filters as LDAP filters (RFC 4515).
package com.lorlanix.cs.account.ldap;

import com.lorlanix.cs.account.AttributeClass;
import com.lorlanix.cs.account.EntrySearchFilter;

/**
 * Turns one filter term into an LDAP filter string with its value escaped; gt and lt become ge or
 * le with the equal value excluded.
 */
public final class LdapEntrySearchFilter {

    private LdapEntrySearchFilter() {
    }

    /** The filter for the calendar resources that the filter's term selects. */
    public static String toLdapCalendarResourcesFilter(EntrySearchFilter filter) {
        return "(&(objectClass=" + AttributeClass.OC_lorlanixCalendarResource + ")" + toLdapFilter(filter.getTerm()) + ")";
    }

    private static String toLdapFilter(EntrySearchFilter.Term term) {
        EntrySearchFilter.Single single = (EntrySearchFilter.Single) term;
        String attr = single.getLhs();
        String value = com.unboundid.ldap.sdk.Filter.encodeValue(single.getRhs());
        String filter;
        switch (single.getOperator().toLowerCase()) {
        case "has":
            filter = "(" + attr + "=*" + value + "*)";
            break;
        case "startswith":
            filter = "(" + attr + "=" + value + "*)";
            break;
        case "endswith":
            filter = "(" + attr + "=*" + value + ")";
            break;
        case "ge":
            filter = "(" + attr + ">=" + value + ")";
            break;
        case "le":
            filter = "(" + attr + "<=" + value + ")";
            break;
        case "gt":
            filter = "(&(" + attr + ">=" + value + ")(!(" + attr + "=" + value + ")))";
            break;
        case "lt":
            filter = "(&(" + attr + "<=" + value + ")(!(" + attr + "=" + value + ")))";
            break;
        default:
            filter = "(" + attr + "=" + value + ")";
            break;
        }
        return single.isNegation() ? "(!" + filter + ")" : filter;
    }
}
