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
}
