// Stand-in for the host server's mail helpers: the notice of a message that reached only some of
// its recipients.
package com.lorlanix.common.util;

import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.lorlanix.common.service.ServiceException;

public final class MailUtil {

    private MailUtil() {
    }

    /**
     * Fills the notice that the message of the subject, sent by the account, did not reach the
     * addresses that the failure names (its arguments): from the sender, to the account, with the
     * failed addresses in its text.
     */
    public static void populateFailureDeliveryMessageFields(MimeMessage failedDeliverymm, String subject, String to,
            List<ServiceException.Argument> addressFailures, InternetAddress from) throws MessagingException {
        failedDeliverymm.setSubject("Delivery failure: " + (subject == null ? "" : subject), "utf-8");
        failedDeliverymm.setSentDate(new Date());
        if (from != null) {
            failedDeliverymm.setFrom(from);
        }
        failedDeliverymm.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        StringBuilder text = new StringBuilder("Your message could not be delivered to these recipients:\n\n");
        if (addressFailures != null) {
            for (ServiceException.Argument arg : addressFailures) {
                text.append(arg.getValue()).append(" (").append(arg.getName()).append(")\n");
            }
        }
        failedDeliverymm.setText(text.toString(), "utf-8");
        failedDeliverymm.saveChanges();
    }
}
