/*
 * Supplies an account's directory, its info file and items directory.
 */
package com.lorlanix.restore.ngbackup.common;

import java.nio.file.Path;

public interface AccountPathFactory {

    Path getPath();

    Path getInfoPath();

    Path getItemsPath();
}
