package com.lorlanix.zimbrasync.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The UID an invite of an orphan calendar item is sent to a device with. Such an item holds
 * instances of a series without the series, and each of them goes to the device as an item of its
 * own, so each gets a UID of its own: the item's UID followed by the mail item id of the invite.
 */
public class InviteUid {

    private static final String SEPARATOR = "_orphan_";
    private static final Pattern ORPHAN_UID = Pattern.compile("(.+)" + SEPARATOR + "(\\d{1,9})");

    private final String uid;
    private final int mailItemId;

    private InviteUid(String uid, int mailItemId) {
        this.uid = uid;
        this.mailItemId = mailItemId;
    }

    /**
     * The UID of the invite with the mail item id.
     */
    static String makeOrphanInviteUid(String uid, int mailItemId) {
        return uid + SEPARATOR + mailItemId;
    }

    /**
     * Reads a UID that a device sent: an orphan invite's UID, or any other UID.
     */
    public static InviteUid parseOrphanInviteUid(String uid) {
        Matcher m = ORPHAN_UID.matcher(uid);
        if (m.matches()) {
            return new InviteUid(m.group(1), Integer.parseInt(m.group(2)));
        }
        return new InviteUid(uid, -1);
    }

    public boolean isOrphanInvite() {
        return mailItemId > 0;
    }

    /**
     * The UID of the calendar item.
     */
    public String getUid() {
        return uid;
    }

    /**
     * The mail item id of the orphan invite, -1 for another UID.
     */
    public int getMailItemId() {
        return mailItemId;
    }
}
