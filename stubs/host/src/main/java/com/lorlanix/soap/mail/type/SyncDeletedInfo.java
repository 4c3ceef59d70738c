// Stand-in for the host server's SOAP deletions of a sync: <deleted ids="id,id,..."/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class SyncDeletedInfo {

    @XmlAttribute(name = "ids", required = true)
    private String ids;

    /** The ids of the deleted items, comma-separated. */
    public String getIds() {
        return ids;
    }
}
