// Stand-in for the host server's SOAP date-time of a calendar component: <s|e d="yyyyMMdd[THHmmss[Z]]" tz="TZID" u="UTC ms"/> (d in UTC for a timed value, tz the zone it was given in).
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class DtTimeInfo {

    @XmlAttribute(name = "d")
    private String dateTime;
    @XmlAttribute(name = "tz")
    private String timezone;
    @XmlAttribute(name = "u")
    private Long utcTime;

    public DtTimeInfo() {
    }

    public DtTimeInfo(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Long getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(Long utcTime) {
        this.utcTime = utcTime;
    }

}
