// Stand-in for the host server's kinds of directory object that can be counted.
package com.lorlanix.soap.admin.type;

public enum CountObjectsType {
    internalUserAccount,
    internalArchivingAccount,
    internalUserAccountX,
    internalUserAccountsByCosWithLdapFeature,
    internalUserAccountsByCosesWithLdapFeature,
    internalUserAccountsWithLdapFeatureCheck
}
