// Stand-in for the host server's vCard property value: one value of a property that a contact keeps
// as it came from a vCard (Outlook's properties, for example), by property name.
package com.lorlanix.cs.mailbox;

import com.google.common.collect.ListMultimap;

import java.util.List;

public class VCardParamsAndValue {

    private final String value;

    public VCardParamsAndValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The first value of the property of the name (in any case) in the properties, or null. */
    public static String getFirstValue(String name, ListMultimap<String, VCardParamsAndValue> props) {
        if (props == null) {
            return null;
        }
        for (String key : props.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                List<VCardParamsAndValue> values = props.get(key);
                return values.isEmpty() ? null : values.get(0).getValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
