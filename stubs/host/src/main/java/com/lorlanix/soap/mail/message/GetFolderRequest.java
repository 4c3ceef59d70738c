// Stand-in for the host server's mail GetFolderRequest: a folder with its sub-folders, only those the
// caller may see when visible: <GetFolderRequest [visible="1"]><folder l=""/></GetFolderRequest>.
package com.lorlanix.soap.mail.message;

import com.lorlanix.soap.mail.type.GetFolderSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetFolderRequest", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class GetFolderRequest {

    @XmlAttribute(name = "visible")
    private Boolean visible;
    @XmlElement(name = "folder")
    private GetFolderSpec folder;

    GetFolderRequest() {
    }

    public GetFolderRequest(GetFolderSpec folder) {
        this.folder = folder;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return Boolean.TRUE.equals(visible);
    }

    public GetFolderSpec getFolder() {
        return folder;
    }
}
