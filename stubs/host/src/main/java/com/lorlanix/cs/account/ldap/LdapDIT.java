// Stand-in for the host server's directory layout.
package com.lorlanix.cs.account.ldap;

public class LdapDIT {

    public String configBranchBaseDN() {
        return "cn=config,cn=lorlanix";
    }
}
