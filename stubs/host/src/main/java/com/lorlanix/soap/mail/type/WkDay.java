// Stand-in for the host server's SOAP day of a BYDAY rule part: <wkday day="MO" ordwk="-1"/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class WkDay {

    @XmlAttribute(name = "day")
    private String day;
    @XmlAttribute(name = "ordwk")
    private Integer ordWk;

    public WkDay() {
    }

    public WkDay(String day, Integer ordWk) {
        this.day = day;
        this.ordWk = ordWk;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public Integer getOrdWk() {
        return ordWk;
    }

    public void setOrdWk(Integer ordWk) {
        this.ordWk = ordWk;
    }

}
