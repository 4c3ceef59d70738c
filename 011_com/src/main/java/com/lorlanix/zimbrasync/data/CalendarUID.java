package com.lorlanix.zimbrasync.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;

/**
 * The global object id by which Outlook and ActiveSync devices name a meeting (MS-OXOCAL,
 * PidLidGlobalObjectId; Email's GlobalObjId is it in base64): a class id, the date of the instance
 * for an exception (zero otherwise), a time stamp, and the data, which is either the vCal-Uid
 * marker followed by an iCalendar UID, or an id of Outlook's own, whose UID is then the whole
 * object id in hex.
 */
public class CalendarUID {

    private static final byte[] CLASS_ID = { 0x04, 0x00, 0x00, 0x00, (byte) 0x82, 0x00, (byte) 0xE0, 0x00, 0x74,
            (byte) 0xC5, (byte) 0xB7, 0x10, 0x1A, (byte) 0x82, (byte) 0xE0, 0x08 };
    private static final String CLASS_ID_HEX = "040000008200E00074C5B7101A82E008";
    private static final byte[] VCAL_UID = "vCal-Uid".getBytes(StandardCharsets.US_ASCII);
    /** Where the instance date, the data size and the data start. */
    private static final int INSTANCE_DATE = 16;
    private static final int DATA_SIZE = 36;
    private static final int DATA = 40;

    /**
     * The meeting an object id names: its UID, and for an exception the date of the instance.
     */
    public static class InviteStub {
        private final String uid;
        private final int year;
        private final int month;
        private final int day;

        InviteStub(String uid, int year, int month, int day) {
            this.uid = uid;
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public String getUid() {
            return uid;
        }

        public boolean isException() {
            return year != 0;
        }

        /**
         * Whether the recurrence id (UTC milliseconds) falls on the instance's date in UTC.
         */
        public boolean isEquivRecurrenceId(long recurIdTime) {
            return isEquivRecurrenceId(recurIdTime, TimeZone.getTimeZone("UTC"));
        }

        /**
         * Whether the recurrence id falls on the instance's date in the zone.
         */
        public boolean isEquivRecurrenceId(long recurIdTime, TimeZone tz) {
            Calendar cal = new GregorianCalendar(tz);
            cal.setTimeInMillis(recurIdTime);
            return cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) + 1 == month
                    && cal.get(Calendar.DAY_OF_MONTH) == day;
        }
    }

    /**
     * The object id of the UID, in base64, for the instance that starts at recurIdTime (UTC
     * milliseconds), or for the whole meeting when it is 0.
     */
    public static String uidToGlobalObjId(String uid, long recurIdTime) {
        byte[] id;
        if (uid.length() > CLASS_ID_HEX.length() && uid.toUpperCase(Locale.ENGLISH).startsWith(CLASS_ID_HEX)
                && uid.matches("[0-9A-Fa-f]+") && uid.length() % 2 == 0) {
            // a UID that Outlook made is the object id itself
            id = fromHex(uid);
        } else {
            byte[] uidBytes = uid.getBytes(StandardCharsets.UTF_8);
            ByteBuffer buf = ByteBuffer.allocate(DATA + VCAL_UID.length + 4 + uidBytes.length + 1)
                    .order(ByteOrder.LITTLE_ENDIAN);
            buf.put(CLASS_ID);
            buf.putInt(0);
            buf.putLong(toFileTime(System.currentTimeMillis()));
            buf.putLong(0);
            buf.putInt(VCAL_UID.length + 4 + uidBytes.length + 1);
            buf.put(VCAL_UID);
            buf.putInt(1);
            buf.put(uidBytes);
            buf.put((byte) 0);
            id = buf.array();
        }
        if (recurIdTime != 0 && id.length >= DATA) {
            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(recurIdTime);
            int year = cal.get(Calendar.YEAR);
            id[INSTANCE_DATE] = (byte) (year >> 8);
            id[INSTANCE_DATE + 1] = (byte) year;
            id[INSTANCE_DATE + 2] = (byte) (cal.get(Calendar.MONTH) + 1);
            id[INSTANCE_DATE + 3] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        }
        return Base64.encodeBase64String(id);
    }

    /**
     * The meeting of an object id, in binary.
     */
    public static InviteStub makeInviteIdFromGlobalObjId(byte[] globalObjId) {
        return new InviteStub(uidOf(globalObjId), 0, 0, 0);
    }

    /**
     * The meeting of an object id as a UID names it: an object id in hex, or any other UID.
     */
    public static InviteStub makeInviteIdFromGlobalObjId(String uid) {
        if (uid.toUpperCase(Locale.ENGLISH).startsWith(CLASS_ID_HEX) && uid.matches("[0-9A-Fa-f]+")
                && uid.length() % 2 == 0) {
            return makeInviteIdFromGlobalObjId(fromHex(uid));
        }
        return new InviteStub(uid, 0, 0, 0);
    }

    /**
     * The meeting of the object id of an exception, with the date of its instance.
     */
    public static InviteStub makeInviteIdFromExceptionGlobalObjId(byte[] globalObjId) {
        int year = 0;
        int month = 0;
        int day = 0;
        if (globalObjId.length >= DATA) {
            year = ((globalObjId[INSTANCE_DATE] & 0xff) << 8) | (globalObjId[INSTANCE_DATE + 1] & 0xff);
            month = globalObjId[INSTANCE_DATE + 2] & 0xff;
            day = globalObjId[INSTANCE_DATE + 3] & 0xff;
        }
        return new InviteStub(uidOf(globalObjId), year, month, day);
    }

    /**
     * The UID in a vCal-Uid object id; otherwise the object id without its instance date, in hex.
     */
    private static String uidOf(byte[] id) {
        if (id.length >= DATA) {
            int size = ByteBuffer.wrap(id, DATA_SIZE, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (size > VCAL_UID.length + 4 && DATA + size <= id.length && startsWith(id, DATA, VCAL_UID)) {
                int start = DATA + VCAL_UID.length + 4;
                int end = DATA + size;
                // the UID ends with a NUL
                while (end > start && id[end - 1] == 0) {
                    end--;
                }
                return new String(id, start, end - start, StandardCharsets.UTF_8);
            }
        }
        byte[] copy = id.clone();
        if (copy.length >= DATA) {
            for (int i = INSTANCE_DATE; i < INSTANCE_DATE + 4; i++) {
                copy[i] = 0;
            }
        }
        return toHex(copy);
    }

    private static boolean startsWith(byte[] data, int offset, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (data[offset + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 100-nanosecond intervals since 1601-01-01.
     */
    private static long toFileTime(long millis) {
        return (millis + 11644473600000L) * 10000L;
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
