// Stand-in for the host server's record of a change of a mailbox of this server, whose items are
// the mailbox's own MailItems.
package com.lorlanix.cs.session;

public class PendingLocalModifications extends PendingModifications {
}
