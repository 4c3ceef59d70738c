/*
 * Sends the admin a notice with a fixed COS-modification subject. The given status is used as both
 * the text and the HTML body, with no attachments, and the send is then logged at debug level.
 */
package com.lorlanix.cs;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.license.common.AdminNotificationHandler;

import javax.mail.MessagingException;

public class ModifyCosNotifier extends AdminNotificationHandler {
  public void notifyAdmin(String status) throws ServiceException, MessagingException {
    String subject = "COS modification status";

    // pass in null for attachments
    notifyAdmin(subject, status, status, null);
    LorlanixLog.store.debug("Updating admin about modify cos operation");
  }
}
