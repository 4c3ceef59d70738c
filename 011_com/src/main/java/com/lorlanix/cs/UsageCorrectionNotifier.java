/*
 * Sends a usage-correction alert to the admin through the inherited notifyAdmin. It adds a fixed
 * subject about features disabled for exceeded usage to the caller's text body, HTML body and
 * attachments, then logs the send at debug level.
 */
package com.lorlanix.cs;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.common.AdminNotificationHandler;
import com.lorlanix.cs.license.common.Attachments;

import javax.mail.MessagingException;

public class UsageCorrectionNotifier extends AdminNotificationHandler {

  public void notifyAdmin(String textBody, String htmlBody, Attachments attachments)
      throws ServiceException, MessagingException {
    String subject = "Lorlanix System Alert: Feature(s) disabled due to exceeded usage";

    notifyAdmin(subject, textBody, htmlBody, attachments);
    LorlanixLog.store.debug("Updating admin about usage correction");
  }
}
