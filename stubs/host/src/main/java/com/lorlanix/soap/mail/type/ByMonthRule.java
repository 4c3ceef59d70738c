// Stand-in for the host server's SOAP BYMONTH of a recurrence rule: <bymonth molist="3,6"/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class ByMonthRule {

    @XmlAttribute(name = "molist")
    private String list;

    public ByMonthRule() {
    }

    public ByMonthRule(String list) {
        this.list = list;
    }

    public String getList() {
        return list;
    }

    public void setList(String list) {
        this.list = list;
    }

}
