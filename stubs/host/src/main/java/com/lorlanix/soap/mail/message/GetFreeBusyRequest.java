// Stand-in for the host server's SOAP GetFreeBusyRequest: the free/busy of the users between s and e (UTC milliseconds).
package com.lorlanix.soap.mail.message;

import com.lorlanix.soap.mail.type.FreeBusyUserSpec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetFreeBusyRequest", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class GetFreeBusyRequest {

    @XmlAttribute(name = "s")
    private long startTime;
    @XmlAttribute(name = "e")
    private long endTime;
    @XmlElement(name = "usr")
    private List<FreeBusyUserSpec> freebusyUsers = new ArrayList<>();

    public GetFreeBusyRequest() {
    }

    public GetFreeBusyRequest(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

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

    public List<FreeBusyUserSpec> getFreebusyUsers() {
        return freebusyUsers;
    }

    public void addFreebusyUser(FreeBusyUserSpec value) {
        freebusyUsers.add(value);
    }

    public void setFreebusyUsers(List<FreeBusyUserSpec> values) {
        freebusyUsers.clear();
        if (values != null) {
            freebusyUsers.addAll(values);
        }
    }

}
