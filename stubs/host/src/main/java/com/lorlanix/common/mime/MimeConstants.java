// Stand-in for the host server's MIME names: content types and header parameters.
package com.lorlanix.common.mime;

public final class MimeConstants {

    public static final String CT_TEXT_HTML = "text/html";
    public static final String CT_APPLICATION_OCTET_STREAM = "application/octet-stream";

    public static final String P_CHARSET = "charset";
    public static final String P_CHARSET_UTF8 = "utf-8";
    public static final String P_NAME = "name";
    public static final String P_FILENAME = "filename";

    private MimeConstants() {
    }
}
