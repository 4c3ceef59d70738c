// Stand-in for the host server's LDAP helpers.
package com.lorlanix.cs.ldap;

public final class LdapUtil {

    private LdapUtil() {
    }

    /** A new random id, as the directory gives its entries. */
    public static String generateUUID() {
        return java.util.UUID.randomUUID().toString();
    }

    /** example.com gives dc=example,dc=com. */
    public static String domainToDN(String domain) {
        return "dc=" + domain.replace(".", ",dc=");
    }
}
