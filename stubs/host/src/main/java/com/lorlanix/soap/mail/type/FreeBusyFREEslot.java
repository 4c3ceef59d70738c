// Stand-in for the host server's SOAP free/busy interval in which the user is free (<f s="" e=""/>).
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public class FreeBusyFREEslot extends FreeBusySlot {


    public FreeBusyFREEslot() {
    }

    public FreeBusyFREEslot(long startTime, long endTime) {
        setStartTime(startTime);
        setEndTime(endTime);
    }

    @Override
    public String getStatus() {
        return "f";
    }

}
