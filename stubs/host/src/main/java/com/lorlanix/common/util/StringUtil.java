// Stand-in for the host server's string helpers.
package com.lorlanix.common.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtil {

    private static final Pattern TEMPLATE_VAR = Pattern.compile("\\$\\{([^}]+)\\}");

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The text with every match of the regular expression replaced by the replacement. */
    public static String replaceAll(String text, String regex, String replacement) {
        return Pattern.compile(regex).matcher(text).replaceAll(replacement);
    }

    /** Replaces each ${name} with its value in vars; an unknown name becomes empty. */
    public static String fillTemplate(String template, Map<String, String> vars) {
        if (template == null) {
            return null;
        }
        Matcher m = TEMPLATE_VAR.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String value = vars.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Adds a value under the key: the first stays a String, more make a String[]. */
    public static void addToMultiMap(Map<String, Object> map, String key, String value) {
        Object old = map.get(key);
        if (old == null) {
            map.put(key, value);
        } else if (old instanceof String[]) {
            String[] values = java.util.Arrays.copyOf((String[]) old, ((String[]) old).length + 1);
            values[values.length - 1] = value;
            map.put(key, values);
        } else {
            map.put(key, new String[] { (String) old, value });
        }
    }

    /** Whether both are null or equal. */
    public static boolean equal(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /** The values' strings joined by the separator; null for no array. */
    public static String join(String separator, Object[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
