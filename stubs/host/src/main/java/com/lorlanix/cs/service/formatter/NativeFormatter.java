// Stand-in for the host server's native formatter: sends a file back as it is stored, but for HTML
// and XML shown inline, which go out defanged.
package com.lorlanix.cs.service.formatter;

import com.lorlanix.common.util.ByteUtil;
import com.lorlanix.common.util.HttpUtil;
import com.lorlanix.cs.html.BrowserDefang;
import com.lorlanix.cs.html.DefangFactory;
import com.lorlanix.cs.mime.Mime;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class NativeFormatter {

    private NativeFormatter() {
    }

    /**
     * Sends the file inline, or as an attachment when disp= names one (any value not starting with
     * "i"), with its description in Content-Description. HTML and XML sent inline are defanged
     * first and sent in their charset (else the default charset, else UTF-8).
     */
    public static void sendbackOriginalDoc(InputStream is, String contentType, String defaultCharset, String filename,
            String desc, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String disp = req.getParameter("disp");
        disp = disp == null || disp.toLowerCase().startsWith("i") ? "inline" : "attachment";
        if (desc != null) {
            resp.addHeader("Content-Description", desc);
        }
        String type = Mime.getContentType(contentType).toLowerCase();
        if (disp.equals("inline") && (type.equals("text/html") || DefangFactory.isDefangXmlContentType(type))) {
            BrowserDefang defanger = DefangFactory.getDefanger(type);
            String content = defanger.defang(Mime.getTextReader(is, contentType, defaultCharset), true);
            String charset = Mime.getCharset(contentType);
            resp.setContentType(type);
            resp.setCharacterEncoding(charset != null ? charset
                    : defaultCharset != null ? defaultCharset : StandardCharsets.UTF_8.name());
            resp.getWriter().write(content);
        } else {
            resp.setContentType(contentType);
            resp.addHeader("Content-Disposition",
                    HttpUtil.createContentDisposition(req, disp, filename == null ? "unknown" : filename));
            ByteUtil.copy(is, true, resp.getOutputStream(), false);
        }
    }
}
