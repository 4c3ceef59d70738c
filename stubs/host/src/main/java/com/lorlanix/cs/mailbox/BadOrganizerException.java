// Stand-in for the host server's refusal of an invite's organizer: an organizer that may not be set
// (such as a change of the organizer of an existing appointment).
package com.lorlanix.cs.mailbox;

public class BadOrganizerException extends MailServiceException {

    private static final long serialVersionUID = 1L;

    public static final String BAD_ORGANIZER = "mail.BAD_ORGANIZER";

    public BadOrganizerException(String message) {
        super(message, BAD_ORGANIZER, false);
    }
}
