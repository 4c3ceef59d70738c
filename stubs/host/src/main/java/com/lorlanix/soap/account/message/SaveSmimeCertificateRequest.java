// Stand-in for the host server's account SaveSmimeCertificateRequest: an uploaded PKCS#12 file and
// its password: <SaveSmimeCertificateRequest><upload id=""/><password/></...>.
package com.lorlanix.soap.account.message;

import com.lorlanix.soap.type.Id;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SaveSmimeCertificateRequest", namespace = "urn:lorlanixAccount")
@XmlAccessorType(XmlAccessType.NONE)
public class SaveSmimeCertificateRequest {

    @XmlElement(name = "upload", required = true)
    private Id upload;
    @XmlElement(name = "password")
    private String password;

    public Id getUpload() {
        return upload;
    }

    public void setUpload(Id upload) {
        this.upload = upload;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
