// Stand-in for the host server's delivery context: what one delivery to several mailboxes shares;
// this stand-in shares nothing, so callers pass null.
package com.lorlanix.cs.mailbox;

public class DeliveryContext {
}
