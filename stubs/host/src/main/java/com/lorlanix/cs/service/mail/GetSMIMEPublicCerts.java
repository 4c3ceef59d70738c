// Stand-in for the host server's GetSMIMEPublicCertsRequest handler: the public certificates of each
// address, from the stores asked for: CONTACT, the userCertificate of the requested account's
// contacts with that email; GAL, the userSMIMECertificate and userCertificate attributes of the
// account of that address in the directory. This stand-in has no separate LDAP store, so LDAP finds none.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.account.message.GetSMIMEPublicCertsResponse;
import com.lorlanix.soap.account.type.SMIMEPublicCertInfo;
import com.lorlanix.soap.account.type.SMIMEPublicCertsInfo;

import java.util.Map;

public class GetSMIMEPublicCerts extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Mailbox mbox = getRequestedMailbox(zsc);
        // read by name, as a request's children may stand in its namespace or in none
        GetSMIMEPublicCertsResponse resp = new GetSMIMEPublicCertsResponse();
        for (Element eEmail : request.listElements("email")) {
            String email = eEmail.getText();
            SMIMEPublicCertsInfo info = new SMIMEPublicCertsInfo(email);
            for (String store : request.getElement("store").getText().split(",")) {
                if ("CONTACT".equalsIgnoreCase(store)) {
                    for (MailItem item : mbox.getItems()) {
                        if (item instanceof Contact && hasEmail((Contact) item, email)
                                && ((Contact) item).get(ContactConstants.A_userCertificate) != null) {
                            info.addCert(new SMIMEPublicCertInfo("CONTACT", ((Contact) item).get(ContactConstants.A_userCertificate)));
                        }
                    }
                } else if ("GAL".equalsIgnoreCase(store)) {
                    Account account = Provisioning.getInstance().get(Key.AccountBy.name, email);
                    if (account != null) {
                        for (String attr : new String[] { "userSMIMECertificate", "userCertificate" }) {
                            for (String cert : account.getMultiAttr(attr)) {
                                info.addCert(new SMIMEPublicCertInfo("GAL", cert));
                            }
                        }
                    }
                }
            }
            if (!info.getCerts().isEmpty()) {
                resp.addCerts(info);
            }
        }
        return zsc.jaxbToElement(resp);
    }

    private static boolean hasEmail(Contact contact, String email) {
        for (Map.Entry<String, String> field : contact.getFields().entrySet()) {
            if (field.getKey().startsWith(ContactConstants.A_email) && email.equalsIgnoreCase(field.getValue())) {
                return true;
            }
        }
        return false;
    }
}
