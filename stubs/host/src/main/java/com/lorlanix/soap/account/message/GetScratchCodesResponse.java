// Stand-in for the host server's account GetScratchCodesResponse: <scratchCodes><scratchCode>...</scratchCode>...</scratchCodes>.
package com.lorlanix.soap.account.message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetScratchCodesResponse", namespace = "urn:lorlanixAccount")
@XmlAccessorType(XmlAccessType.NONE)
public class GetScratchCodesResponse {

    @XmlElementWrapper(name = "scratchCodes")
    @XmlElement(name = "scratchCode")
    private List<String> scratchCodes = new ArrayList<>();

    public List<String> getScratchCodes() {
        return scratchCodes;
    }

    public void setScratchCodes(List<String> scratchCodes) {
        this.scratchCodes = new ArrayList<>(scratchCodes);
    }
}
