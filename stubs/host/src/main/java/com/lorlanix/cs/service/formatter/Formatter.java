// Stand-in for the host server's formatter: writes the item of a /service/home request to its
// response in the format that the request's fmt= names.
package com.lorlanix.cs.service.formatter;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.service.UserServletContext;
import com.lorlanix.cs.util.http.RangeException;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.servlet.ServletException;

public abstract class Formatter {

    /** The name of the format, as fmt= gives it. */
    public abstract String getType();

    public abstract void formatCallback(UserServletContext context)
            throws IOException, ServletException, ServiceException, MessagingException, RangeException;
}
