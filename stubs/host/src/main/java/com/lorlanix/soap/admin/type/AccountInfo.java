// Stand-in for the host server's SOAP description of a directory entry: its name, id and attributes.
package com.lorlanix.soap.admin.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class AccountInfo {

    @XmlAttribute(name = "name", required = true)
    private String name;

    @XmlAttribute(name = "id", required = true)
    private String id;

    @XmlElement(name = "a")
    private List<Attr> attrList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public List<Attr> getAttrList() {
        return attrList;
    }
}
