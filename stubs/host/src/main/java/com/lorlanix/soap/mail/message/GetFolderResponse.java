// Stand-in for the host server's mail GetFolderResponse: <GetFolderResponse><folder .../></...>.
package com.lorlanix.soap.mail.message;

import com.lorlanix.soap.mail.type.Folder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetFolderResponse", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class GetFolderResponse {

    @XmlElement(name = "folder")
    private Folder folder;

    GetFolderResponse() {
    }

    public GetFolderResponse(Folder folder) {
        this.folder = folder;
    }

    public Folder getFolder() {
        return folder;
    }
}
