// Stand-in for the host server's proxy servlet: the helpers that a servlet passing a request on to
// another server uses, for the request's body and for the headers it may pass back.
package com.lorlanix.cs.zimlet;

import com.lorlanix.cs.servlet.LorlanixServlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ProxyServlet extends LorlanixServlet {

    private static final long serialVersionUID = 1L;

    /** Hop-by-hop headers (RFC 7230 6.1) and the ones that the servlet container writes itself. */
    private static final Set<String> NOT_PROXIED = Set.of("connection", "keep-alive", "proxy-authenticate",
            "proxy-authorization", "te", "trailer", "transfer-encoding", "upgrade", "content-length", "content-type",
            "date", "server");

    /** The request's body, or null when it has none. */
    protected byte[] copyPostedData(HttpServletRequest req) throws IOException {
        try (InputStream in = req.getInputStream()) {
            byte[] body = in.readAllBytes();
            return body.length == 0 ? null : body;
        }
    }

    /** Whether a response header of the other server may be passed back to the client. */
    protected boolean canProxyHeader(String header) {
        return header != null && !NOT_PROXIED.contains(header.toLowerCase(Locale.ROOT));
    }
}
