// Stand-in for the host server's SOAP folder action: <action id="ids" op=""/>, the operation on the
// folders of the comma-separated ids.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class FolderActionSelector {

    @XmlAttribute(name = "id", required = true)
    private String ids;
    @XmlAttribute(name = "op", required = true)
    private String operation;

    FolderActionSelector() {
    }

    public FolderActionSelector(String ids, String operation) {
        this.ids = ids;
        this.operation = operation;
    }

    public String getIds() {
        return ids;
    }

    public String getOperation() {
        return operation;
    }
}
