package com.lorlanix.ews;

import java.util.HashMap;
import java.util.Map;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;

/**
 * Declares the EWS namespaces on the response's soap:Envelope with the prefixes that Exchange
 * uses, m for messages and t for types. The body's elements then take these prefixes instead of
 * generated ones (ns2, ns3), as EWS clients expect.
 */
public class NamespaceInterceptor extends AbstractSoapInterceptor {

    public static final String MESSAGES_NS = "http://schemas.microsoft.com/exchange/services/2006/messages";
    public static final String TYPES_NS = "http://schemas.microsoft.com/exchange/services/2006/types";

    public NamespaceInterceptor() {
        // Before the envelope is written.
        super(Phase.PRE_PROTOCOL);
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        Map<String, String> nsMap = new HashMap<String, String>();
        nsMap.put("m", MESSAGES_NS);
        nsMap.put("t", TYPES_NS);
        message.put("soap.env.ns.map", nsMap);
    }
}
