// Stand-in for the host server's formatter registry: the formatter of each format name, which
// extensions add to.
package com.lorlanix.cs.service.formatter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FormatterFactory {

    private static final Map<String, Formatter> FORMATTERS = new ConcurrentHashMap<>();

    private FormatterFactory() {
    }

    /** Adds the formatter under its format name, in place of one already there. */
    public static void addFormatter(Formatter formatter) {
        FORMATTERS.put(formatter.getType(), formatter);
    }

    /** The formatter of the format name, or null. */
    public static Formatter getFormatter(String type) {
        return type == null ? null : FORMATTERS.get(type);
    }
}
