// Stand-in for the host server's admin GetS3BucketConfigResponse: each global S3 bucket configuration.
package com.lorlanix.soap.admin.message;

import com.lorlanix.soap.type.GlobalS3BucketConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetS3BucketConfigResponse", namespace = "urn:lorlanixAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class GetS3BucketConfigResponse {

    @XmlElement(name = "globalS3BucketConfiguration", namespace = "urn:lorlanixAdmin")
    private List<GlobalS3BucketConfiguration> globalS3BucketConfigurations = new ArrayList<>();

    public void setGlobalS3BucketConfigurations(List<GlobalS3BucketConfiguration> globalS3BucketConfigurations) {
        this.globalS3BucketConfigurations = globalS3BucketConfigurations;
    }
}
