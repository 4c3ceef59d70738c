// Stand-in for the host server's SOAP calendar item: <appt|task id="" uid="" l="folder" f="flags" t="tags" md="change date (s)" ms="modified sequence" orphan=""><inv/>...</appt>.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class CalendarItemInfo {

    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "uid")
    private String uid;
    @XmlAttribute(name = "l")
    private String folder;
    @XmlAttribute(name = "f")
    private String flags;
    @XmlAttribute(name = "tn")
    private String tagNames;
    @XmlAttribute(name = "md")
    private Integer changeDate;
    @XmlAttribute(name = "ms")
    private Integer modifiedSequence;
    @XmlAttribute(name = "rev")
    private Integer revision;
    @XmlAttribute(name = "d")
    private Long date;
    @XmlAttribute(name = "s")
    private Long size;
    @XmlAttribute(name = "orphan")
    private Boolean orphan;
    @XmlAttribute(name = "type")
    private String calItemType;
    @XmlElement(name = "inv")
    private List<Invitation> invites = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public String getTagNames() {
        return tagNames;
    }

    public void setTagNames(String tagNames) {
        this.tagNames = tagNames;
    }

    public Integer getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(Integer changeDate) {
        this.changeDate = changeDate;
    }

    public Integer getModifiedSequence() {
        return modifiedSequence;
    }

    public void setModifiedSequence(Integer modifiedSequence) {
        this.modifiedSequence = modifiedSequence;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Boolean getOrphan() {
        return orphan;
    }

    public void setOrphan(Boolean orphan) {
        this.orphan = orphan;
    }

    public String getCalItemType() {
        return calItemType;
    }

    public void setCalItemType(String calItemType) {
        this.calItemType = calItemType;
    }

    public List<Invitation> getInvites() {
        return invites;
    }

    public void addInvite(Invitation value) {
        invites.add(value);
    }

    public void setInvites(List<Invitation> values) {
        invites.clear();
        if (values != null) {
            invites.addAll(values);
        }
    }

    /** The invite of the mail item id, or null. */
    public Invitation getInviteFromId(int invId) {
        for (Invitation inv : invites) {
            if (inv.getId() != null && inv.getId() == invId) {
                return inv;
            }
        }
        return null;
    }

    /** The invite whose recurrence id (in UTC) is the value, or null. */
    public Invitation getInviteForRecurIdZ(String recurIdZ) {
        for (Invitation inv : invites) {
            if (recurIdZ != null && recurIdZ.equals(inv.getRecurrenceId())) {
                return inv;
            }
        }
        return null;
    }

}
