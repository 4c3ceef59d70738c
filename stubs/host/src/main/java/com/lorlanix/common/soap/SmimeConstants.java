// Stand-in for the host server's S/MIME SOAP names: sending is a mail request, the certificate
// requests are account requests.
package com.lorlanix.common.soap;

import org.dom4j.QName;

public final class SmimeConstants {

    public static final QName SEND_SECURE_MSG_REQUEST = QName.get("SendSecureMsgRequest", MailConstants.NAMESPACE);
    public static final QName SEND_SECURE_MSG_RESPONSE = QName.get("SendSecureMsgResponse", MailConstants.NAMESPACE);
    public static final QName GET_SMIME_CERT_INFO_REQUEST = QName.get("GetSmimeCertificateInfoRequest", AccountConstants.NAMESPACE);
    public static final QName SAVE_SMIME_CERTIFICATE_REQUEST = QName.get("SaveSmimeCertificateRequest", AccountConstants.NAMESPACE);
    public static final QName GET_SMIME_PUBLIC_CERTS_REQUEST = QName.get("GetSMIMEPublicCertsRequest", AccountConstants.NAMESPACE);

    private SmimeConstants() {
    }
}
