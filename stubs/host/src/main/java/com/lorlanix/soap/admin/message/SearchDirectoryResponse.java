// Stand-in for the host server's admin SearchDirectoryResponse.
package com.lorlanix.soap.admin.message;

import com.lorlanix.soap.admin.type.AccountInfo;
import com.lorlanix.soap.admin.type.DomainInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SearchDirectoryResponse", namespace = "urn:lorlanixAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class SearchDirectoryResponse {

    @XmlElement(name = "account")
    private List<AccountInfo> accounts = new ArrayList<>();
    @XmlElement(name = "domain")
    private List<DomainInfo> domains = new ArrayList<>();

    public List<AccountInfo> getAccounts() {
        return accounts;
    }

    public List<DomainInfo> getDomains() {
        return domains;
    }
}
