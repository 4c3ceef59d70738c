// Stand-in for the host server's admin GetDeviceStatusRequest: the devices to list, by account,
// domain, class of service, device, status, name, type, last use (yyyy-MM-dd) and protocol version,
// all of them or any (filterDevicesByAnd), from offset, at most limit (0 for all), and whether the
// other servers are asked for all theirs: <GetDeviceStatusRequest [offset=""] [limit=""]
// [deviceName=""] [deviceType=""] [deviceLastUsed=""] [deviceSyncVersion=""] [status=""]
// [filterDevicesByAnd="0|1"] [getAllDevices="0|1"]>[<account by="">..</account>]
// [<domain by="">..</domain>] [<cos by="">..</cos>] [<device id=""/>]</GetDeviceStatusRequest>.
package com.lorlanix.soap.admin.message;

import com.lorlanix.soap.admin.type.CosSelector;
import com.lorlanix.soap.admin.type.DeviceId;
import com.lorlanix.soap.admin.type.DomainSelector;
import com.lorlanix.soap.type.AccountBy;
import com.lorlanix.soap.type.AccountSelector;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "GetDeviceStatusRequest", namespace = "urn:lorlanixSyncAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class GetDeviceStatusRequest {

    /** <account by="id|name">key</account>. */
    @XmlAccessorType(XmlAccessType.NONE)
    static class Account {
        @XmlAttribute(name = "by", required = true)
        private AccountBy by;
        @XmlValue
        private String key;
    }

    @XmlElement(name = "account", namespace = "urn:lorlanixSyncAdmin")
    private Account account;
    @XmlElement(name = "domain", namespace = "urn:lorlanixSyncAdmin")
    private DomainSelector domain;
    @XmlElement(name = "cos", namespace = "urn:lorlanixSyncAdmin")
    private CosSelector cos;
    @XmlElement(name = "device", namespace = "urn:lorlanixSyncAdmin")
    private DeviceId deviceId;
    @XmlAttribute(name = "status")
    private Byte status;
    @XmlAttribute(name = "offset")
    private int offset;
    @XmlAttribute(name = "limit")
    private int limit;
    @XmlAttribute(name = "deviceName")
    private String deviceName;
    @XmlAttribute(name = "deviceType")
    private String deviceType;
    @XmlAttribute(name = "deviceLastUsed")
    private String deviceLastUsed;
    @XmlAttribute(name = "deviceSyncVersion")
    private String deviceSyncVersion;
    @XmlAttribute(name = "filterDevicesByAnd")
    private Boolean filterDevicesByAnd = Boolean.FALSE;
    @XmlAttribute(name = "getAllDevices")
    private Boolean all = Boolean.FALSE;

    public AccountSelector getAccount() {
        return account == null ? null : new AccountSelector(account.by, account.key);
    }

    public DomainSelector getDomain() {
        return domain;
    }

    public CosSelector getCos() {
        return cos;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    public Byte getStatus() {
        return status;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceLastUsed() {
        return deviceLastUsed;
    }

    public String getDeviceSyncVersion() {
        return deviceSyncVersion;
    }

    public Boolean getFilterDevicesByAnd() {
        return filterDevicesByAnd;
    }

    public Boolean getAll() {
        return all;
    }
}
