// Stand-in for the host server's SOAP folder: <folder id="[owner id:]id" uuid="" name="" l="parent"
// [view=""]><folder .../>...</folder>, with its sub-folders.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class Folder {

    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "uuid")
    private String uuid;
    @XmlAttribute(name = "name")
    private String name;
    @XmlAttribute(name = "l")
    private String parentId;
    @XmlAttribute(name = "view")
    private String view;
    @XmlElement(name = "folder")
    private List<Folder> subfolders = new ArrayList<>();

    Folder() {
    }

    public Folder(String id, String uuid, String name, String parentId, String view) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.parentId = parentId;
        this.view = view;
    }

    public String getId() {
        return id;
    }

    public String getFolderUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public List<Folder> getSubfolders() {
        return subfolders;
    }

    public void addSubfolder(Folder folder) {
        subfolders.add(folder);
    }
}
