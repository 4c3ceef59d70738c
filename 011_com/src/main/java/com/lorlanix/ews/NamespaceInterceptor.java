package com.lorlanix.ews;

import java.util.HashMap;
import java.util.Map;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.databinding.AbstractDataBinding;
import org.apache.cxf.databinding.DataBinding;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;

/**
 * Writes the response with the prefixes that Exchange uses for the EWS namespaces, m for messages
 * and t for types, instead of generated ones (ns2, ns3): the soap:Envelope declares them, which the
 * headers use, and the data binding's namespace map gives the body's marshaller the same prefixes.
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
        // prefix -> namespace, declared on the envelope
        Map<String, String> envelopeNs = new HashMap<String, String>();
        envelopeNs.put("m", MESSAGES_NS);
        envelopeNs.put("t", TYPES_NS);
        message.put("soap.env.ns.map", envelopeNs);

        // namespace -> prefix, for the body
        DataBinding dataBinding = message.getExchange().getService().getDataBinding();
        if (dataBinding instanceof AbstractDataBinding) {
            Map<String, String> bodyPrefixes = new HashMap<String, String>();
            bodyPrefixes.put(MESSAGES_NS, "m");
            bodyPrefixes.put(TYPES_NS, "t");
            ((AbstractDataBinding) dataBinding).setNamespaceMap(bodyPrefixes);
        }
    }
}
