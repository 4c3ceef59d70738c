// Stand-in for the host server's LDAP search options: the visitor that receives each hit.
package com.lorlanix.cs.ldap;

import java.util.Map;

public class SearchLdapOptions {

    public abstract static class SearchLdapVisitor {
        public abstract void visit(String dn, Map<String, Object> attrs, IAttributes ldapAttrs);
    }
}
