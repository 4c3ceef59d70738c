// Stand-in for the host server's SOAP free/busy of one user: <usr id="the name asked for"><f/><b/><t/><u/><n/>...</usr>.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

@XmlAccessorType(XmlAccessType.NONE)
public class FreeBusyUserInfo {

    @XmlAttribute(name = "id")
    private String id;
    @XmlElements({
        @XmlElement(name = "f", type = FreeBusyFREEslot.class),
        @XmlElement(name = "b", type = FreeBusyBUSYslot.class),
        @XmlElement(name = "t", type = FreeBusyBUSYTENTATIVEslot.class),
        @XmlElement(name = "u", type = FreeBusyBUSYUNAVAILABLEslot.class),
        @XmlElement(name = "n", type = FreeBusyNODATAslot.class)
    })
    private List<FreeBusySlot> elements = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<FreeBusySlot> getElements() {
        return elements;
    }

    public void addElement(FreeBusySlot value) {
        elements.add(value);
    }

}
