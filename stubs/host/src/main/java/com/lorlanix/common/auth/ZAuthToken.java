// Stand-in for the host server's auth token: the token string and the cookie that carries it.
package com.lorlanix.common.auth;

import java.util.Collections;
import java.util.Map;

public class ZAuthToken {

    public static final String COOKIE_AUTH_TOKEN = "LX_AUTH_TOKEN";
    public static final String COOKIE_ADMIN_AUTH_TOKEN = "LX_ADMIN_AUTH_TOKEN";

    private final String value;

    public ZAuthToken(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public Map<String, String> cookieMap(boolean isAdmin) {
        return Collections.singletonMap(isAdmin ? COOKIE_ADMIN_AUTH_TOKEN : COOKIE_AUTH_TOKEN, value);
    }
}
