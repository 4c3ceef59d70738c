// Stand-in for the host server's address helpers.
package com.lorlanix.common.util;

public final class EmailUtil {

    private EmailUtil() {
    }

    /** The local part and the domain of an address, or null when it has no single '@' with both. */
    public static String[] getLocalPartAndDomain(String address) {
        int at = address == null ? -1 : address.indexOf('@');
        if (at <= 0 || at == address.length() - 1 || address.indexOf('@', at + 1) >= 0) {
            return null;
        }
        return new String[] { address.substring(0, at), address.substring(at + 1) };
    }

    /** The domain of an address when it has a dot in it, or null. */
    public static String getValidDomainPart(String address) {
        String[] parts = getLocalPartAndDomain(address);
        return parts == null || parts[1].indexOf('.') <= 0 ? null : parts[1];
    }
}
