// Stand-in for the host server's SOAP BYSETPOS of a recurrence rule: <bysetpos poslist="-1"/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class BySetPosRule {

    @XmlAttribute(name = "poslist")
    private String list;

    public BySetPosRule() {
    }

    public BySetPosRule(String list) {
        this.list = list;
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

}
