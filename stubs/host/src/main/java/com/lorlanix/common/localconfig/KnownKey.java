// Stand-in for the host server's local config key: a name, a default and the value from the config file.
package com.lorlanix.common.localconfig;

public final class KnownKey {

    private final String key;
    private String defaultValue;

    public KnownKey(String key) {
        this(key, null);
    }

    public KnownKey(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String key() {
        return key;
    }

    public String value() {
        // Values come back exactly as written, with no ${key} substitution, unlike the host
        // server's local config, which expands references to other keys.
        String value = LC.fileValues().get(key);
        return value != null ? value : defaultValue;
    }

    public int intValue() {
        return Integer.parseInt(value().trim());
    }

    public long longValue() {
        return Long.parseLong(value().trim());
    }

    public boolean booleanValue() {
        return Boolean.parseBoolean(value().trim());
    }

    public void setDefault(String value) {
        defaultValue = value;
    }

    public void setDefault(long value) {
        defaultValue = Long.toString(value);
    }

    public void setDefault(boolean value) {
        defaultValue = Boolean.toString(value);
    }
}
