// Stand-in for the host server's account GetSMIMEPublicCertsRequest: the public certificates of
// addresses, from the stores named: <GetSMIMEPublicCertsRequest><store/><email/>...</...>.
package com.lorlanix.soap.account.message;

import com.lorlanix.soap.account.type.SMIMEPublicCertsStoreSpec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetSMIMEPublicCertsRequest", namespace = "urn:lorlanixAccount")
@XmlAccessorType(XmlAccessType.NONE)
public class GetSMIMEPublicCertsRequest {

    @XmlElement(name = "store", required = true)
    private SMIMEPublicCertsStoreSpec store;
    @XmlElement(name = "email")
    private List<String> emails = new ArrayList<>();

    GetSMIMEPublicCertsRequest() {
    }

    public GetSMIMEPublicCertsRequest(SMIMEPublicCertsStoreSpec store) {
        this.store = store;
    }

    public SMIMEPublicCertsStoreSpec getStore() {
        return store;
    }

    public void setEmails(List<String> emails) {
        this.emails = new ArrayList<>(emails);
    }

    public List<String> getEmails() {
        return emails;
    }
}
