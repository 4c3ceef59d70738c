/*
 * Stores each blob as a file on the local file system, using the location string directly as the
 * file path for reading, writing, checking and deleting. Both store methods overwrite any file
 * already at that path.
 */
package com.lorlanix.storemanagers.backend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Keeps each blob as a file whose path is its location.
 */
public class FileStoreBackend extends StoreBackend {

    @Override
    public InputStream get(String location) throws IOException {
        return Files.newInputStream(Paths.get(location));
    }

    @Override
    public void delete(String location) throws IOException {
        Files.delete(Paths.get(location));
    }

    @Override
    public void store(Path path, String location, String contentType) throws IOException {
        Path target = prepare(location);
        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void store(InputStream inputStream, String location, long size, String contentType) throws IOException {
        Path target = prepare(location);
        Files.copy(inputStream, target, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public boolean verify(String location, String opaque) throws IOException {
        // Only checks that a regular file exists at the path; the opaque value is not used.
        return Files.isRegularFile(Paths.get(location));
    }

    private Path prepare(String location) throws IOException {
        Path target = Paths.get(location);
        // A location that is a bare file name has no parent, so no directory is created and the
        // file resolves against the working directory.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        return target;
    }
}
