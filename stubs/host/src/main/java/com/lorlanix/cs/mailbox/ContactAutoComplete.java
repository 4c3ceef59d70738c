// Stand-in for the host server's contact auto-complete: the contacts of an account (and, when asked,
// the directory's accounts) whose names or addresses begin with what was typed.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.service.util.ItemId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactAutoComplete {

    /** One match: a contact's (or a directory account's) address with its name, and its fields. */
    public static class ContactEntry {
        private final ItemId id;
        private final String email;
        private final boolean group;
        private final Map<String, ? extends Object> attrs;

        ContactEntry(ItemId id, String email, boolean group, Map<String, ? extends Object> attrs) {
            this.id = id;
            this.email = email;
            this.group = group;
            this.attrs = attrs;
        }

        /** The contact's id, or null for a directory entry. */
        public ItemId getId() {
            return id;
        }

        /** The address with its name: "Name" <address>, or the plain address when there is no name. */
        public String getEmail() {
            return email;
        }

        /** Whether the entry is a group (a contact group). */
        public boolean isGroup() {
            return group;
        }

        public Map<String, ? extends Object> getAttrs() {
            return attrs;
        }

        @Override
        public String toString() {
            return email;
        }
    }

    /** The matches, in the order found, at most the limit of them (no limit for 0). */
    public static class AutoCompleteResult {
        public final List<ContactEntry> entries = new ArrayList<>();
        private final int limit;

        AutoCompleteResult(int limit) {
            this.limit = limit;
        }

        /** Adds the entry unless its address is there already; false when the limit is reached. */
        boolean add(ContactEntry entry) {
            for (ContactEntry e : entries) {
                if (address(e.getEmail()).equalsIgnoreCase(address(entry.getEmail()))) {
                    return true;
                }
            }
            if (limit > 0 && entries.size() >= limit) {
                return false;
            }
            entries.add(entry);
            return true;
        }
    }

    private static final String[] NAME_FIELDS = { "firstName", "lastName", "middleName", "fullName", "nickname",
            "fileAs", "company" };

    private final Account account;
    private final OperationContext octxt;
    private boolean includeGal;
    private com.lorlanix.soap.type.GalSearchType searchType = com.lorlanix.soap.type.GalSearchType.all;

    public ContactAutoComplete(Account account, OperationContext octxt, Boolean includeSharedFolders) {
        this.account = account;
        this.octxt = octxt;
    }

    /** Whether the directory's accounts are searched too. */
    public void setIncludeGal(boolean includeGal) {
        this.includeGal = includeGal;
    }

    /** Which of the directory's entries are searched: all, accounts only or resources only. */
    public void setSearchType(com.lorlanix.soap.type.GalSearchType searchType) {
        this.searchType = searchType;
    }

    private boolean inGal(Account acct) {
        boolean resource = acct.isCalendarResource();
        switch (searchType) {
        case account:
            return !resource;
        case resource:
            return resource;
        case group:
            return false;
        default:
            return true;
        }
    }

    /** The contacts (and directory accounts) with exactly the address (in any case). */
    public AutoCompleteResult resolveEmailAddr(String address) throws ServiceException {
        AutoCompleteResult result = new AutoCompleteResult(0);
        String wanted = address.trim();
        for (Contact contact : contacts(null)) {
            for (String email : contact.getEmailAddresses()) {
                if (email.equalsIgnoreCase(wanted)) {
                    result.add(entry(contact, email));
                }
            }
        }
        if (includeGal) {
            for (Account acct : com.lorlanix.cs.account.ldap.LdapProv.getInst().getAllAccounts()) {
                if (inGal(acct) && acct.getName().equalsIgnoreCase(wanted)) {
                    result.add(galEntry(acct));
                }
            }
        }
        return result;
    }

    /**
     * The contacts of the folders (all of the account's folders when null) and, with the
     * directory, the accounts, any of whose names or addresses begins with the string; at most
     * limit of them (all when limit is 0 or less).
     */
    public AutoCompleteResult query(String str, Collection<Integer> folders, int limit) throws ServiceException {
        AutoCompleteResult result = new AutoCompleteResult(limit);
        String prefix = str.trim().toLowerCase(Locale.ROOT);
        for (Contact contact : contacts(folders)) {
            boolean nameMatches = false;
            for (String field : NAME_FIELDS) {
                nameMatches |= matches(contact.get(field), prefix);
            }
            for (String email : contact.getEmailAddresses()) {
                if ((nameMatches || matches(email, prefix)) && !result.add(entry(contact, email))) {
                    return result;
                }
            }
            if (contact.getEmailAddresses().isEmpty() && "group".equals(contact.get("type")) && nameMatches
                    && !result.add(entry(contact, contact.get("nickname") != null ? contact.get("nickname") : contact.get("fileAs")))) {
                return result;
            }
        }
        if (includeGal) {
            for (Account acct : com.lorlanix.cs.account.ldap.LdapProv.getInst().getAllAccounts()) {
                if (inGal(acct) && (matches(acct.getName(), prefix) || matches(acct.getAttr("displayName"), prefix)
                        || matches(acct.getAttr("cn"), prefix)) && !result.add(galEntry(acct))) {
                    return result;
                }
            }
        }
        return result;
    }

    /** Whether the value, or one of its words, begins with the prefix. */
    private static boolean matches(String value, String prefix) {
        if (value == null) {
            return false;
        }
        for (String word : value.toLowerCase(Locale.ROOT).split("[\\s,.@<>\"]+")) {
            if (word.startsWith(prefix)) {
                return true;
            }
        }
        return value.toLowerCase(Locale.ROOT).startsWith(prefix);
    }

    private List<Contact> contacts(Collection<Integer> folders) throws ServiceException {
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccountId(account.getId());
        List<Contact> contacts = new ArrayList<>();
        for (MailItem item : mbox.getItems()) {
            if (item instanceof Contact && (folders == null ? item.getFolderId() != Mailbox.ID_FOLDER_TRASH
                    : folders.contains(item.getFolderId()))) {
                contacts.add((Contact) item);
            }
        }
        contacts.sort(java.util.Comparator.comparingInt(MailItem::getId));
        return contacts;
    }

    private ContactEntry entry(Contact contact, String email) throws ServiceException {
        String name = contact.get("fullName");
        if (name == null) {
            String first = contact.get("firstName");
            String last = contact.get("lastName");
            name = first == null ? last : last == null ? first : first + " " + last;
        }
        return new ContactEntry(new ItemId(String.valueOf(contact.getId()), account.getId()), display(name, email),
                "group".equals(contact.get("type")), contact.getFields());
    }

    private static ContactEntry galEntry(Account acct) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("email", acct.getName());
        String name = acct.getAttr("displayName");
        if (name != null) {
            attrs.put("fullName", name);
        }
        return new ContactEntry(null, display(name, acct.getName()), false, attrs);
    }

    private static String display(String name, String email) {
        return name == null || name.isEmpty() ? email : "\"" + name + "\" <" + email + ">";
    }

    private static String address(String display) {
        int start = display.indexOf('<');
        int end = display.indexOf('>');
        return start >= 0 && end > start ? display.substring(start + 1, end) : display;
    }
}
