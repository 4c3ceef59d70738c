// Stand-in for the host server's SOAP request context: who sent it, for which account, with which
// user agent.
package com.lorlanix.soap;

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
}
