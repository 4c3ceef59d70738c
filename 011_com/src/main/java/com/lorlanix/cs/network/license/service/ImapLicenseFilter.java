/*
 * Warns IMAP clients as they connect when the license status is anything but OK. The
 * session-opened event is passed down the chain first, and then an untagged OK response with an
 * ALERT code is written. If the license cannot be read, the connection goes on with no warning.
 */
package com.lorlanix.cs.network.license.service;

import com.google.common.base.Charsets;
import com.lorlanix.cs.license.License;
import com.lorlanix.cs.license.LicenseException;
import com.lorlanix.cs.license.LicenseManager;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;

public final class ImapLicenseFilter extends IoFilterAdapter {

    @Override
    public void sessionOpened(IoFilter.NextFilter nextFilter, IoSession session) throws IOException {
        nextFilter.sessionOpened(session);

        License.Status status;
        try {
            status = LicenseManager.getInstance().getLicense().getStatus();
        } catch (LicenseException ignore) {
            return;
        }

        if (status != License.Status.OK) {
            String alert = "* OK [ALERT] Your mail server's license is missing, invalid or expired.\r\n";
            // The alert is encoded as ISO-8859-1, one byte per character, so its length sizes the
            // buffer; flip makes the written bytes readable for the session.
            session.write(IoBuffer.allocate(alert.length()).putString(alert, Charsets.ISO_8859_1.newEncoder()).flip());
        }
    }
}
