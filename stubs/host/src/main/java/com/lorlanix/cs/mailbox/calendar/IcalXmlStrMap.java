// Stand-in for the host server's map between iCalendar values and the short codes the server keeps
// (PARTSTAT ACCEPTED is AC, ROLE OPT-PARTICIPANT is OPT, STATUS CANCELLED is CANC, ...).
package com.lorlanix.cs.mailbox.calendar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class IcalXmlStrMap {

    public static final String PARTSTAT_NEEDS_ACTION = "NE";
    public static final String PARTSTAT_ACCEPTED = "AC";
    public static final String PARTSTAT_TENTATIVE = "TE";
    public static final String PARTSTAT_DECLINED = "DE";
    public static final String PARTSTAT_DELEGATED = "DG";
    public static final String PARTSTAT_COMPLETED = "CO";
    public static final String PARTSTAT_IN_PROCESS = "IN";

    public static final String ROLE_CHAIR = "CHA";
    public static final String ROLE_REQUIRED = "REQ";
    public static final String ROLE_OPTIONAL = "OPT";
    public static final String ROLE_NON_PARTICIPANT = "NON";

    public static final String CUTYPE_INDIVIDUAL = "IND";
    public static final String CUTYPE_GROUP = "GRO";
    public static final String CUTYPE_RESOURCE = "RES";
    public static final String CUTYPE_ROOM = "ROO";
    public static final String CUTYPE_UNKNOWN = "UNK";

    public static final String STATUS_TENTATIVE = "TENT";
    public static final String STATUS_CONFIRMED = "CONF";
    public static final String STATUS_CANCELLED = "CANC";
    public static final String STATUS_NEEDS_ACTION = "NEED";
    public static final String STATUS_COMPLETED = "COMP";
    public static final String STATUS_IN_PROCESS = "INPR";
    public static final String STATUS_DEFERRED = "DEFERRED";

    public static final String FBTYPE_FREE = "F";
    public static final String FBTYPE_BUSY = "B";
    public static final String FBTYPE_BUSY_TENTATIVE = "T";
    public static final String FBTYPE_BUSY_UNAVAILABLE = "O";

    public static final String TRANSP_OPAQUE = "O";
    public static final String TRANSP_TRANSPARENT = "T";

    public static final String CLASS_PUBLIC = "PUB";
    public static final String CLASS_PRIVATE = "PRI";
    public static final String CLASS_CONFIDENTIAL = "CON";

    /** The code of each iCalendar value (kind:VALUE), and the iCalendar value of each code (kind:code). */
    private static final Map<String, String> TO_XML = new HashMap<>();
    private static final Map<String, String> TO_ICAL = new HashMap<>();

    private static void map(String kind, String ical, String xml) {
        TO_XML.put(kind + ":" + ical, xml);
        TO_ICAL.put(kind + ":" + xml, ical);
    }

    static {
        map("PARTSTAT", "NEEDS-ACTION", PARTSTAT_NEEDS_ACTION);
        map("PARTSTAT", "ACCEPTED", PARTSTAT_ACCEPTED);
        map("PARTSTAT", "TENTATIVE", PARTSTAT_TENTATIVE);
        map("PARTSTAT", "DECLINED", PARTSTAT_DECLINED);
        map("PARTSTAT", "DELEGATED", PARTSTAT_DELEGATED);
        map("PARTSTAT", "COMPLETED", PARTSTAT_COMPLETED);
        map("PARTSTAT", "IN-PROCESS", PARTSTAT_IN_PROCESS);
        map("ROLE", "CHAIR", ROLE_CHAIR);
        map("ROLE", "REQ-PARTICIPANT", ROLE_REQUIRED);
        map("ROLE", "OPT-PARTICIPANT", ROLE_OPTIONAL);
        map("ROLE", "NON-PARTICIPANT", ROLE_NON_PARTICIPANT);
        map("CUTYPE", "INDIVIDUAL", CUTYPE_INDIVIDUAL);
        map("CUTYPE", "GROUP", CUTYPE_GROUP);
        map("CUTYPE", "RESOURCE", CUTYPE_RESOURCE);
        map("CUTYPE", "ROOM", CUTYPE_ROOM);
        map("CUTYPE", "UNKNOWN", CUTYPE_UNKNOWN);
        map("STATUS", "TENTATIVE", STATUS_TENTATIVE);
        map("STATUS", "CONFIRMED", STATUS_CONFIRMED);
        map("STATUS", "CANCELLED", STATUS_CANCELLED);
        map("STATUS", "NEEDS-ACTION", STATUS_NEEDS_ACTION);
        map("STATUS", "COMPLETED", STATUS_COMPLETED);
        map("STATUS", "IN-PROCESS", STATUS_IN_PROCESS);
        map("STATUS", "X-DEFERRED", STATUS_DEFERRED);
        map("TRANSP", "OPAQUE", TRANSP_OPAQUE);
        map("TRANSP", "TRANSPARENT", TRANSP_TRANSPARENT);
        map("CLASS", "PUBLIC", CLASS_PUBLIC);
        map("CLASS", "PRIVATE", CLASS_PRIVATE);
        map("CLASS", "CONFIDENTIAL", CLASS_CONFIDENTIAL);
        map("FBTYPE", "FREE", FBTYPE_FREE);
        map("FBTYPE", "BUSY", FBTYPE_BUSY);
        map("FBTYPE", "BUSY-TENTATIVE", FBTYPE_BUSY_TENTATIVE);
        map("FBTYPE", "BUSY-UNAVAILABLE", FBTYPE_BUSY_UNAVAILABLE);
    }

    /** The kind (PARTSTAT, ROLE, ...) whose codes this map checks. */
    private final String kind;

    private IcalXmlStrMap() {
        this(null);
    }

    private IcalXmlStrMap(String kind) {
        this.kind = kind;
    }

    /** Whether the value is a code of this map's kind. */
    public boolean validXml(String xmlValue) {
        return xmlValue != null && TO_ICAL.containsKey(kind + ":" + xmlValue);
    }

    /** The code of the iCalendar value of the kind (PARTSTAT, ROLE, ...); an unknown value stays as it is. */
    public static String toXml(String kind, String icalValue) {
        if (icalValue == null) {
            return null;
        }
        String xml = TO_XML.get(kind + ":" + icalValue.toUpperCase(Locale.ROOT));
        return xml != null ? xml : icalValue;
    }

    /** The iCalendar value of the code of the kind; an unknown code stays as it is. */
    public static String toIcal(String kind, String xmlValue) {
        if (xmlValue == null) {
            return null;
        }
        String ical = TO_ICAL.get(kind + ":" + xmlValue);
        return ical != null ? ical : xmlValue;
    }
}
