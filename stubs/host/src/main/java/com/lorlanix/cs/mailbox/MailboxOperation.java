// Stand-in for the host server's kinds of mailbox operation.
package com.lorlanix.cs.mailbox;

public enum MailboxOperation {
    MoveBlobs, CreateMessage, CreateFolder, SaveDocument, Delete
}
