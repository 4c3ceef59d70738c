// Stand-in for the host server's SOAP folder of a sync: <folder id="" l="parent" view="message|
// appointment|contact|task|..."><m ids=""/><cn ids=""/>...</folder>, the ids of its changed items
// by kind.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;

@XmlAccessorType(XmlAccessType.NONE)
public class SyncFolder {

    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "l")
    private String parentId;
    @XmlAttribute(name = "view")
    private String view;
    @XmlElements({
        @XmlElement(name = "m", type = IdsAttr.class),
        @XmlElement(name = "cn", type = IdsAttr.class),
        @XmlElement(name = "appt", type = IdsAttr.class),
        @XmlElement(name = "task", type = IdsAttr.class),
        @XmlElement(name = "doc", type = IdsAttr.class)
    })
    private List<IdsAttr> itemIds = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    /** The kind of item the folder holds by default, or null. */
    public String getView() {
        return view;
    }

    public List<IdsAttr> getItemIds() {
        return itemIds;
    }
}
