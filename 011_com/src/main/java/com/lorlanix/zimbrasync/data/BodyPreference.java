package com.lorlanix.zimbrasync.data;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.zimbrasync.util.SyncUtil;

/**
 * One AirSyncBase BodyPreference of a device: the body type it wants, how much of the body at most
 * (all of it when it names no size) and whether a body longer than that is to be left out
 * altogether (AllOrNone 1) rather than cut. The sync state keeps it in its encoded form,
 * "type:truncationSize:allOrNone".
 */
public class BodyPreference {

    private BodyType type = BodyType.PlainText;
    private int truncationSize = SyncUtil.MAX_MESSAGE_SIZE;
    private int allOrNone = 0;

    public BodyType getType() {
        return type;
    }

    public void setType(BodyType type) {
        this.type = type;
    }

    public int getTruncationSize() {
        return truncationSize;
    }

    public void setTruncationSize(int truncationSize) {
        this.truncationSize = truncationSize;
    }

    public int getAllOrNone() {
        return allOrNone;
    }

    public void setAllOrNone(int allOrNone) {
        this.allOrNone = allOrNone;
    }

    /**
     * For example "2:51200:0": HTML, at most 51200 bytes, cut when longer.
     */
    public String encode() {
        return BodyType.getBodyType(type) + ":" + truncationSize + ":" + allOrNone;
    }

    /**
     * Reads back what encode wrote.
     */
    public void decode(String encoded) throws ServiceException {
        String[] fields = encoded == null ? new String[0] : encoded.split(":");
        if (fields.length != 3) {
            throw ServiceException.PARSE_ERROR("invalid body preference: " + encoded, null);
        }
        try {
            type = BodyType.getBodyType(Integer.parseInt(fields[0]));
            truncationSize = Integer.parseInt(fields[1]);
            allOrNone = Integer.parseInt(fields[2]);
        } catch (NumberFormatException x) {
            throw ServiceException.PARSE_ERROR("invalid body preference: " + encoded, x);
        }
    }

    @Override
    public String toString() {
        return encode();
    }
}
