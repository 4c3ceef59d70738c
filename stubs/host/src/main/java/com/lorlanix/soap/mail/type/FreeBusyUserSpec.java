// Stand-in for the host server's SOAP user of a free/busy request: <usr name="address" id="account id" l="folder"/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class FreeBusyUserSpec {

    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "l")
    private Integer folderId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getFolderId() {
        return folderId;
    }

    public void setFolderId(Integer folderId) {
        this.folderId = folderId;
    }

}
