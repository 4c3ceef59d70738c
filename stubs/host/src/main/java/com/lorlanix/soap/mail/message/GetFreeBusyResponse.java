// Stand-in for the host server's SOAP GetFreeBusyResponse: the free/busy of each user asked for.
package com.lorlanix.soap.mail.message;

import com.lorlanix.soap.mail.type.FreeBusyUserInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetFreeBusyResponse", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class GetFreeBusyResponse {

    @XmlElement(name = "usr")
    private List<FreeBusyUserInfo> freebusyUsers = new ArrayList<>();

    public List<FreeBusyUserInfo> getFreebusyUsers() {
        return freebusyUsers;
    }

    public void addFreebusyUser(FreeBusyUserInfo value) {
        freebusyUsers.add(value);
    }

    public void setFreebusyUsers(List<FreeBusyUserInfo> values) {
        freebusyUsers.clear();
        if (values != null) {
            freebusyUsers.addAll(values);
        }
    }

}
