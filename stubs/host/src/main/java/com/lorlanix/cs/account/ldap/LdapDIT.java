// Stand-in for the host server's directory layout: where each kind of entry sits.
package com.lorlanix.cs.account.ldap;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Cos;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Group;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.ldap.LdapUtil;

/**
 * Derives each DN from the entry's name alone; account and group names must contain an @, and any
 * other kind gets a server DN.
 */
public class LdapDIT {

    public String configBranchBaseDN() {
        return "cn=config,cn=lorlanix";
    }

    String dn(NamedEntry entry) {
        if (entry instanceof Account) {
            Account account = (Account) entry;
            return "uid=" + account.getName().substring(0, account.getName().indexOf('@')) + ",ou=people,"
                    + LdapUtil.domainToDN(account.getDomainName());
        } else if (entry instanceof Group) {
            return "uid=" + entry.getName().substring(0, entry.getName().indexOf('@')) + ",ou=people,"
                    + LdapUtil.domainToDN(entry.getName().substring(entry.getName().indexOf('@') + 1));
        } else if (entry instanceof Cos) {
            return "cn=" + entry.getName() + ",cn=cos,cn=lorlanix";
        } else if (entry instanceof Domain) {
            return LdapUtil.domainToDN(entry.getName());
        }
        return "cn=" + entry.getName() + ",cn=servers,cn=lorlanix";
    }
}
