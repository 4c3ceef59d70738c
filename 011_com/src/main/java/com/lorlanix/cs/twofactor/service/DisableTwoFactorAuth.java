/*
 * Handles a request to turn off one two-factor method for the requested account, defaulting to the
 * app method. It fills in defaults for the allowed and enabled method lists, and TwoFactorAuthUtil
 * computes which enabled methods remain. When none remain, it disables two-factor auth and revokes
 * every app-specific password. It then sets the primary method from what is left and clears the
 * account cache on login servers.
 */
package com.lorlanix.cs.twofactor.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.auth.twofactor.AppSpecificPasswords;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.service.account.AccountDocumentHandler;
import com.lorlanix.cs.twofactor.LorlanixTwoFactorAuth;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.account.message.DisableTwoFactorAuthResponse;
import com.lorlanix.util.TwoFactorAuthUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DisableTwoFactorAuth extends AccountDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Account account = getRequestedAccount(zsc);
        Element methodEl = request.getOptionalElement("method");
        String method = "app";
        // A missing element or empty text leaves the method as app.
        if (methodEl != null && !methodEl.getText().isEmpty()) {
            method = methodEl.getText();
        }
        DisableTwoFactorAuthResponse response = new DisableTwoFactorAuthResponse();
        // Both lists are copied into ArrayLists because Arrays.asList returns a fixed-size list,
        // and the defaults below add to these lists.
        List<String> twoFactorAuthMethodAllowedList = new ArrayList<String>(Arrays.asList(account.getTwoFactorAuthMethodAllowed()));
        List<String> twoFactorAuthMethodEnabledList = new ArrayList<String>(Arrays.asList(account.getTwoFactorAuthMethodEnabled()));
        if (twoFactorAuthMethodAllowedList.isEmpty()) {
            //default to app when no method is allowed
            twoFactorAuthMethodAllowedList.add("app");
        }
        if (account.isTwoFactorAuthEnabled() && twoFactorAuthMethodEnabledList.isEmpty()) {
            //enabled accounts without an enabled method default to app
            twoFactorAuthMethodEnabledList.add("app");
        }
        // This check runs after the defaults are set, so only app or email reach the util call.
        if (!method.equals("app") && !method.equals("email")) {
            throw ServiceException.INVALID_REQUEST("auth failed: invalid method: the method element must be app or email", null);
        }
        twoFactorAuthMethodEnabledList = TwoFactorAuthUtil.handleChecksForTwoFactorAuthMethods(account, twoFactorAuthMethodAllowedList, twoFactorAuthMethodEnabledList, context, method);
        // An empty remaining list turns two-factor auth off entirely, and the app passwords are
        // revoked along with it.
        if (twoFactorAuthMethodEnabledList.isEmpty()) {
            TwoFactorAuth auth = TwoFactorAuth.getFactory().getTwoFactorAuth(account);
            auth.disable(true);
            AppSpecificPasswords appPasswordsManager = TwoFactorAuth.getFactory().getAppSpecificPasswords(account);
            appPasswordsManager.revokeAll();
        }
        // Email takes precedence over app when both remain; with neither left, the preference is
        // cleared.
        if (twoFactorAuthMethodEnabledList.contains("email")) {
            account.setPrefPrimaryTwoFactorAuthMethod("email");
        } else if (twoFactorAuthMethodEnabledList.contains("app")) {
            account.setPrefPrimaryTwoFactorAuthMethod("app");
        } else {
            account.setPrefPrimaryTwoFactorAuthMethod(null);
        }
        // Cache clearing runs on every successful path, so login servers see both the new method
        // list and the primary method.
        LorlanixTwoFactorAuth.clearAccountCacheOnLoginServers(account);
        return zsc.jaxbToElement(response);
    }
}
