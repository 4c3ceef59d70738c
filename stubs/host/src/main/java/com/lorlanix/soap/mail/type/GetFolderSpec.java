// Stand-in for the host server's SOAP folder to get: <folder l="[owner id:]folder id"/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class GetFolderSpec {

    @XmlAttribute(name = "l")
    private String folderId;

    GetFolderSpec() {
    }

    public static GetFolderSpec forID(String folderId) {
        GetFolderSpec spec = new GetFolderSpec();
        spec.folderId = folderId;
        return spec;
    }

    public String getFolderId() {
        return folderId;
    }
}
