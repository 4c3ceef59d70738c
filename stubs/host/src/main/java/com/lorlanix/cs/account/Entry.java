// Stand-in for the host server's directory entry: an attribute map whose values are a String or,
// for a multi-valued attribute, a String[].
package com.lorlanix.cs.account;

import com.lorlanix.common.service.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Entry {

    private final Map<String, Object> attrs = new ConcurrentHashMap<>();

    protected Entry(Map<String, ? extends Object> attrs) {
        if (attrs != null) {
            applyChanges(attrs);
        }
    }

    public String getAttr(String name) {
        Object value = attrs.get(name);
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length == 0 ? null : values[0];
        }
        return value == null ? null : value.toString();
    }

    public String getAttr(String name, String defaultValue) {
        String value = getAttr(name);
        return value == null ? defaultValue : value;
    }

    public String[] getMultiAttr(String name) {
        Object value = attrs.get(name);
        if (value instanceof String[]) {
            return ((String[]) value).clone();
        }
        return value == null ? new String[0] : new String[] { value.toString() };
    }

    public boolean getBooleanAttr(String name, boolean defaultValue) {
        String value = getAttr(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public int getIntAttr(String name, int defaultValue) {
        String value = getAttr(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLongAttr(String name, long defaultValue) {
        String value = getAttr(name);
        return value == null ? defaultValue : Long.parseLong(value);
    }

    public Map<String, Object> getAttrs() {
        return new HashMap<>(attrs);
    }

    public Map<String, Object> getAttrs(boolean applyDefaults) {
        return getAttrs();
    }

    public Map<String, Object> getUnicodeAttrs() {
        return getAttrs();
    }

    public Map<String, Object> getUnicodeAttrs(boolean applyDefaults) {
        return getAttrs();
    }

    /** Sets each attribute; a null or empty value removes it; "+name" adds values, "-name" removes them. */
    public void modify(Map<String, ? extends Object> changes) throws ServiceException {
        applyChanges(changes);
    }

    void applyChanges(Map<String, ? extends Object> changes) {
        for (Map.Entry<String, ? extends Object> change : changes.entrySet()) {
            String name = change.getKey();
            Object value = change.getValue();
            if (name.startsWith("+") || name.startsWith("-")) {
                String attr = name.substring(1);
                List<String> values = new ArrayList<>(Arrays.asList(getMultiAttr(attr)));
                for (String v : toArray(value)) {
                    if (name.startsWith("+") && !values.contains(v)) {
                        values.add(v);
                    } else if (name.startsWith("-")) {
                        values.remove(v);
                    }
                }
                put(attr, values.toArray(new String[0]));
            } else {
                put(name, toArray(value));
            }
        }
    }

    private void put(String name, String[] values) {
        if (values.length == 0) {
            attrs.remove(name);
        } else {
            attrs.put(name, values.length == 1 ? values[0] : values);
        }
    }

    private static String[] toArray(Object value) {
        if (value == null) {
            return new String[0];
        }
        if (value instanceof String[]) {
            return (String[]) value;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(String::valueOf).toArray(String[]::new);
        }
        String s = value.toString();
        return s.isEmpty() ? new String[0] : new String[] { s };
    }
}
