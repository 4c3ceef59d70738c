// Stand-in for the host server's admin SOAP names.
package com.lorlanix.common.soap;

import org.dom4j.Namespace;
import org.dom4j.QName;

public final class AdminConstants {

    public static final String NAMESPACE_STR = "urn:lorlanixAdmin";
    public static final Namespace NAMESPACE = Namespace.get(NAMESPACE_STR);

    public static final QName AUTH_REQUEST = QName.get("AuthRequest", NAMESPACE);

    public static final String E_NAME = "name";
    public static final String E_PASSWORD = "password";
    public static final String E_AUTH_TOKEN = "authToken";

    private AdminConstants() {
    }
}
