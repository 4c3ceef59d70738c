package com.lorlanix.cs.smime;

import com.lorlanix.common.util.LorlanixLog;

import java.security.Security;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Sets up what the S/MIME code needs before it signs, encrypts, verifies or decrypts: the
 * BouncyCastle provider that SmimeCryptoUtil names ("BC"), and the JavaMail content handlers of the
 * S/MIME content types, so that signed and encrypted parts can be read and written. It runs once;
 * later calls do nothing.
 */
public final class SmimeCryptoInitializer {

    private static boolean initialized;

    private SmimeCryptoInitializer() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        CommandMap commandMap = CommandMap.getDefaultCommandMap();
        if (commandMap instanceof MailcapCommandMap) {
            MailcapCommandMap mailcap = (MailcapCommandMap) commandMap;
            mailcap.addMailcap("application/pkcs7-signature;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.pkcs7_signature");
            mailcap.addMailcap("application/pkcs7-mime;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.pkcs7_mime");
            mailcap.addMailcap("application/x-pkcs7-signature;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.x_pkcs7_signature");
            mailcap.addMailcap("application/x-pkcs7-mime;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.x_pkcs7_mime");
            mailcap.addMailcap("multipart/signed;; x-java-content-handler=org.bouncycastle.mail.smime.handlers.multipart_signed");
            CommandMap.setDefaultCommandMap(mailcap);
        }
        initialized = true;
        LorlanixLog.smime.debug("SmimeCryptoInitializer : BouncyCastle provider and S/MIME content handlers set up");
    }
}
