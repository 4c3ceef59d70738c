// Stand-in for the host server's folder: a named item that holds other items; its own folder id is
// its parent's.
package com.lorlanix.cs.mailbox;

public class Folder extends MailItem {

    /** What a new folder is made with: its attributes, the kind of item it shows, flags and color. */
    public static class FolderOptions {
        private byte attributes;
        private MailItem.Type defaultView = MailItem.Type.UNKNOWN;
        private int flags;
        private long color = MailItem.DEFAULT_COLOR_RGB;

        public FolderOptions setAttributes(byte attributes) {
            this.attributes = attributes;
            return this;
        }

        public FolderOptions setDefaultView(MailItem.Type defaultView) {
            this.defaultView = defaultView;
            return this;
        }

        public FolderOptions setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public FolderOptions setColor(long color) {
            this.color = color;
            return this;
        }
    }

    Folder(Mailbox mailbox, int id, int parentId, String name, long date) {
        super(mailbox, id, Type.FOLDER, parentId, name, date);
    }
}
