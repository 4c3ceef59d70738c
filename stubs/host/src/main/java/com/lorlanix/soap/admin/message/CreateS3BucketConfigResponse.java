// Stand-in for the host server's admin CreateS3BucketConfigResponse: the bucket configuration's fields.
package com.lorlanix.soap.admin.message;

import com.lorlanix.soap.admin.type.Attr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateS3BucketConfigResponse", namespace = "urn:lorlanixAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class CreateS3BucketConfigResponse {

    @XmlElement(name = "a", namespace = "urn:lorlanixAdmin")
    private List<Attr> attrs = new ArrayList<>();

    public void setAttrs(List<Attr> attrs) {
        this.attrs = attrs;
    }
}
