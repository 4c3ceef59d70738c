// Stand-in for the host server's SOAP invite of a calendar item: <inv id="mail item id" compNum="" type="appt|task" ridZ=""><comp/></inv>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class Invitation {

    @XmlAttribute(name = "id")
    private Integer id;
    @XmlAttribute(name = "compNum")
    private Integer componentNum;
    @XmlAttribute(name = "type")
    private String calItemType;
    @XmlAttribute(name = "ridZ")
    private String recurrenceId;
    @XmlElement(name = "comp")
    private InviteComponent inviteComponent;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getComponentNum() {
        return componentNum;
    }

    public void setComponentNum(Integer componentNum) {
        this.componentNum = componentNum;
    }

    public String getCalItemType() {
        return calItemType;
    }

    public void setCalItemType(String calItemType) {
        this.calItemType = calItemType;
    }

    public String getRecurrenceId() {
        return recurrenceId;
    }

    public void setRecurrenceId(String recurrenceId) {
        this.recurrenceId = recurrenceId;
    }

    public InviteComponent getInviteComponent() {
        return inviteComponent;
    }

    public void setInviteComponent(InviteComponent inviteComponent) {
        this.inviteComponent = inviteComponent;
    }

}
