// Stand-in for the host server's appointment: a calendar item of VEVENT invites.
package com.lorlanix.cs.mailbox;

public class Appointment extends CalendarItem {

    Appointment(Mailbox mailbox, int id, int folderId, String subject, long date) {
        super(mailbox, id, Type.APPOINTMENT, folderId, subject, date);
    }
}
