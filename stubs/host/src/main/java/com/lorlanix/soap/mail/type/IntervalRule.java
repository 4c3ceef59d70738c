// Stand-in for the host server's SOAP INTERVAL of a recurrence rule: <interval ival="n"/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class IntervalRule {

    @XmlAttribute(name = "ival")
    private int ival;

    public IntervalRule() {
    }

    public IntervalRule(int ival) {
        this.ival = ival;
    }

    public int getIval() {
        return ival;
    }

    public void setIval(int ival) {
        this.ival = ival;
    }

}
