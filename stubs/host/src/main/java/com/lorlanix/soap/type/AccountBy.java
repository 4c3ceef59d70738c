// Stand-in for the host server's SOAP account selector kinds.
package com.lorlanix.soap.type;

public enum AccountBy {
    id, name, adminName, appAdminName, foreignPrincipal, krb5Principal;

    public static AccountBy fromString(String s) {
        return valueOf(s);
    }
}
