// Stand-in for the host server's TZID mapper: a zone id to its canonical id (ICU's canonical IANA
// id, so "US/Pacific" is "America/Los_Angeles"); ids that ICU does not know stay as they are.
package com.lorlanix.common.calendar;

public final class TZIDMapper {

    private TZIDMapper() {
    }

    public static String canonicalize(String tzid) {
        if (tzid == null) {
            return null;
        }
        String canonical = com.ibm.icu.util.TimeZone.getCanonicalID(tzid);
        return canonical != null ? canonical : tzid;
    }
}
