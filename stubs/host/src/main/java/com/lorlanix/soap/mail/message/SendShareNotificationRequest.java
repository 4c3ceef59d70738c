// Stand-in for the host server's mail SendShareNotificationRequest: the kinds of share notice
// (<SendShareNotificationRequest action="edit|revoke|expire">; no action is a new share).
package com.lorlanix.soap.mail.message;

import javax.xml.bind.annotation.XmlEnum;

public class SendShareNotificationRequest {

    /** What happened to the share. */
    @XmlEnum
    public enum Action {
        edit, revoke, expire
    }

    private SendShareNotificationRequest() {
    }
}
