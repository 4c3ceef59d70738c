// Stand-in for the host server's SOAP global S3 bucket configuration: its fields as <a n="name">.
package com.lorlanix.soap.type;

import com.lorlanix.soap.admin.type.Attr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class GlobalS3BucketConfiguration {

    @XmlElement(name = "a", namespace = "urn:lorlanixAdmin")
    private List<Attr> attrs = new ArrayList<>();

    public void setAttrs(List<Attr> attrs) {
        this.attrs = attrs;
    }
}
