// Stand-in for the OpenIO SDS cluster behind a client: each object a file in a local folder.
package io.openio.sds;

import io.openio.sds.exceptions.ObjectNotFoundException;
import io.openio.sds.exceptions.OioException;
import io.openio.sds.models.ObjectInfo;
import io.openio.sds.models.OioUrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Keeps each object as the file &lt;openio.sds.dir&gt;/proxy/namespace/account/container/object
 * (openio.sds.dir is a system property, by default openio-sds in the temporary directory).
 */
class LocalClient implements AdvancedClient {

    private final Path root;

    /**
     * The namespace and proxy URL only name folders here, whereas the real client sends each
     * request to the proxy over HTTP.
     */
    LocalClient(String ns, String proxydUrl) {
        root = Paths.get(System.getProperty("openio.sds.dir",
                Paths.get(System.getProperty("java.io.tmpdir"), "openio-sds").toString()))
                .resolve(name(proxydUrl)).resolve(name(ns));
    }

    @Override
    public ObjectInfo putObject(OioUrl url, Long size, InputStream data, Map<String, String> properties,
            RequestContext reqCtx) {
        // This stub ignores the properties and reqCtx, whereas the real client stores the
        // properties with the object and applies the request options from reqCtx.
        Path file = path(url);
        try {
            Files.createDirectories(file.getParent());
            Path part = Files.createTempFile(file.getParent(), ".put", null);
            long written = 0;
            try (OutputStream out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while (written < size && (n = data.read(buffer, 0, (int) Math.min(buffer.length, size - written))) > 0) {
                    out.write(buffer, 0, n);
                    written += n;
                }
            }
            if (written < size) {
                Files.delete(part);
                throw new OioException("content ended after " + written + " of " + size + " bytes: " + url);
            }
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return new ObjectInfo(url, written);
        } catch (IOException e) {
            throw new OioException("cannot put " + url, e);
        }
    }

    @Override
    public ObjectInfo getObjectInfo(OioUrl url) {
        Path file = path(url);
        if (!Files.isRegularFile(file)) {
            throw new ObjectNotFoundException("object not found: " + url);
        }
        try {
            return new ObjectInfo(url, Files.size(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream downloadObject(ObjectInfo info) {
        try {
            return Files.newInputStream(path(info.url()));
        } catch (NoSuchFileException e) {
            throw new ObjectNotFoundException("object not found: " + info.url());
        } catch (IOException e) {
            throw new OioException("cannot download " + info.url(), e);
        }
    }

    @Override
    public void deleteObject(OioUrl url, RequestContext reqCtx) {
        // reqCtx is ignored here too.
        try {
            if (!Files.deleteIfExists(path(url))) {
                throw new ObjectNotFoundException("object not found: " + url);
            }
        } catch (IOException e) {
            throw new OioException("cannot delete " + url, e);
        }
    }

    private Path path(OioUrl url) {
        return root.resolve(name(url.account())).resolve(name(url.container())).resolve(name(url.object()));
    }

    /** A name as one path segment of its own: encoded, with a leading dot too. */
    private static String name(String name) {
        String encoded = URLEncoder.encode(String.valueOf(name), StandardCharsets.UTF_8);
        return encoded.startsWith(".") ? "%2E" + encoded.substring(1) : encoded;
    }
}
