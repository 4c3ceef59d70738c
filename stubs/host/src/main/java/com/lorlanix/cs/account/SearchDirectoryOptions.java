// Stand-in for the host server's directory search options: what kinds of entry, in which domain,
// matching which LDAP filter, sorted by which attribute.
package com.lorlanix.cs.account;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import com.lorlanix.cs.ldap.ZLdapFilterFactory.FilterId;

public class SearchDirectoryOptions {

    /** The kinds of directory entry. */
    public enum ObjectType {
        accounts, distributionlists, resources, domains, coses
    }

    public enum SortOpt {
        NO_SORT, SORT_ASCENDING, SORT_DESCENDING
    }

    private Domain domain;
    private Set<ObjectType> types = EnumSet.noneOf(ObjectType.class);
    private FilterId filterId;
    private String filterString;
    private String[] returnAttrs;
    private SortOpt sortOpt = SortOpt.NO_SORT;
    private String sortAttr;
    private boolean convertIDNToAscii;

    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }

    public Set<ObjectType> getTypes() {
        return types;
    }

    public void setTypes(ObjectType... types) {
        this.types = types.length == 0 ? EnumSet.noneOf(ObjectType.class) : EnumSet.copyOf(Arrays.asList(types));
    }

    public FilterId getFilterId() {
        return filterId;
    }

    public String getFilterString() {
        return filterString;
    }

    /** The LDAP filter of the search, and what the search is for. */
    public void setFilterString(FilterId filterId, String filterString) {
        this.filterId = filterId;
        this.filterString = filterString;
    }

    public String[] getReturnAttrs() {
        return returnAttrs;
    }

    public void setReturnAttrs(String[] returnAttrs) {
        this.returnAttrs = returnAttrs;
    }

    public SortOpt getSortOpt() {
        return sortOpt;
    }

    public void setSortOpt(SortOpt sortOpt) {
        this.sortOpt = sortOpt;
    }

    public String getSortAttr() {
        return sortAttr;
    }

    public void setSortAttr(String sortAttr) {
        this.sortAttr = sortAttr;
    }

    public boolean isConvertIDNToAscii() {
        return convertIDNToAscii;
    }

    public void setConvertIDNToAscii(boolean convertIDNToAscii) {
        this.convertIDNToAscii = convertIDNToAscii;
    }
}
