// Stand-in for the host server's SOAP free/busy interval in which the user is unavailable (out of office) (<u s="" e=""/>).
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public class FreeBusyBUSYUNAVAILABLEslot extends FreeBusySlot {


    public FreeBusyBUSYUNAVAILABLEslot() {
    }

    public FreeBusyBUSYUNAVAILABLEslot(long startTime, long endTime) {
        setStartTime(startTime);
        setEndTime(endTime);
    }

    @Override
    public String getStatus() {
        return "u";
    }

}
