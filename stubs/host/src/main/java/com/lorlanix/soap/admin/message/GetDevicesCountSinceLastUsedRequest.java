// Stand-in for the host server's admin GetDevicesCountSinceLastUsedRequest: the devices used since
// a date: <GetDevicesCountSinceLastUsedRequest><lastUsedDate date="yyyy-MM-dd"/></...>.
package com.lorlanix.soap.admin.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetDevicesCountSinceLastUsedRequest", namespace = "urn:lorlanixSyncAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class GetDevicesCountSinceLastUsedRequest {

    /** <lastUsedDate date=""/>. */
    @XmlAccessorType(XmlAccessType.NONE)
    public static class LastUsedDate {
        @XmlAttribute(name = "date", required = true)
        private String date;

        public String getDate() {
            return date;
        }
    }

    @XmlElement(name = "lastUsedDate", namespace = "urn:lorlanixSyncAdmin", required = true)
    private LastUsedDate lastUsedDate;

    public LastUsedDate getLastUsedDate() {
        return lastUsedDate;
    }
}
