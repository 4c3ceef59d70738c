// Stand-in for the host server's external volume helper: the server-level caches of the store config.
package com.lorlanix.util;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.soap.DocumentHandler;

import java.util.Map;

public final class ExternalVolumeInfoHandler {

    private ExternalVolumeInfoHandler() {
    }

    /**
     * Each server drops what it cached of the global config. This stand-in is the only server, and
     * its provisioning reads the config from memory on each call, so nothing is cached to drop.
     */
    public static void flushConfigLevelCacheOnAllServers(DocumentHandler handler, Map<String, Object> context)
            throws ServiceException {
    }
}
