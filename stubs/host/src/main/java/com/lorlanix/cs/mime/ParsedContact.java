// Stand-in for the host server's parsed contact: the fields a contact is made or changed with; a
// field given several values holds them as a JSON array; and the files attached to it, when given.
package com.lorlanix.cs.mime;

import com.lorlanix.cs.mailbox.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ParsedContact {

    private final Map<String, String> fields = new LinkedHashMap<>();

    /** The contact's attached files when they are given (null: it keeps those it has). */
    private List<Contact.Attachment> attachments;

    public ParsedContact(Map<String, ? extends Object> fields, List<?> attachments) {
        if (attachments != null) {
            this.attachments = new ArrayList<>();
            for (Object attachment : attachments) {
                if (attachment instanceof Contact.Attachment) {
                    this.attachments.add((Contact.Attachment) attachment);
                }
            }
        }
        for (Map.Entry<String, ? extends Object> field : fields.entrySet()) {
            Object value = field.getValue();
            if (value instanceof String[]) {
                String[] values = (String[]) value;
                this.fields.put(field.getKey(), values.length == 1 ? values[0] : new JSONArray(values).toString());
            } else if (value != null) {
                this.fields.put(field.getKey(), value.toString());
            }
        }
    }

    /** The contact of the fields, with no attached files given. */
    public ParsedContact(Map<String, ? extends Object> fields) {
        this(fields, null);
    }

    public ParsedContact(Contact contact) {
        fields.putAll(contact.getFields());
    }

    /** The attached files given, or null when none were given. */
    public List<Contact.Attachment> getAttachments() {
        return attachments;
    }

    public Map<String, String> getFields() {
        return new LinkedHashMap<>(fields);
    }

    /** Applies the changes: ADD gives the field the value, REMOVE takes the field off. */
    public ParsedContact modify(FieldDeltaList deltas, List<?> attachments, boolean discardExistingMembers,
            String accountId) {
        for (FieldDelta delta : deltas.deltas) {
            if (delta.op == FieldDelta.Op.ADD) {
                fields.put(delta.name, delta.value);
            } else {
                fields.remove(delta.name);
            }
        }
        return this;
    }

    public static class FieldDelta {
        public enum Op {
            ADD, REMOVE
        }

        private final String name;
        private final String value;
        private final Op op;

        FieldDelta(String name, String value, Op op) {
            this.name = name;
            this.value = value;
            this.op = op;
        }
    }

    public static class FieldDeltaList {
        private final List<FieldDelta> deltas = new ArrayList<>();

        public void addAttrDelta(String name, String value, FieldDelta.Op op) {
            deltas.add(new FieldDelta(name, value, op));
        }
    }
}
