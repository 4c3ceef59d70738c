// Stand-in for the host server's well-known time zones: the VTIMEZONEs of the server's time zone
// file, found by TZID or by an alias (a zone's Windows or IANA name, mapped with ICU), and zones
// that Java and ICU know by either name.
package com.lorlanix.common.calendar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZCalendarBuilder;
import com.lorlanix.common.calendar.ZCalendar.ZComponent;
import com.lorlanix.common.calendar.ZCalendar.ZVCalendar;
import com.lorlanix.common.service.ServiceException;

public final class WellKnownTimeZones {

    private static final Map<String, ICalTimeZone> zones = new ConcurrentHashMap<>();
    /** Other names of the loaded zones: alias to TZID. */
    private static final Map<String, String> aliases = new ConcurrentHashMap<>();

    private WellKnownTimeZones() {
    }

    /** Reads the VTIMEZONE components of the iCalendar file and keeps them by TZID and alias. */
    public static void loadFromFile(File tzFile) throws IOException, ServiceException {
        List<ZVCalendar> cals;
        try (InputStream in = new FileInputStream(tzFile)) {
            cals = ZCalendarBuilder.buildMulti(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (ZVCalendar cal : cals) {
            for (Iterator<ZComponent> it = cal.getComponentIterator(); it.hasNext(); ) {
                ZComponent comp = it.next();
                if (comp.getTok() != ICalTok.VTIMEZONE) {
                    continue;
                }
                ICalTimeZone tz = ICalTimeZone.fromVTimeZone(comp);
                String tzid = tz.getID();
                zones.put(tzid, tz);
                for (String alias : otherNames(tzid)) {
                    aliases.putIfAbsent(alias, tzid);
                }
            }
        }
    }

    /**
     * The zone of the TZID or alias: a loaded zone, else a zone that ICU knows by its Windows name
     * or Java by its id, under the name asked for; null for a null or unknown name.
     */
    public static ICalTimeZone getTimeZoneById(String tzid) {
        if (tzid == null) {
            return null;
        }
        ICalTimeZone tz = zones.get(tzid);
        if (tz != null) {
            return tz;
        }
        String id = aliases.get(tzid);
        if (id != null) {
            return zones.get(id);
        }
        String iana = com.ibm.icu.util.TimeZone.getIDForWindowsID(tzid, null);
        if (iana != null) {
            TimeZone zone = (TimeZone) TimeZone.getTimeZone(ZoneId.of(iana)).clone();
            zone.setID(tzid);
            ICalTimeZone windowsZone = new ICalTimeZone(zone);
            windowsZone.javaZoneId = iana;
            return windowsZone;
        }
        return ICalTimeZone.lookupByTZID(tzid);
    }

    /** The other names of a TZID: its Windows name for an IANA id, its IANA id for a Windows name. */
    static List<String> otherNames(String tzid) {
        List<String> names = new ArrayList<>();
        String windows = com.ibm.icu.util.TimeZone.getWindowsID(tzid);
        if (windows != null && !windows.equals(tzid)) {
            names.add(windows);
        }
        String iana = com.ibm.icu.util.TimeZone.getIDForWindowsID(tzid, null);
        if (iana != null && !iana.equals(tzid)) {
            names.add(iana);
        }
        for (Map.Entry<String, String> e : aliases.entrySet()) {
            if (e.getValue().equals(tzid) && !names.contains(e.getKey())) {
                names.add(e.getKey());
            }
        }
        return names;
    }
}
