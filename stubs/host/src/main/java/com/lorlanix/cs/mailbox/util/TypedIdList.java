// Stand-in for the host server's typed id list: item ids grouped by item type, in the order added.
package com.lorlanix.cs.mailbox.util;

import com.lorlanix.cs.mailbox.MailItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TypedIdList implements Iterable<Map.Entry<MailItem.Type, List<TypedIdList.ItemInfo>>> {

    /** One item of the list: its id, uuid, the change that put it here and its earlier folders. */
    public static class ItemInfo {
        private final int id;
        private final String uuid;
        private final int modSequence;
        private final String prevFolders;

        public ItemInfo(int id, String uuid, int modSequence, String prevFolders) {
            this.id = id;
            this.uuid = uuid;
            this.modSequence = modSequence;
            this.prevFolders = prevFolders;
        }

        public int getId() {
            return id;
        }

        public String getUuid() {
            return uuid;
        }

        public int getModSequence() {
            return modSequence;
        }

        /** The folders the item was in before, as "change:folder" entries separated by ';', or null. */
        public String getPrevFolders() {
            return prevFolders;
        }

        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }

    private final Map<MailItem.Type, List<ItemInfo>> ids = new LinkedHashMap<>();

    public void add(MailItem.Type type, int id) {
        add(type, id, null, 0, null);
    }

    public void add(MailItem.Type type, int id, String uuid, int modSequence, String prevFolders) {
        ids.computeIfAbsent(type, t -> new ArrayList<>()).add(new ItemInfo(id, uuid, modSequence, prevFolders));
    }

    /** The ids of the type, or null when it has none. */
    public List<Integer> getIds(MailItem.Type type) {
        List<ItemInfo> list = ids.get(type);
        if (list == null) {
            return null;
        }
        List<Integer> result = new ArrayList<>();
        list.forEach(info -> result.add(info.getId()));
        return result;
    }

    /** Every id, of all types. */
    public List<Integer> getAllIds() {
        List<Integer> all = new ArrayList<>();
        ids.values().forEach(list -> list.forEach(info -> all.add(info.getId())));
        return all;
    }

    /** The types that the list has ids of. */
    public Set<MailItem.Type> types() {
        return ids.keySet();
    }

    /** The number of ids, of all types. */
    public int size() {
        int size = 0;
        for (List<ItemInfo> list : ids.values()) {
            size += list.size();
        }
        return size;
    }

    @Override
    public Iterator<Map.Entry<MailItem.Type, List<ItemInfo>>> iterator() {
        return ids.entrySet().iterator();
    }

    @Override
    public String toString() {
        return ids.toString();
    }
}
