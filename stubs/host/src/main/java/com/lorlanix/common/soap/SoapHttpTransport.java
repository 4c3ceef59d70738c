// Stand-in for the host server's SOAP client: posts a SOAP 1.2 envelope, with the auth token and
// user agent in its header, and returns the body's element, or throws the fault as a
// ServiceException; a request that cannot reach the server is tried again as often as told.
package com.lorlanix.common.soap;

import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.service.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class SoapHttpTransport {

    public static final Namespace SOAP = Namespace.get("soap", "http://www.w3.org/2003/05/soap-envelope");
    public static final String NAMESPACE_CONTEXT = "urn:lorlanix";

    private final String uri;
    private ZAuthToken authToken;
    private SoapTransport.DebugListener debugListener;
    private String targetAcctId;
    private String targetAcctName;

    public SoapHttpTransport(String uri) {
        this.uri = uri;
    }

    public void setAuthToken(ZAuthToken authToken) {
        this.authToken = authToken;
    }

    /** The token of this encoded value, which must be one that this server issued and that is live. */
    public void setAuthToken(String authToken) throws com.lorlanix.cs.account.AuthTokenException {
        if (com.lorlanix.cs.account.AuthToken.getAuthToken(authToken) == null) {
            throw new com.lorlanix.cs.account.AuthTokenException("unknown or expired auth token");
        }
        this.authToken = new ZAuthToken(authToken);
    }

    /** The account that the requests are for (the header's account by id), when not the token's. */
    public void setTargetAcctId(String targetAcctId) {
        this.targetAcctId = targetAcctId;
    }

    /** The account that the requests are for, by name (the header's account by name), when not the token's. */
    public void setTargetAcctName(String targetAcctName) {
        this.targetAcctName = targetAcctName;
    }

    public Element invokeWithoutSession(Element request) throws IOException, ServiceException {
        return invoke(request);
    }

    public void setDebugListener(SoapTransport.DebugListener listener) {
        this.debugListener = listener;
    }

    public String getURI() {
        return uri;
    }

    public Element invoke(Element request) throws IOException, ServiceException {
        for (int attempt = 0;; attempt++) {
            try {
                return invokeOnce(request);
            } catch (java.net.ConnectException e) {
                if (attempt >= retryCount) {
                    throw e;
                }
            }
        }
    }

    private Element invokeOnce(Element request) throws IOException, ServiceException {
        org.dom4j.Element envelope = DocumentHelper.createElement(QName.get("Envelope", SOAP));
        org.dom4j.Element context = envelope.addElement(QName.get("Header", SOAP)).addElement("context", NAMESPACE_CONTEXT);
        if (authToken != null) {
            context.addElement("authToken", NAMESPACE_CONTEXT).setText(authToken.getValue());
        }
        if (targetAcctId != null) {
            context.addElement("account", NAMESPACE_CONTEXT).addAttribute("by", "id").setText(targetAcctId);
        }
        if (targetAcctName != null) {
            context.addElement("account", NAMESPACE_CONTEXT).addAttribute("by", "name").setText(targetAcctName);
        }
        context.addElement("userAgent", NAMESPACE_CONTEXT)
                .addAttribute("name", userAgentName != null ? userAgentName : SoapTransport.defaultUserAgentName)
                .addAttribute("version", userAgentName != null ? userAgentVersion : SoapTransport.defaultUserAgentVersion);
        envelope.addElement(QName.get("Body", SOAP)).add(request.asDom4j());

        if (debugListener != null) {
            debugListener.sendSoapMessage(new Element.XMLElement(envelope));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        if (timeout > 0) {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
        }
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(envelope.asXML().getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in == null) {
            throw ServiceException.FAILURE("HTTP " + status + " from " + uri, null);
        }
        org.dom4j.Element body;
        try (InputStream response = in) {
            org.dom4j.Element reply = DocumentHelper.parseText(new String(response.readAllBytes(), StandardCharsets.UTF_8))
                    .getRootElement();
            if (debugListener != null) {
                debugListener.receiveSoapMessage(new Element.XMLElement(reply));
            }
            body = reply.element(QName.get("Body", SOAP));
        } catch (DocumentException e) {
            throw ServiceException.FAILURE("invalid SOAP response from " + uri, e);
        }
        org.dom4j.Element reply = body == null || body.elements().isEmpty() ? null : body.elements().get(0);
        if (reply == null) {
            throw ServiceException.FAILURE("empty SOAP response from " + uri, null);
        }
        if ("Fault".equals(reply.getName())) {
            org.dom4j.Element reason = reply.element(QName.get("Reason", SOAP));
            org.dom4j.Element detail = reply.element(QName.get("Detail", SOAP));
            org.dom4j.Element error = detail == null || detail.elements().isEmpty() ? null : detail.elements().get(0);
            String code = error == null ? null : error.elementText("Code");
            throw new SoapFaultException(reason == null ? "SOAP fault" : reason.elementText(QName.get("Text", SOAP)),
                    code == null ? ServiceException.FAILURE : code);
        }
        return new Element.XMLElement(reply.createCopy());
    }

    private String userAgentName;
    private String userAgentVersion;
    private int timeout;
    private int retryCount;

    /** The user agent that the requests' header names. */
    public void setUserAgent(String name, String version) {
        this.userAgentName = name;
        this.userAgentVersion = version;
    }

    /** How long (milliseconds) connecting and each read of the answer may take; 0 is no limit. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** How often a request that cannot connect is tried again. */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /** The protocol of the requests: this transport sends SOAP 1.2, the one that the program asks for. */
    public void setRequestProtocol(SoapProtocol protocol) {
    }

    /** Lets go of the transport: each request has its own connection, so there is none to close. */
    public void shutdown() {
    }
}
