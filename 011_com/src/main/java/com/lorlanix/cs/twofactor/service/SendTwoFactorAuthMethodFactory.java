/*
 * Maps an action string, ignoring case, to a new email or reset method; any other string yields
 * null.
 */
package com.lorlanix.cs.twofactor.service;

public class SendTwoFactorAuthMethodFactory {

    public static TwoFactorAuthMethod getMethod(String method) {
        if ("email".equalsIgnoreCase(method)) {
            return new SendEmailMethod();
        } else if ("reset".equalsIgnoreCase(method)) {
            return new ResetCodeMethod();
        }
        return null;
    }
}
