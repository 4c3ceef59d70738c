/*
 * Sends a message with optional S/MIME signing and encryption. It builds a SmimeProcessor from the
 * request's sign, encrypt and certificate id values, then runs the ordinary send path inherited
 * from SendMsg. When signing or encrypting is requested, a caller authenticated as an account
 * other than the requested mailbox is refused before the feature check.
 */
package com.lorlanix.cs.service.smime;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SmimeConstants;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.service.mail.SendMsg;
import com.lorlanix.cs.smime.SmimeProcessor;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.mail.message.SendSecureMsgRequest;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class SendSecureMsg extends SendMsg {

    public Element handle(Element request, Map<String, Object> context) throws ServiceException {

        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Mailbox mbox = getRequestedMailbox(zsc);
        SendSecureMsgRequest req = JaxbUtil.elementToJaxb(request);

        Boolean sign = req.getSign();
        Boolean encrypt = req.getEncrypt();
        //check if delegate
        if (sign ||encrypt) {
            String requestedAccountId = zsc.getRequestedAccountId();
            String authtokenAccountId = zsc.getAuthtokenAccountId();
            if (StringUtils.isNotEmpty(authtokenAccountId) && !authtokenAccountId.equalsIgnoreCase(requestedAccountId)) {
                LorlanixLog.smime.debug("SendSecureMsg : Delegate can not send secure mail on behalf of owner");
                throw SmimeServiceException.DELEGATE_SEND_SECURE_PERM_DENIED();
            }
        }
        if (mbox.getAccount().isFeatureSMIMEEnabled()) {
            //set smimeProcessor
            SmimeProcessor processor = new SmimeProcessor();
            processor.setSign(sign);
            processor.setEncrypt(encrypt);
            processor.setCertId(req.getCertId());

            // The processor assignment and the send run under one lock on this handler, so another
            // request on the same instance cannot replace the processor before this send returns.
            // Secure sends through one handler instance are therefore serialized.
            synchronized (this) {
                this.processor = processor;
                LorlanixLog.smime.debug("SendSecureMsg : SmimeProcessor set");
                return super.handle(request, context, SmimeConstants.SEND_SECURE_MSG_RESPONSE);
            }
        } else {
            throw ServiceException.FORBIDDEN("SendSecureMsg : Email account does not have SMIME feature");
        }
    }
}
