// Stand-in for the host server's admin SearchDirectoryRequest.
package com.lorlanix.soap.admin.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SearchDirectoryRequest", namespace = "urn:lorlanixAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class SearchDirectoryRequest {

    @XmlElement(name = "query", namespace = "urn:lorlanixAdmin")
    private String query;
    @XmlAttribute(name = "types")
    private String types;
    @XmlAttribute(name = "domain")
    private String domain;
    @XmlAttribute(name = "attrs")
    private String attrs;
    @XmlAttribute(name = "sortBy")
    private String sortBy;
    @XmlAttribute(name = "sortAscending")
    private Boolean sortAscending;
    @XmlAttribute(name = "countOnly")
    private Boolean countOnly;
    @XmlAttribute(name = "applyCos")
    private Boolean applyCos;
    @XmlAttribute(name = "applyConfig")
    private Boolean applyConfig;
    @XmlAttribute(name = "maxResults")
    private Integer maxResults;
    @XmlAttribute(name = "limit")
    private Integer limit;
    @XmlAttribute(name = "offset")
    private Integer offset;

    public void setQuery(String query) {
        this.query = query;
    }

    public void setTypes(String types) {
        this.types = types;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setAttrs(String attrs) {
        this.attrs = attrs;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public void setSortAscending(Boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    public void setCountOnly(Boolean countOnly) {
        this.countOnly = countOnly;
    }

    public void setApplyCos(Boolean applyCos) {
        this.applyCos = applyCos;
    }

    public void setApplyConfig(Boolean applyConfig) {
        this.applyConfig = applyConfig;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }
}
