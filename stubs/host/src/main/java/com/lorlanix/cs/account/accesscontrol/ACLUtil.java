// Stand-in for the host server's account ACL helpers: the access control entries in an account's
// lorlanixACE values, read and revoked.
package com.lorlanix.cs.account.accesscontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Entry;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;

public final class ACLUtil {

    /** The attribute that holds an entry's ACEs. */
    public static final String A_lorlanixACE = "lorlanixACE";

    /** The rights that an account may hand on to a delegate. */
    private static final Set<String> DELEGABLE_RIGHTS = Set.of("sendAs", "sendOnBehalfOf");

    private ACLUtil() {
    }

    /** The ACEs of the entry, in the order they were granted. */
    public static List<LorlanixACE> getAllACEs(Entry entry) throws ServiceException {
        List<LorlanixACE> aces = new ArrayList<>();
        for (String value : entry.getMultiAttr(A_lorlanixACE)) {
            String[] parts = value.trim().split("\\s+");
            if (parts.length != 3) {
                continue;
            }
            aces.add(new LorlanixACE(parts[0], parts[1], new Right(parts[2]), granteeName(parts[0], parts[1])));
        }
        return aces;
    }

    /** The ACEs of the account whose rights a delegate may hold (send as, send on behalf of). */
    public static Set<LorlanixACE> getAllowedDelegableACEs(Account account) throws ServiceException {
        if (account == null) {
            return Collections.emptySet();
        }
        Set<LorlanixACE> aces = new LinkedHashSet<>();
        for (LorlanixACE ace : getAllACEs(account)) {
            if (DELEGABLE_RIGHTS.contains(ace.getRight().getDesc())) {
                aces.add(ace);
            }
        }
        return aces;
    }

    /** Removes the ACEs from the entry. */
    public static void revokeRight(Provisioning prov, Entry entry, Set<LorlanixACE> aces) throws ServiceException {
        if (entry == null || aces == null || aces.isEmpty()) {
            return;
        }
        List<String> values = new ArrayList<>();
        for (LorlanixACE ace : aces) {
            values.add(ace.serialize());
        }
        prov.modifyAttrs(entry, Collections.singletonMap("-" + A_lorlanixACE, values.toArray(new String[0])));
    }

    private static String granteeName(String id, String type) throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        NamedEntry grantee = "grp".equals(type) ? prov.getGroup(Key.DistributionListBy.id, id)
                : prov.get(Key.AccountBy.id, id);
        return grantee == null ? id : grantee.getName();
    }
}
