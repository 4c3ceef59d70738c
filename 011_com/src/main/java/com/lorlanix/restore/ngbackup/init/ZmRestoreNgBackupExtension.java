/*
 * Registers the extension under the name zm-restore-ng-backup. Its init and destroy methods do
 * nothing, so loading it sets up no state.
 */
package com.lorlanix.restore.ngbackup.init;

import com.lorlanix.cs.extension.LorlanixExtension;

// Main extension class
public class ZmRestoreNgBackupExtension implements LorlanixExtension {

    @Override
    public String getName() {
        return "zm-restore-ng-backup";
    }

    public void init() {
    }
    
    public void destroy() {}

    
}
