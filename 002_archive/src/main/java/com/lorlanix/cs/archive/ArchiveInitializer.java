package com.lorlanix.cs.archive;

import com.lorlanix.cs.license.LorlanixNetworkExtension;
import com.lorlanix.soap.SoapServlet;

public class ArchiveInitializer extends LorlanixNetworkExtension {
    @Override
    public void initNetworkExtension() {
        SoapServlet.addService("AdminServlet", new ArchiveService());
    }

    @Override
    public void destroy() {
    }
    
    /**
     * Returns the unique name for extension. This should remain the same for
     * every call.
     * @return name of extension
     */
    @Override
    public String getName() {
        return "archive";
    }
}
