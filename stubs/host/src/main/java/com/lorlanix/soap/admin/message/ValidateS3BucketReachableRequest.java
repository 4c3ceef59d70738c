// Stand-in for the host server's admin ValidateS3BucketReachableRequest: the bucket's fields to try.
package com.lorlanix.soap.admin.message;

import com.lorlanix.soap.admin.type.Attr;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ValidateS3BucketReachableRequest", namespace = "urn:lorlanixAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class ValidateS3BucketReachableRequest {

    @XmlElement(name = "a", namespace = "urn:lorlanixAdmin")
    private List<Attr> attrs = new ArrayList<>();

    public List<Attr> getAttrs() {
        return attrs;
    }
}
