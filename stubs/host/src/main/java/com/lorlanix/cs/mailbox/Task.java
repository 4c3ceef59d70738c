// Stand-in for the host server's task: a calendar item of VTODO invites.
package com.lorlanix.cs.mailbox;

public class Task extends CalendarItem {

    Task(Mailbox mailbox, int id, int folderId, String subject, long date) {
        super(mailbox, id, Type.TASK, folderId, subject, date);
    }
}
