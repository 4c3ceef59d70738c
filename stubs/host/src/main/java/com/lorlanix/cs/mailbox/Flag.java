// Stand-in for the host server's flags: the bits of an item's flag bitmask, and the flags by name
// with the character that stands for each in a flags string.
package com.lorlanix.cs.mailbox;

public final class Flag {

    public static final int BITMASK_FROM_ME = 1 << 1;
    public static final int BITMASK_ATTACHED = 1 << 2;
    public static final int BITMASK_REPLIED = 1 << 3;
    public static final int BITMASK_FORWARDED = 1 << 4;
    public static final int BITMASK_DRAFT = 1 << 6;
    public static final int BITMASK_DELETED = 1 << 7;
    public static final int BITMASK_NOTIFIED = 1 << 8;
    public static final int BITMASK_UNREAD = 1 << 9;
    public static final int BITMASK_HIGH_PRIORITY = 1 << 10;
    public static final int BITMASK_LOW_PRIORITY = 1 << 11;
    public static final int BITMASK_FLAGGED = 1 << 12;

    public enum FlagInfo {
        FROM_ME('s', BITMASK_FROM_ME), ATTACHED('a', BITMASK_ATTACHED), REPLIED('r', BITMASK_REPLIED),
        FORWARDED('w', BITMASK_FORWARDED), DRAFT('d', BITMASK_DRAFT), DELETED('x', BITMASK_DELETED),
        NOTIFIED('n', BITMASK_NOTIFIED), UNREAD('u', BITMASK_UNREAD), HIGH_PRIORITY('!', BITMASK_HIGH_PRIORITY),
        LOW_PRIORITY('?', BITMASK_LOW_PRIORITY), FLAGGED('f', BITMASK_FLAGGED);

        private final char ch;
        private final int bitmask;

        FlagInfo(char ch, int bitmask) {
            this.ch = ch;
            this.bitmask = bitmask;
        }

        /** The character of the flag in a flags string. */
        public char getChar() {
            return ch;
        }

        public int toBitmask() {
            return bitmask;
        }
    }

    private Flag() {
    }
}
