// Stand-in for the host server's SOAP free/busy interval in which the user is tentatively busy (<t s="" e=""/>).
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public class FreeBusyBUSYTENTATIVEslot extends FreeBusySlot {


    public FreeBusyBUSYTENTATIVEslot() {
    }

    public FreeBusyBUSYTENTATIVEslot(long startTime, long endTime) {
        setStartTime(startTime);
        setEndTime(endTime);
    }

    @Override
    public String getStatus() {
        return "t";
    }

}
