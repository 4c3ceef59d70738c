// Stand-in for the host server's SOAP transport basics: the user agent that clients send.
package com.lorlanix.common.soap;

public abstract class SoapTransport {

    static String defaultUserAgentName = "lorlanix-soap";
    static String defaultUserAgentVersion;

    public static void setDefaultUserAgent(String name, String version) {
        defaultUserAgentName = name;
        defaultUserAgentVersion = version;
    }

    /** Receives the envelopes that a transport sends and gets back. */
    public interface DebugListener {
        void sendSoapMessage(Element envelope);

        void receiveSoapMessage(Element envelope);
    }
}
