// Stand-in for the host server's admin GetDeviceStatusResponse: <GetDeviceStatusResponse><device
// .../>...</GetDeviceStatusResponse>.
package com.lorlanix.soap.admin.message;

import com.lorlanix.soap.admin.type.DeviceStatusInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetDeviceStatusResponse", namespace = "urn:lorlanixSyncAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class GetDeviceStatusResponse {

    @XmlElement(name = "device")
    private List<DeviceStatusInfo> devices = new ArrayList<>();

    public List<DeviceStatusInfo> getDevices() {
        return devices;
    }
}
