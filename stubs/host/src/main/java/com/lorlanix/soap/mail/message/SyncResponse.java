// Stand-in for the host server's mail SyncResponse: <SyncResponse token=""><deleted ids=""/>
// <folder .../><m .../><cn .../><appt .../><task .../>...</SyncResponse>.
package com.lorlanix.soap.mail.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import com.lorlanix.soap.mail.type.CalendarItemInfo;
import com.lorlanix.soap.mail.type.ContactInfo;
import com.lorlanix.soap.mail.type.MessageSummary;
import com.lorlanix.soap.mail.type.SyncDeletedInfo;
import com.lorlanix.soap.mail.type.SyncFolder;
import com.lorlanix.soap.mail.type.TaskItemInfo;

@XmlRootElement(name = "SyncResponse", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class SyncResponse {

    @XmlAttribute(name = "token")
    private String token;
    @XmlElement(name = "deleted")
    private SyncDeletedInfo deleted;
    @XmlElements({
        @XmlElement(name = "folder", type = SyncFolder.class),
        @XmlElement(name = "m", type = MessageSummary.class),
        @XmlElement(name = "cn", type = ContactInfo.class),
        @XmlElement(name = "appt", type = CalendarItemInfo.class),
        @XmlElement(name = "task", type = TaskItemInfo.class)
    })
    private List<Object> items = new ArrayList<>();

    /** The change number to sync from next time. */
    public String getToken() {
        return token;
    }

    public SyncDeletedInfo getDeleted() {
        return deleted;
    }

    /** The changed folders and items, in order. */
    public List<Object> getItems() {
        return items;
    }
}
