// Stand-in for the host server's client appointment: a calendar item as the mail SOAP types give it,
// with its invites.
package com.lorlanix.client;

import com.lorlanix.soap.mail.type.CalendarItemInfo;
import com.lorlanix.soap.mail.type.Invitation;

import java.util.ArrayList;
import java.util.List;

public class ZAppointment {

    private final CalendarItemInfo info;
    private final List<ZInvite> invites = new ArrayList<>();

    public ZAppointment(CalendarItemInfo info) {
        this.info = info;
        for (Invitation inv : info.getInvites()) {
            invites.add(new ZInvite(inv));
        }
    }

    public String getId() {
        return info.getId();
    }

    public String getUid() {
        return info.getUid();
    }

    public String getFolderId() {
        return info.getFolder();
    }

    public String getFlags() {
        return info.getFlags();
    }

    public int getModifiedSequence() {
        return info.getModifiedSequence() == null ? 0 : info.getModifiedSequence();
    }

    public List<ZInvite> getInvites() {
        return invites;
    }
}
