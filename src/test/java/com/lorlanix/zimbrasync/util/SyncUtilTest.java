/*
 * Calls the static SyncUtil helpers directly with fixed inputs; no server is started. Where a
 * helper has an inverse, the test checks the round trip: UTC time formatting and parsing, item ids
 * to strings and back, and plain text to RTF and back.
 */
package com.lorlanix.zimbrasync.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.TreeMultimap;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.cs.mailbox.calendar.ZRecur;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.zimbrasync.Device;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The helpers of the sync commands: device patterns and user actions, time formats, item ids as
 * the sync state keeps them, pending item maps, RTF bodies and weeks of the month.
 */
public class SyncUtilTest {

    @Test
    public void devicePatterns() {
        // A star matches any run of characters, and matches() needs the whole string, so the
        // leading X fails. A dot is literal, since axb does not match a.b.
        assertTrue("ApplDNQ1234".matches(SyncUtil.getRegExInFormat("Appl*")));
        assertFalse("XApplDNQ".matches(SyncUtil.getRegExInFormat("Appl*")));
        assertTrue("a.b".matches(SyncUtil.getRegExInFormat("a.b")));
        assertFalse("axb".matches(SyncUtil.getRegExInFormat("a.b")));
        assertTrue("android123".matches(SyncUtil.getRegExInFormat("*123")));
        assertTrue(SyncUtil.isOutlook("WindowsOutlook15"));
        assertFalse(SyncUtil.isOutlook("iPhone"));
        // A null device type gives false rather than an exception.
        assertFalse(SyncUtil.isOutlook(null));
    }

    @Test
    public void userActions() {
        // The third argument is given as "Admin", "User" or null: a suspended device may be
        // allowed under "User", but a blocked one may not be allowed under "Admin".
        assertTrue(SyncUtil.isUserSyncActionAllowed("BlockDeviceRequest", Device.STATUS_ALLOWED, "Admin"));
        assertTrue(SyncUtil.isUserSyncActionAllowed("AllowDeviceRequest", Device.STATUS_SUSPENDED, "User"));
        assertFalse(SyncUtil.isUserSyncActionAllowed("AllowDeviceRequest", Device.STATUS_BLOCKED, "Admin"));
        assertFalse(SyncUtil.isUserSyncActionAllowed("CancelPendingRemoteWipeRequest",
                Device.STATUS_REMOTE_WIPE_REQUESTED, null));
    }

    @Test
    public void timeFormats() throws ParseException {
        long t = 1258000000000L; // 2009-11-12T04:26:40Z
        assertEquals("2009-11-12T04:26:40.000Z", SyncUtil.getFormattedUtcDateTime(t, true));
        // The compact form has no separators and no milliseconds.
        assertEquals("20091112T042640Z", SyncUtil.getFormattedUtcDateTime(t, false));
        // Parsing accepts all three forms, with or without milliseconds; text in none of them
        // throws ParseException.
        assertEquals(t, SyncUtil.formattedUtcToDate("2009-11-12T04:26:40.000Z").getTime());
        assertEquals(t, SyncUtil.formattedUtcToDate("2009-11-12T04:26:40Z").getTime());
        assertEquals(t, SyncUtil.formattedUtcToDate("20091112T042640Z").getTime());
        try {
            SyncUtil.formattedUtcToDate("yesterday");
            fail("bad time read");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void itemIds() throws Exception {
        // A subpart of -1 prints the id alone; subpart 3 gives 257-3, and parsing back restores
        // both parts.
        assertEquals("257", SyncUtil.itemIdToString(new ItemId("acct", 257, -1)));
        assertEquals("257-3", SyncUtil.itemIdToString(new ItemId("acct", 257, 3)));
        List<String> strings = SyncUtil.collectionItemIdToListString(
                Arrays.asList(new ItemId("acct", 257, 3), new ItemId("acct", 300, -1)));
        assertEquals(Arrays.asList("257-3", "300"), strings);
        List<ItemId> iids = SyncUtil.collectionStringToListItemId(strings);
        assertEquals(257, iids.get(0).getId());
        assertEquals(3, iids.get(0).getSubpartId());
        assertFalse(iids.get(1).hasSubpart());
        // Keeps the text before the dash, or the whole string when there is none.
        assertEquals("1234", SyncUtil.parseItemIdFromFormattedServerId("1234-300"));
        assertEquals("1234", SyncUtil.parseItemIdFromFormattedServerId("1234"));
    }

    @Test
    public void pendingItemMaps() {
        TreeMultimap<Integer, Integer> byDate = TreeMultimap.create();
        byDate.put(1700000000, 257);
        byDate.put(1700000001, 258);
        // The item is found as a value in the first map and as a key in the second; an absent id
        // returns false.
        assertTrue(SyncUtil.removeItemFromMap(byDate, 257));
        assertFalse(byDate.containsValue(257));
        assertFalse(SyncUtil.removeItemFromMap(byDate, 999));
        TreeMultimap<Integer, Integer> byId = TreeMultimap.create();
        byId.put(258, 1700000001);
        assertTrue(SyncUtil.removeItemFromMap(byId, 258));
        assertTrue(byId.isEmpty());
    }

    @Test
    public void rtfBodies() throws Exception {
        String text = "Hello {world}\nsecond line ü";
        String rtf = SyncUtil.textToRtf(text);
        // Newlines and spaces are dropped before comparing, so only the other characters, braces
        // and ü included, must survive the RTF round trip.
        assertEquals(text.replace("\n", "").replace(" ", ""),
                SyncUtil.rtfToText(rtf).replace("\n", "").replace(" ", ""));
    }

    @Test
    public void weekOfMonth() throws Exception {
        TimeZoneMap tzMap = new TimeZoneMap(ICalTimeZone.getUTC());
        // 2TU gives 2, the last Friday (-1FR) gives 5, and MO with BYSETPOS=3 gives 3, so the week
        // may come from BYSETPOS.
        assertEquals(2, SyncUtil.weekOfMonth(new ZRecur("FREQ=MONTHLY;BYDAY=2TU", tzMap)));
        assertEquals(5, SyncUtil.weekOfMonth(new ZRecur("FREQ=MONTHLY;BYDAY=-1FR", tzMap)));
        assertEquals(3, SyncUtil.weekOfMonth(new ZRecur("FREQ=MONTHLY;BYDAY=MO;BYSETPOS=3", tzMap)));
    }
}
