/*
 * Answers whether a content type belongs to a fixed set of types treated as viewable natively by a
 * browser. The set is filled once when the class loads and is only read afterwards.
 */
package com.lorlanix.cs.office;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Support for known mime types that can be natively viewed by a browser.
 */
public class OnlyOfficeMimeSupport {
    private final static Set<String> browserNativeContentTypes;
    
    static {
        browserNativeContentTypes = new HashSet<>();
        String[] nativeContentTypes = {"application/ogg", "application/x-ms-wmz", "application/x-ms-wmd", "audio/3gpp", "audio/wave",
            "audio/wav", "audio/x-wav", "audio/x-pn-wav", "audio/webm", "audio/ogg", "audio/x-ms-wma" , "audio/x-ms-wax",
            "image/gif", "image/jpeg", "image/png", "image/svg+xml", "text/html", "text/plain", "video/mp4",
            "video/webm", "video/ogg", "video/quicktime", "video/3gpp", "video/x-ms-asf", "video/x-ms-wmv", "video/x-ms-wvx",
            "video/x-ms-wm", "video/x-ms-wmx", "text/css", "image/bmp", "text/directory"};
        browserNativeContentTypes.addAll(Arrays.asList(nativeContentTypes));
    }
    
    /**
     * An exact, case-sensitive match on the whole string. Null returns false, and so does
     * "text/plain; charset=utf-8" or "Image/PNG", since parameters and case differences are not
     * stripped.
     */
    public static boolean checkNativeSupportByContentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        return browserNativeContentTypes.contains(contentType.toString());
    }
    
}
