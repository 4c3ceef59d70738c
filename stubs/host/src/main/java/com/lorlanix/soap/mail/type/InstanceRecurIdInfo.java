// Stand-in for the host server's SOAP instance of a recurring calendar item: <inst d="date-time of its start" tz="" range=""/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class InstanceRecurIdInfo {

    @XmlAttribute(name = "d")
    private String dateTime;
    @XmlAttribute(name = "tz")
    private String timezone;
    @XmlAttribute(name = "range")
    private String range;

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

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

}
