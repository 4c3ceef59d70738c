// Stand-in for the host server's SOAP device status, as a device handler's reply holds it:
// <device id="" type="" [ua=""] [protocol=""] [model=""] [imei=""] [friendly_name=""] [os=""]
// [os_language=""] [phone_number=""]><provisionable/><status/><firstReqReceived/>
// [<lastPolicyUpdate/>] [<remoteWipeReqTime/>] [<remoteWipeAckTime/>] [<recoveryPassword/>]
// [<lastUsedDate/>] [<emailAddress/>] [<updateTime/>] [<friendlyName/>]</device>.
package com.lorlanix.soap.admin.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class DeviceStatusInfo {

    @XmlAttribute(name = "id", required = true)
    private String id;
    @XmlAttribute(name = "type", required = true)
    private String type;
    @XmlAttribute(name = "ua")
    private String userAgent;
    @XmlAttribute(name = "protocol")
    private String protocol;
    @XmlAttribute(name = "model")
    private String model;
    @XmlAttribute(name = "imei")
    private String imei;
    @XmlAttribute(name = "friendly_name")
    private String friendlyName;
    @XmlAttribute(name = "os")
    private String os;
    @XmlAttribute(name = "os_language")
    private String osLanguage;
    @XmlAttribute(name = "phone_number")
    private String phoneNumber;
    @XmlElement(name = "provisionable")
    private Boolean provisionable;
    @XmlElement(name = "status")
    private Byte status;
    @XmlElement(name = "firstReqReceived")
    private Integer firstReqReceived;
    @XmlElement(name = "lastPolicyUpdate")
    private Integer lastPolicyUpdate;
    @XmlElement(name = "remoteWipeReqTime")
    private Integer remoteWipeReqTime;
    @XmlElement(name = "remoteWipeAckTime")
    private Integer remoteWipeAckTime;
    @XmlElement(name = "recoveryPassword")
    private String recoveryPassword;
    @XmlElement(name = "lastUsedDate")
    private String lastUsedDate;
    @XmlElement(name = "emailAddress")
    private String emailAddress;
    @XmlElement(name = "updateTime")
    private String updateTime;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getModel() {
        return model;
    }

    public String getIMEI() {
        return imei;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getOs() {
        return os;
    }

    public String getOsLanguage() {
        return osLanguage;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Boolean getProvisionable() {
        return provisionable;
    }

    public Byte getStatus() {
        return status;
    }

    public void setStatus(Byte status) {
        this.status = status;
    }

    public Integer getFirstReqReceived() {
        return firstReqReceived;
    }

    public Integer getLastPolicyUpdate() {
        return lastPolicyUpdate;
    }

    public Integer getRemoteWipeReqTime() {
        return remoteWipeReqTime;
    }

    public Integer getRemoteWipeAckTime() {
        return remoteWipeAckTime;
    }

    public String getRecoveryPassword() {
        return recoveryPassword;
    }

    public String getLastUsedDate() {
        return lastUsedDate;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
