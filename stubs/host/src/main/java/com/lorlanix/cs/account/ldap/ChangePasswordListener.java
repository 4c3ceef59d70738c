// Stand-in for the host server's password-change hooks: each registered listener sees an account's
// password change before it is written (and may add attributes to the change) and after.
package com.lorlanix.cs.account.ldap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ChangePasswordListener {

    /** The listeners that the server's own extensions register, one for each id. */
    public enum InternalChangePasswordListenerId {
        CPL_SYNC, CPL_REVOKE_APP_PASSWORDS, CPL_REMOVE_EWS_PWD_CACHE_ENTRY
    }

    private static final Map<InternalChangePasswordListenerId, ChangePasswordListener> INTERNAL = new ConcurrentHashMap<>();

    public static void registerInternal(InternalChangePasswordListenerId id, ChangePasswordListener listener) {
        INTERNAL.put(id, listener);
    }

    /** The registered listeners, in the order of their ids. */
    public static List<ChangePasswordListener> getInternalListeners() {
        List<ChangePasswordListener> listeners = new ArrayList<>();
        for (InternalChangePasswordListenerId id : InternalChangePasswordListenerId.values()) {
            ChangePasswordListener listener = INTERNAL.get(id);
            if (listener != null) {
                listeners.add(listener);
            }
        }
        return listeners;
    }

    /** Before the new password is written; attrsToModify is written with it. */
    public abstract void preModify(Account acct, String newPassword, Map context, Map<String, Object> attrsToModify)
            throws ServiceException;

    /** After the new password is written. */
    public abstract void postModify(Account acct, String newPassword, Map context);
}
