package com.lorlanix.zimbrasync.data;

import com.lorlanix.common.util.LorlanixLog;

/**
 * The body types of AirSyncBase (MS-ASAIRS): a device asks for one of them in a BodyPreference and
 * the server names the one it sends in Body/Type, by its number.
 */
public enum BodyType {
    PlainText(1), HTML(2), RTF(3), MIME(4);

    private final int value;

    private BodyType(int value) {
        this.value = value;
    }

    /**
     * The number of the type on the wire.
     */
    public static int getBodyType(BodyType type) {
        return type.value;
    }

    /**
     * The type of a number on the wire; a number that names no type is read as plain text.
     */
    public static BodyType getBodyType(int value) {
        for (BodyType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        LorlanixLog.sync.warn("unknown body type %d, using plain text", value);
        return PlainText;
    }
}
