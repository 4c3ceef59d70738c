// Stand-in for the host server's kinds of global address list entry that a search returns.
package com.lorlanix.soap.type;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum GalSearchType {
    all, account, resource, group
}
