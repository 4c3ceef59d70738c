// Stand-in for the host server's SOAP protocol versions: SOAP 1.1 and 1.2 with their envelope namespaces.
package com.lorlanix.common.soap;

import org.dom4j.Namespace;

public final class SoapProtocol {

    public static final SoapProtocol Soap11 = new SoapProtocol("soap", "http://schemas.xmlsoap.org/soap/envelope/");
    public static final SoapProtocol Soap12 = new SoapProtocol("soap", "http://www.w3.org/2003/05/soap-envelope");

    private final Namespace namespace;

    private SoapProtocol(String prefix, String uri) {
        namespace = new Namespace(prefix, uri);
    }

    /** What makes the elements of replies in this protocol: XML elements for both. */
    public Element.ElementFactory getFactory() {
        return Element.XMLElement.mFactory;
    }

    /** The namespace of the protocol's Envelope, Header, Body and Fault. */
    public Namespace getNamespace() {
        return namespace;
    }
}
