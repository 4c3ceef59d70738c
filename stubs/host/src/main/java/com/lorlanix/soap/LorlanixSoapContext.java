// Stand-in for the host server's SOAP request context: who sent it, for which account, with which
// user agent.
package com.lorlanix.soap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.AuthToken;

import org.dom4j.QName;

public class LorlanixSoapContext {

    private final AuthToken authToken;
    private final String requestedAccountId;
    private final String userAgent;

    public LorlanixSoapContext(AuthToken authToken, String requestedAccountId, String userAgent) {
        this.authToken = authToken;
        this.requestedAccountId = requestedAccountId;
        this.userAgent = userAgent;
    }

    public Element createElement(QName qname) {
        return new Element.XMLElement(qname);
    }

    /** The request as the JAXB class of its name, in the message package of its namespace. */
    public Object elementToJaxb(Element element) throws ServiceException {
        String namespace = element.getQName().getNamespaceURI();
        String pkg = AdminConstants.NAMESPACE_STR.equals(namespace) ? "admin"
                : AccountConstants.NAMESPACE_STR.equals(namespace) ? "account" : "mail";
        try {
            return JaxbUtil.elementToJaxb(element, Class.forName("com.lorlanix.soap." + pkg + ".message." + element.getName()));
        } catch (ClassNotFoundException e) {
            throw ServiceException.INVALID_REQUEST("unknown request " + element.getName(), e);
        }
    }

    public Element jaxbToElement(Object jaxb) throws ServiceException {
        return JaxbUtil.jaxbToElement(jaxb);
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public String getAuthtokenAccountId() {
        return authToken == null ? null : authToken.getAccountId();
    }

    public String getRequestedAccountId() {
        return requestedAccountId != null ? requestedAccountId : getAuthtokenAccountId();
    }

    public String getUserAgent() {
        return userAgent;
    }

    /** The token of the request as it came, to be sent on. */
    public com.lorlanix.common.auth.ZAuthToken getRawAuthToken() {
        return authToken == null ? null : authToken.toZAuthToken();
    }

    /** The servers that the request came through: none, since this server takes requests only directly. */
    public String getVia() {
        return null;
    }

    /** The server that the request is proxied to: none here, this server is the only one. */
    public String getProxyTarget() {
        return null;
    }
}
