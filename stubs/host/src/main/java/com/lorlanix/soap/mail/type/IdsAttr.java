// Stand-in for the host server's SOAP id list: <... ids="id,id,..."/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class IdsAttr {

    @XmlAttribute(name = "ids", required = true)
    private String ids;

    /** The ids, comma-separated. */
    public String getIds() {
        return ids;
    }
}
