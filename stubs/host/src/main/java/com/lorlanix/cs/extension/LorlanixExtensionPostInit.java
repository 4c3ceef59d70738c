// Stand-in for the host server's second start step: called on an extension after every extension's init.
package com.lorlanix.cs.extension;

public interface LorlanixExtensionPostInit {

    void postInit();
}
