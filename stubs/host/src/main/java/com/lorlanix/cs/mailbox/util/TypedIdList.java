// Stand-in for the host server's typed id list: item ids grouped by item type, in the order added.
package com.lorlanix.cs.mailbox.util;

import com.lorlanix.cs.mailbox.MailItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TypedIdList {

    private final Map<MailItem.Type, List<Integer>> ids = new LinkedHashMap<>();

    public void add(MailItem.Type type, int id) {
        ids.computeIfAbsent(type, t -> new ArrayList<>()).add(id);
    }

    /** The ids of the type, or null when it has none. */
    public List<Integer> getIds(MailItem.Type type) {
        List<Integer> list = ids.get(type);
        return list == null ? null : new ArrayList<>(list);
    }

    /** Every id, of all types. */
    public List<Integer> getAllIds() {
        List<Integer> all = new ArrayList<>();
        ids.values().forEach(all::addAll);
        return all;
    }

    @Override
    public String toString() {
        return ids.toString();
    }
}
