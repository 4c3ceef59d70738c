// Stand-in for the host server's SOAP free/busy interval: s and e in UTC milliseconds; each kind is a subclass with its status code.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class FreeBusySlot {

    @XmlAttribute(name = "s")
    private long startTime;
    @XmlAttribute(name = "e")
    private long endTime;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /** The status code: f free, t tentative, b busy, u unavailable (out of office), n no data. */
    public abstract String getStatus();

}
