// Stand-in for the host server's LDAP date helpers: dates in generalized time (RFC 4517 3.3.13), in UTC.
package com.lorlanix.cs.ldap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class LdapDateUtil {

    private LdapDateUtil() {
    }

    /** The date as yyyyMMddHHmmss'Z'. */
    public static String toGeneralizedTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
