package com.lorlanix.cs.license;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.extension.LorlanixExtension;

/**
 * Base class for extensions.
 */
@Deprecated
public abstract class LorlanixNetworkExtension implements LorlanixExtension {

    /**
     * Delegates to initNetworkExtension, which subclasses implement.
     */
    @Override
    public void init() throws ServiceException {
        initNetworkExtension();
    }

    /**
     * Initializes the extension.
     *
     * @throws ServiceException if initialization fails
     */
    public abstract void initNetworkExtension() throws ServiceException;

    /**
     * Destroys this extension.
     */
    public abstract void destroy();

    /**
     * Returns the name of this extension.
     */
    public abstract String getName();

}
