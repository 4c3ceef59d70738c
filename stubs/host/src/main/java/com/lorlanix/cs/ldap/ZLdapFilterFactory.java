// Stand-in for the host server's LDAP filter factory.
package com.lorlanix.cs.ldap;

public class ZLdapFilterFactory {

    private static final ZLdapFilterFactory INSTANCE = new ZLdapFilterFactory();

    public static ZLdapFilterFactory getInstance() {
        return INSTANCE;
    }

    public String globalConfig() {
        return "(objectclass=lorlanixGlobalConfig)";
    }
}
