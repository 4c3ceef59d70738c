// Stand-in for the host server's /service/extension/* servlet: hands each request to the handler
// that an extension registered for the longest path that prefixes it.
package com.lorlanix.cs.extension;

import com.lorlanix.common.service.ServiceException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExtensionDispatcherServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Map<String, ExtensionHttpHandler> HANDLERS = new ConcurrentHashMap<>();

    public static void register(LorlanixExtension extension, ExtensionHttpHandler handler) throws ServiceException {
        handler.init(extension);
        HANDLERS.put(handler.getPath(), handler);
    }

    public static void unregister(LorlanixExtension extension) {
        HANDLERS.values().removeIf(handler -> {
            if (handler.mExtension == extension) {
                handler.destroy();
                return true;
            }
            return false;
        });
    }

    private static ExtensionHttpHandler find(HttpServletRequest req) {
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        ExtensionHttpHandler found = null;
        int length = -1;
        for (Map.Entry<String, ExtensionHttpHandler> entry : HANDLERS.entrySet()) {
            String prefix = entry.getKey();
            if ((path.equals(prefix) || path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/"))
                    && prefix.length() > length) {
                found = entry.getValue();
                length = prefix.length();
            }
        }
        return found;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        ExtensionHttpHandler handler = find(req);
        if (handler == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no extension handler for " + req.getPathInfo());
        } else if (handler.allowedPort > 0 && req.getLocalPort() != handler.allowedPort) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "not served on port " + req.getLocalPort());
        } else if ("GET".equals(req.getMethod())) {
            handler.doGet(req, resp);
        } else if ("POST".equals(req.getMethod())) {
            handler.doPost(req, resp);
        } else if ("OPTIONS".equals(req.getMethod())) {
            handler.doOptions(req, resp);
        } else {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }
}
