// Stand-in for the host server's account AuthRequest: the account's name and password; for an
// account whose login needs a second factor (as the installed two-factor auth factory says), also
// its code, the token of a device it trusts, or instead of the password an app-specific password.
package com.lorlanix.cs.service.account;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.AuthToken;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.auth.twofactor.AppSpecificPasswords;
import com.lorlanix.cs.account.auth.twofactor.TrustedDevices;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.soap.DocumentHandler;

import java.util.Map;

public class Auth extends DocumentHandler {

    @Override
    public boolean needsAuth(Map<String, Object> context) {
        return false;
    }

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        String code = text(request, AccountConstants.E_TWO_FACTOR_CODE);
        String twoFactorToken = text(request, AccountConstants.E_AUTH_TOKEN);
        if (twoFactorToken != null) {
            // The second step of a two-factor login: the token of the first step and the code.
            AuthToken firstStep = AuthToken.getAuthToken(twoFactorToken);
            if (firstStep == null) {
                throw ServiceException.AUTH_EXPIRED();
            }
            Account account = AuthProvider.validateAuthToken(prov, firstStep, false, AuthToken.Usage.TWO_FACTOR_AUTH);
            TwoFactorAuth.getFactory().getTwoFactorAuth(account).authenticate(code);
            firstStep.deRegister();
            return response(AuthProvider.getAuthToken(account), false, trustDevice(request, account));
        }
        Element selector = request.getElement(AccountConstants.E_ACCOUNT);
        String name = selector.getText();
        Account account = prov.get(Key.AccountBy.fromString(selector.getAttribute(AccountConstants.A_BY, "name")), name);
        String password = request.getElement(AccountConstants.E_PASSWORD).getText();
        if (account == null) {
            throw AccountServiceException.AUTH_FAILED(name);
        }
        boolean passwordMatches = password.equals(account.getAttr(Provisioning.A_userPassword));
        TwoFactorAuth twoFactorAuth = TwoFactorAuth.getFactory().getTwoFactorAuth(account, name);
        if (!twoFactorAuth.twoFactorAuthRequired()) {
            if (!passwordMatches) {
                throw AccountServiceException.AUTH_FAILED(name);
            }
            return response(AuthProvider.getAuthToken(account), false, null);
        }
        if (!passwordMatches) {
            // A client that cannot ask for a second factor logs in with an app-specific password.
            AppSpecificPasswords appPasswords = TwoFactorAuth.getFactory().getAppSpecificPasswords(account, name);
            if (appPasswords == null || !appPasswords.isEnabled()) {
                throw AccountServiceException.AUTH_FAILED(name);
            }
            appPasswords.authenticate(password);
            return response(AuthProvider.getAuthToken(account), false, null);
        }
        if (!twoFactorAuth.twoFactorAuthEnabled()) {
            // Required but not set up yet: a token only for setting it up.
            return response(AuthProvider.getAuthToken(account, AuthToken.Usage.ENABLE_TWO_FACTOR_AUTH), true, null);
        }
        String trustedToken = text(request, AccountConstants.E_TRUSTED_TOKEN);
        TrustedDevices trustedDevices = TwoFactorAuth.getFactory().getTrustedDevices(account);
        if (trustedToken != null && trustedDevices != null && trustedDevices.verifyTrustedDevice(trustedToken)) {
            return response(AuthProvider.getAuthToken(account), false, null);
        }
        if (code == null) {
            return response(AuthProvider.getAuthToken(account, AuthToken.Usage.TWO_FACTOR_AUTH), true, null);
        }
        twoFactorAuth.authenticate(code);
        return response(AuthProvider.getAuthToken(account), false, trustDevice(request, account));
    }

    private static String text(Element request, String name) {
        Element child = request.getOptionalElement(name);
        return child == null || child.getTextTrim().isEmpty() ? null : child.getTextTrim();
    }

    /** The trusted token of the device, when it asked to be trusted after giving its code. */
    private static String trustDevice(Element request, Account account) throws ServiceException {
        if (!Boolean.parseBoolean(text(request, AccountConstants.E_TRUSTED_DEVICE))) {
            return null;
        }
        TrustedDevices trustedDevices = TwoFactorAuth.getFactory().getTrustedDevices(account);
        return trustedDevices == null ? null : trustedDevices.registerTrustedDevice();
    }

    private static Element response(AuthToken token, boolean twoFactorAuthRequired, String trustedToken) {
        Element response = new Element.XMLElement(AccountConstants.AUTH_RESPONSE);
        response.addElement(AccountConstants.E_AUTH_TOKEN).setText(token.getEncoded());
        response.addElement(AccountConstants.E_LIFETIME).setText(Long.toString(token.getExpires() - System.currentTimeMillis()));
        if (twoFactorAuthRequired) {
            response.addElement(AccountConstants.E_TWO_FACTOR_AUTH_REQUIRED).setText("true");
        }
        if (trustedToken != null) {
            response.addElement(AccountConstants.E_TRUSTED_TOKEN).setText(trustedToken);
        }
        return response;
    }
}
