// Stand-in for the host server's localized messages: each key's English text, formatted with its
// arguments as java.text.MessageFormat does.
package com.lorlanix.common.util;

import java.text.MessageFormat;
import java.util.Locale;

public final class L10nUtil {

    private L10nUtil() {
    }

    public enum MsgKey {
        twoFactorAuthCodeEmailSubject("Your two-factor authentication code"),
        twoFactorAuthCodeEmailBodyText("Your two-factor authentication code is {0}.\nIt expires on {1}."),
        twoFactorAuthCodeEmailBodyHtml("<p>Your two-factor authentication code is <b>{0}</b>.</p><p>It expires on {1}.</p>"),
        errMessageNotFound("The requested item was not found."),
        licenseFeaureOnHoldNotifierSubject("Licensed features on hold"),
        licenseFeaureOnHoldNotifierBodyText("These licensed features are on hold:\n{0}\nThey stop after {1} days unless the licence allows their use."),
        licenseFeaureOnHoldNotifierBodyHtml("<p>These licensed features are on hold:</p><p>{0}</p><p>They stop after {1} days unless the licence allows their use.</p>");

        private final String text;

        MsgKey(String text) {
            this.text = text;
        }
    }

    public static String getMessage(MsgKey key, Locale locale, Object... args) {
        return new MessageFormat(key.text, locale == null ? Locale.ENGLISH : locale).format(args);
    }

    public static String getMessage(MsgKey key, Object... args) {
        return getMessage(key, Locale.ENGLISH, args);
    }
}
