// Stand-in for the host server's SOAP contact: <cn id="" l="folder"/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class ContactInfo {

    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "l")
    private String folder;

    public String getId() {
        return id;
    }

    public String getFolder() {
        return folder;
    }
}
