// Stand-in for the host server's admin MoveBlobsRequest.
package com.lorlanix.soap.admin.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "MoveBlobsRequest", namespace = "urn:lorlanixAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class MoveBlobsRequest {

    @XmlAttribute(name = "types", required = true)
    private String types;
    @XmlAttribute(name = "sourceVolumeIds", required = true)
    private String sourceVolumeIds;
    @XmlAttribute(name = "destVolumeId", required = true)
    private short destVolumeId;
    @XmlAttribute(name = "maxBytes")
    private Long maxBytes;
    @XmlElement(name = "query", namespace = "urn:lorlanixAdmin")
    private String query;

    public void setTypes(String types) {
        this.types = types;
    }

    public void setSourceVolumeIds(String sourceVolumeIds) {
        this.sourceVolumeIds = sourceVolumeIds;
    }

    public void setDestVolumeId(short destVolumeId) {
        this.destVolumeId = destVolumeId;
    }

    public void setMaxBytes(Long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
