// Stand-in for the host server's extension contract: what the server calls on each extension it loads.
package com.lorlanix.cs.extension;

import com.lorlanix.common.service.ServiceException;

public interface LorlanixExtension {

    String getName();

    void init() throws ExtensionException, ServiceException;

    void destroy();
}
