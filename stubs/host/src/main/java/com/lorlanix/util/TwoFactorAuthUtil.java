// Stand-in for the host server's two-factor helpers: turning off one of an account's two-factor
// methods, and ending an auth token that the server made for itself.
package com.lorlanix.util;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AuthToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TwoFactorAuthUtil {

    private TwoFactorAuthUtil() {
    }

    /**
     * Checks that the method is allowed and enabled for the account, takes it out of the enabled
     * methods, stores them and returns those left.
     */
    public static List<String> handleChecksForTwoFactorAuthMethods(Account account, List<String> allowedMethods,
            List<String> enabledMethods, Map<String, Object> context, String method) throws ServiceException {
        if (!allowedMethods.contains(method)) {
            throw ServiceException.INVALID_REQUEST("two-factor auth method " + method + " is not allowed", null);
        }
        if (!enabledMethods.contains(method)) {
            throw ServiceException.INVALID_REQUEST("two-factor auth method " + method + " is not enabled", null);
        }
        List<String> remaining = new ArrayList<>(enabledMethods);
        remaining.remove(method);
        account.setTwoFactorAuthMethodEnabled(remaining.toArray(new String[0]));
        return remaining;
    }

    public static void deRegisterToken(AuthToken token) {
        token.deRegister();
    }
}
