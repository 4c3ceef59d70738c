// Stand-in for the host server's LDAP filter: its string form.
package com.lorlanix.cs.ldap;

public class ZLdapFilter {

    private final String filter;

    public ZLdapFilter(String filter) {
        this.filter = filter;
    }

    public String toFilterString() {
        return filter;
    }

    @Override
    public String toString() {
        return filter;
    }
}
