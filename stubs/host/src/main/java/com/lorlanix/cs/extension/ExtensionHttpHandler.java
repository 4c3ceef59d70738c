// Stand-in for the host server's HTTP handler of an extension, served under /service/extension.
package com.lorlanix.cs.extension;

import com.lorlanix.common.service.ServiceException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ExtensionHttpHandler {

    protected LorlanixExtension mExtension;
    /** The only local port that this handler is served on, or -1 for any. */
    protected int allowedPort = -1;

    /** The path under /service/extension that this handler serves: by default /<extension name>. */
    public String getPath() {
        return "/" + mExtension.getName();
    }

    public void init(LorlanixExtension extension) throws ServiceException {
        mExtension = extension;
    }

    public void destroy() {
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void doOptions(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
}
