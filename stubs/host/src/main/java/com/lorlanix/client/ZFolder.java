// Stand-in for the host server's folder of the mailbox client: the ids of the system folders that
// new folders go under, and the kinds of item that a folder shows.
package com.lorlanix.client;

import com.lorlanix.cs.mailbox.Mailbox;

public class ZFolder {

    /** The top of the user's folders. */
    public static final String ID_ROOT = String.valueOf(Mailbox.ID_FOLDER_USER_ROOT);
    public static final String ID_BRIEFCASE = String.valueOf(Mailbox.ID_FOLDER_BRIEFCASE);

    /** The kind of item that a folder shows; the name is the request's view. */
    public enum View {
        message, document
    }
}
