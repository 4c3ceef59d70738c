// Stand-in for the host server's client address of a request: the address that a trusted proxy
// (a trusted IP) names in its X-Forwarded-For header, else the connection's.
package com.lorlanix.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class RemoteIP {

    public static final String X_FORWARDED_FOR_HEADER = "X-Forwarded-For";

    /** The addresses of the proxies whose forwarded-for header is believed. */
    public static class TrustedIPs {
        private final Set<String> ips;

        public TrustedIPs(String[] ips) {
            this.ips = new HashSet<>(Arrays.asList(ips == null ? new String[0] : ips));
        }

        public boolean isIpTrusted(String ip) {
            return ip != null && (ips.contains(ip) || "127.0.0.1".equals(ip) || "0:0:0:0:0:0:0:1".equals(ip));
        }
    }

    private final String clientIP;
    private final String origIP;

    public RemoteIP(HttpServletRequest req, TrustedIPs trustedIPs) {
        clientIP = req.getRemoteAddr();
        String forwarded = req.getHeader(X_FORWARDED_FOR_HEADER);
        origIP = forwarded != null && trustedIPs.isIpTrusted(clientIP) ? forwarded.split(",")[0].trim() : null;
    }

    /** The client's address: the forwarded one when a trusted proxy gave it, else the connection's. */
    public String getRequestIP() {
        return origIP != null ? origIP : clientIP;
    }

    public String getClientIP() {
        return clientIP;
    }

    /** The address that a trusted proxy forwarded the request for, or null. */
    public String getOrigIP() {
        return origIP;
    }
}
