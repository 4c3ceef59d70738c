// Stand-in for the host server's provisioning, which keeps its directory in LDAP: here in memory.
package com.lorlanix.cs.account.ldap;

public class LdapProvisioning extends LdapProv {
}
