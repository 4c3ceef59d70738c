/*
 * Parses the account's lorlanixDebugInfo values once, at construction, into a map with lower-cased
 * keys. Each getter looks a topic up case-insensitively and falls back to the caller's default
 * when the map is absent, the key is missing or the value does not parse.
 */
package com.lorlanix.zimbrasync;

import com.lorlanix.cs.account.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-account debug settings, read from the lorlanixDebugInfo attribute as "key=value" entries.
 * Keys are matched case-insensitively.
 */
public class LorlanixSyncDebug {
    /**
     * Stays null when the attribute is missing or empty, which makes every lookup return its
     * default.
     */
    Map<String, String> debugSettings;


    public LorlanixSyncDebug(Account account) {
            String[] list = account.getMultiAttr("lorlanixDebugInfo");
            if (list != null && list.length > 0) {
            debugSettings = new HashMap<String, String>();
                for (String entry : list) {
                    // Splits at the first '=', so a value may itself contain '='. Entries with no
                    // '=' or an empty key are skipped, and a repeated key keeps its last value.
                    int equal = entry.indexOf('=');
                    if (equal > 0) {
                        debugSettings.put(entry.substring(0, equal).toLowerCase(), entry.substring(equal + 1));
                    }
                }
            }
        }

    public boolean getValueAsBoolean(String topic) {
       return getValueAsBoolean(topic, false);
    }

    public boolean getValueAsBoolean(String topic, boolean def) {
        boolean result = def;
        String value = getValue(topic);
        if (value != null) {
            // Only 1/true and 0/false are recognised; any other value, such as "yes", returns the
            // default.
            if (value.equals("1") || value.equalsIgnoreCase("true")) {
                result = true;
            } else if (value.equals("0") || value.equalsIgnoreCase("false")) {
                result = false;
            }
        }
        return result;
    }

    public int getValueAsInteger(String topic) {
           return getValueAsInteger(topic, 0);
    }
    public int getValueAsInteger(String topic, int def) {
        String value = getValue(topic);
        if (value != null) {
            try {
                // A non-numeric value is swallowed and the default is returned.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return def;
    }

    public String getValue(String topic) {
        return getValue(topic, null);
    }
    public String getValue(String topic, String def) {
        if (debugSettings != null) {
            String value = debugSettings.get(topic.toLowerCase());
            if (value != null) {
                return value;
            }
        }
        return def;
    }

    public int getEmailSyncWindowSize(int def) {
        // The generic windowSize overrides def, and the email-specific key overrides both. For
        // example, windowSize=50 with emailSync.windowSize=20 gives 20 here but 50 for contacts
        // and calendar.
        int windowSize = getValueAsInteger("windowSize", def);
        windowSize = getValueAsInteger("emailSync.windowSize", windowSize);
        return windowSize;
    }

    public int getContactsSyncWindowSize(int def) {
        int windowSize = getValueAsInteger("windowSize", def);
        windowSize = getValueAsInteger("contactsSync.windowSize", windowSize);
        return windowSize;
    }

    public int getCalendarSyncWindowSize(int def) {
        int windowSize = getValueAsInteger("windowSize", def);
        windowSize = getValueAsInteger("calendarSync.windowSize", windowSize);
        return windowSize;
    }
}
