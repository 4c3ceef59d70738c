// Stand-in for the host server's SOAP list of certificate stores to look in:
// <store>CONTACT,GAL,LDAP</store>.
package com.lorlanix.soap.account.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.NONE)
public class SMIMEPublicCertsStoreSpec {

    @XmlValue
    private String storeTypes = "";

    public void addStoreType(String storeType) {
        storeTypes = storeTypes.isEmpty() ? storeType : storeTypes + "," + storeType;
    }

    public List<String> getStoreTypes() {
        return storeTypes.isEmpty() ? new ArrayList<>() : Arrays.asList(storeTypes.split(","));
    }
}
