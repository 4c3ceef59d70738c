// Stand-in for the host server's LDAP search options: the visitor that receives each hit.
package com.lorlanix.cs.ldap;

import java.util.Map;

public class SearchLdapOptions {

    public abstract static class SearchLdapVisitor {

        private final boolean wantAttrMap;

        public SearchLdapVisitor() {
            this(true);
        }

        public SearchLdapVisitor(boolean wantAttrMap) {
            this.wantAttrMap = wantAttrMap;
        }

        /** Called for each hit; by default hands on to the form that the visitor asked for. */
        public void visit(String dn, Map<String, Object> attrs, IAttributes ldapAttrs) {
            if (wantAttrMap) {
                throw new UnsupportedOperationException("visit with the attribute map is not implemented");
            }
            visit(dn, ldapAttrs);
        }

        public void visit(String dn, IAttributes ldapAttrs) {
            throw new UnsupportedOperationException("visit without the attribute map is not implemented");
        }
    }
}
