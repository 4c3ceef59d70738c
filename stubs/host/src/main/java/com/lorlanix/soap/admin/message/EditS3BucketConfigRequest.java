// Stand-in for the host server's admin EditS3BucketConfigRequest: globalBucketUUID and the fields to change.
package com.lorlanix.soap.admin.message;

import com.lorlanix.soap.admin.type.Attr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "EditS3BucketConfigRequest", namespace = "urn:lorlanixAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class EditS3BucketConfigRequest {

    @XmlElement(name = "a", namespace = "urn:lorlanixAdmin")
    private List<Attr> attrs = new ArrayList<>();

    public List<Attr> getAttrs() {
        return attrs;
    }
}
