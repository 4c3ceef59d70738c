// Stand-in for the host server's base servlet: what its servlets put in the log context.
package com.lorlanix.cs.servlet;

import com.lorlanix.common.util.LorlanixLog;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class LorlanixServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** Puts the client's address in the log context of the current thread. */
    public static void addRemoteIpToLoggingContext(HttpServletRequest req) {
        LorlanixLog.addIpToContext(req.getRemoteAddr());
    }

    /** The proxies whose X-Forwarded-For header is believed: the server's lorlanixMailTrustedIP. */
    public static com.lorlanix.common.util.RemoteIP.TrustedIPs getTrustedIPs() {
        try {
            return new com.lorlanix.common.util.RemoteIP.TrustedIPs(
                    com.lorlanix.cs.account.Provisioning.getInstance().getLocalServer().getMultiAttr("lorlanixMailTrustedIP"));
        } catch (com.lorlanix.common.service.ServiceException e) {
            return new com.lorlanix.common.util.RemoteIP.TrustedIPs(new String[0]);
        }
    }

    /** The address that a trusted proxy forwarded the request for, or null. */
    public static String getOrigIp(HttpServletRequest req) {
        return new com.lorlanix.common.util.RemoteIP(req, getTrustedIPs()).getOrigIP();
    }

    /** The client's address: the forwarded one when a trusted proxy gave it, else the connection's. */
    public static String getClientIp(HttpServletRequest req) {
        return new com.lorlanix.common.util.RemoteIP(req, getTrustedIPs()).getRequestIP();
    }
}
