// Stand-in for the host server's choice of defanger: which content types are defanged as XML, and
// the defanger of a content type.
package com.lorlanix.cs.html;

import java.util.Locale;
import java.util.Set;

public final class DefangFactory {

    private static final Set<String> XML_TYPES = Set.of("text/xml", "application/xml");

    private DefangFactory() {
    }

    /** XML content types: text/xml, application/xml and any type/subtype+xml, such as image/svg+xml. */
    public static boolean isDefangXmlContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        String type = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return XML_TYPES.contains(type) || type.endsWith("+xml");
    }

    /** The defanger of the content type: XML's for XML types, else HTML's. */
    public static BrowserDefang getDefanger(String contentType) {
        return new BrowserDefang(isDefangXmlContentType(contentType));
    }
}
