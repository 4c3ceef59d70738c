// Stand-in for the host server's calendar helpers: the time zone of an account's preferences.
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.cs.account.Account;

import java.util.TimeZone;

public final class Util {

    private Util() {
    }

    /** The zone that the account's lorlanixPrefTimeZoneId names, else UTC. */
    public static ICalTimeZone getAccountTimeZone(Account account) {
        String id = account.getAttr("lorlanixPrefTimeZoneId");
        return new ICalTimeZone(TimeZone.getTimeZone(id == null ? "UTC" : id));
    }
}
