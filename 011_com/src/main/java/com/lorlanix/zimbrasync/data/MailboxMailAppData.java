package com.lorlanix.zimbrasync.data;

/**
 * The application data of a message that is not one of its own properties: its categories.
 */
public class MailboxMailAppData extends MailboxAppData {

    public MailboxMailAppData() {
    }
}
