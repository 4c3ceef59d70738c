// Stand-in for the host server's mail SOAP names.
package com.lorlanix.common.soap;

import org.dom4j.Namespace;
import org.dom4j.QName;

public final class MailConstants {

    public static final String NAMESPACE_STR = "urn:lorlanixMail";
    public static final Namespace NAMESPACE = Namespace.get(NAMESPACE_STR);

    public static final QName SEND_MSG_REQUEST = QName.get("SendMsgRequest", NAMESPACE);
    public static final QName SEND_MSG_RESPONSE = QName.get("SendMsgResponse", NAMESPACE);

    private MailConstants() {
    }
}
