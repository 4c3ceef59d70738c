// Stand-in for the host server's extension registry: the extensions that the server loaded, by name.
package com.lorlanix.cs.extension;

import com.lorlanix.common.util.LorlanixLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExtensionUtil {

    private static final Map<String, LorlanixExtension> LOADED = new ConcurrentHashMap<>();

    private ExtensionUtil() {
    }

    public static void register(LorlanixExtension extension) {
        LOADED.put(extension.getName(), extension);
    }

    public static LorlanixExtension getExtension(String name) {
        return LOADED.get(name);
    }

    /** Destroys the loaded extension of this name and forgets it. */
    public static void destroy(String name) {
        LorlanixExtension extension = LOADED.remove(name);
        if (extension != null) {
            LorlanixLog.system.info("destroying extension %s", name);
            extension.destroy();
        }
    }
}
