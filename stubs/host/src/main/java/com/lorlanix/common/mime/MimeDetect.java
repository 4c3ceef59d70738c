// Stand-in for the host server's content type detection: Apache Tika's, from a file's name and its
// first bytes.
package com.lorlanix.common.mime;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;

public final class MimeDetect {

    private static final MimeDetect INSTANCE = new MimeDetect();

    private final Tika tika = new Tika();

    private MimeDetect() {
    }

    public static MimeDetect getMimeDetect() {
        return INSTANCE;
    }

    /** The content type of the file, or null when neither its name nor its content tells one. */
    public String detect(String filename, InputStream is) throws IOException {
        String type = tika.detect(TikaInputStream.get(is), filename);
        return "application/octet-stream".equals(type) ? null : type;
    }
}
