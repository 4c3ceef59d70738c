// Stand-in for the host server's tag: a named item of the mailbox, with a color, that items carry by name.
package com.lorlanix.cs.mailbox;

public class Tag extends MailItem {

    private final byte color;

    Tag(Mailbox mailbox, int id, String name, byte color, long date) {
        super(mailbox, id, Type.TAG, Mailbox.ID_FOLDER_ROOT, name, date);
        this.color = color;
    }

    /** The tag's color, an index into the server's color list. */
    public byte getColor() {
        return color;
    }
}
