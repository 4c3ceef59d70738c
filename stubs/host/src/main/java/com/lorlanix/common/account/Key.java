// Stand-in for the host server's keys by which directory entries are looked up.
package com.lorlanix.common.account;

/**
 * Lookup-key enums; each fromString is just valueOf, so an unknown or differently cased name
 * throws IllegalArgumentException.
 */
public interface Key {

    enum AccountBy {
        id, name, adminName, foreignPrincipal, krb5Principal, appAdminName;

        public static AccountBy fromString(String s) {
            return valueOf(s);
        }
    }

    enum CosBy {
        id, name;

        public static CosBy fromString(String s) {
            return valueOf(s);
        }
    }

    enum DomainBy {
        id, name, virtualHostname, krb5Realm, foreignName;

        public static DomainBy fromString(String s) {
            return valueOf(s);
        }
    }

    enum DistributionListBy {
        id, name;

        public static DistributionListBy fromString(String s) {
            return valueOf(s);
        }
    }

    enum ServerBy {
        id, name, serviceHostname;

        public static ServerBy fromString(String s) {
            return valueOf(s);
        }
    }
}
