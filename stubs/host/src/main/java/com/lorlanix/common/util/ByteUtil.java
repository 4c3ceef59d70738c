// Stand-in for the host server's stream helpers.
package com.lorlanix.common.util;

import java.io.Closeable;
import java.io.IOException;

public final class ByteUtil {

    private ByteUtil() {
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
