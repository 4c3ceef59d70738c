package com.lorlanix.cs.office;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Document;
import com.lorlanix.cs.office.util.DocUtil;
import com.lorlanix.cs.service.UserServletContext;
import com.lorlanix.cs.service.formatter.Formatter;
import com.lorlanix.cs.util.http.RangeException;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.servlet.ServletException;

/**
 * Formatter for previewing items through the onlyoffice document server. A document that the
 * server can open, asked for as a preview (view=html without disp), comes back as the PDF of its
 * conversion; everything else goes to the native handling of the OnlyOffice handler.
 */
public class OnlyOfficeFormatter extends Formatter {

    public static final String FORMAT_ONLYOFFICE = "onlyoffice";

    private final OnlyOfficeHttpHandler handler;

    public OnlyOfficeFormatter(OnlyOfficeHttpHandler handler) {
        this.handler = handler;
    }

    @Override
    public String getType() {
        return FORMAT_ONLYOFFICE;
    }

    @Override
    public void formatCallback(UserServletContext context)
            throws IOException, ServletException, ServiceException, MessagingException, RangeException {
        if (context.target instanceof Document && isPreview(context)
                && DocUtil.isOnlyOfficeSupportedDocument((Document) context.target)) {
            handler.handleDocument(context, (Document) context.target);
        } else {
            handler.handleNative(context);
        }
    }

    private boolean isPreview(UserServletContext context) {
        return DocUtil.HTML_VIEW.equals(context.req.getParameter(DocUtil.VIEW_PARAM))
                && context.req.getParameter(DocUtil.DISP_PARAM) == null;
    }
}
