// Stand-in for the host server's SOAP validity of a certificate, in milliseconds since 1970:
// <validity startDate="" endDate=""/>.
package com.lorlanix.soap.account.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class CertificateValidity {

    @XmlAttribute(name = "startDate")
    private long startDate;
    @XmlAttribute(name = "endDate")
    private long endDate;

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        return "[startDate=" + startDate + ", endDate=" + endDate + "]";
    }
}
