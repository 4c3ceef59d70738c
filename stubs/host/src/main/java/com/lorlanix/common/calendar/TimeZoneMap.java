// Stand-in for the host server's time zones of a calendar object: the zones its TZIDs name, and the
// local zone that floating times fall in.
package com.lorlanix.common.calendar;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TimeZoneMap implements Cloneable {

    private final Map<String, ICalTimeZone> zones = new LinkedHashMap<>();
    /** Each name a zone was added or looked up by, and the id of that zone. */
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final ICalTimeZone localTZ;

    public TimeZoneMap(ICalTimeZone localTZ) {
        this.localTZ = localTZ == null ? ICalTimeZone.getUTC() : localTZ;
    }

    /** The zone that times without a TZID and not in UTC are in. */
    public ICalTimeZone getLocalTimeZone() {
        return localTZ;
    }

    public void add(ICalTimeZone tz) {
        if (tz != null && tz.getID() != null) {
            zones.put(tz.getID(), tz);
            aliases.put(tz.getID(), tz.getID());
        }
    }

    /** Adds the other map's zones that this one lacks. */
    public void add(TimeZoneMap other) {
        if (other != null) {
            for (ICalTimeZone tz : other.zones.values()) {
                zones.putIfAbsent(tz.getID(), tz);
            }
        }
    }

    public boolean contains(ICalTimeZone tz) {
        return tz != null && zones.containsKey(tz.getID());
    }

    /** The zone of the TZID in this map, or null. */
    public ICalTimeZone getTimeZone(String tzid) {
        if (tzid == null) {
            return null;
        }
        String id = tzid.startsWith("/") ? tzid.substring(1) : tzid;
        ICalTimeZone tz = zones.get(id);
        if (tz == null) {
            for (Map.Entry<String, ICalTimeZone> e : zones.entrySet()) {
                if (e.getKey().equalsIgnoreCase(id)) {
                    return e.getValue();
                }
            }
        }
        return tz;
    }

    /** The zone of the TZID: from this map, else a known zone id (which is then added), else null. */
    public ICalTimeZone lookupAndAdd(String tzid) {
        ICalTimeZone tz = getTimeZone(tzid);
        if (tz == null) {
            tz = ICalTimeZone.lookupByTZID(tzid);
            if (tz != null && tz != ICalTimeZone.getUTC()) {
                add(tz);
                aliases.put(tzid, tz.getID());
            }
        }
        return tz;
    }

    public Iterator<ICalTimeZone> tzIterator() {
        return zones.values().iterator();
    }

    public Collection<ICalTimeZone> getAllTimeZones() {
        return zones.values();
    }

    @Override
    public TimeZoneMap clone() {
        TimeZoneMap copy = new TimeZoneMap(localTZ);
        copy.zones.putAll(zones);
        copy.aliases.putAll(aliases);
        return copy;
    }

    @Override
    public String toString() {
        return "TimeZoneMap" + zones.keySet() + " local=" + localTZ.getID();
    }

    /** The names that zones were added or looked up by, each with the id of its zone. */
    public Map<String, String> getAliasMap() {
        return new LinkedHashMap<>(aliases);
    }
}
