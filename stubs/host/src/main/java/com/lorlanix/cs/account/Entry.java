// Stand-in for the host server's directory entry: an attribute map.
package com.lorlanix.cs.account;

import com.lorlanix.common.service.ServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Entry {

    private final Map<String, Object> attrs = new ConcurrentHashMap<>();

    protected Entry(Map<String, ? extends Object> attrs) {
        if (attrs != null) {
            modifyAttrs(attrs);
        }
    }

    public String getAttr(String name) {
        Object value = attrs.get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBooleanAttr(String name, boolean defaultValue) {
        String value = getAttr(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public Map<String, Object> getAttrs() {
        return new java.util.HashMap<>(attrs);
    }

    /** Sets each attribute; a null value removes it. */
    public void modify(Map<String, ? extends Object> changes) throws ServiceException {
        modifyAttrs(changes);
    }

    private void modifyAttrs(Map<String, ? extends Object> changes) {
        for (Map.Entry<String, ? extends Object> change : changes.entrySet()) {
            if (change.getValue() == null) {
                attrs.remove(change.getKey());
            } else {
                attrs.put(change.getKey(), change.getValue());
            }
        }
    }
}
