// Stand-in for the host server's mail FolderActionRequest: <FolderActionRequest><action id="" op=""/>
// </FolderActionRequest>.
package com.lorlanix.soap.mail.message;

import com.lorlanix.soap.mail.type.FolderActionSelector;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "FolderActionRequest", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class FolderActionRequest {

    @XmlElement(name = "action", required = true)
    private FolderActionSelector action;

    FolderActionRequest() {
    }

    public FolderActionRequest(FolderActionSelector action) {
        this.action = action;
    }

    public FolderActionSelector getAction() {
        return action;
    }
}
