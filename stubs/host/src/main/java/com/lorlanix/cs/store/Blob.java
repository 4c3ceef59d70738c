// Stand-in for the host server's incoming blob: content written to a file of the store that no
// item owns yet.
package com.lorlanix.cs.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Blob {

    private final File file;

    public Blob(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }
}
