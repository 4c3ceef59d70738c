// Stand-in for the host server's client session: the auth token that requests carry.
package com.lorlanix.cs.client;

import com.lorlanix.common.auth.ZAuthToken;

public class LmcSession {

    private final ZAuthToken authToken;

    public LmcSession(ZAuthToken authToken) {
        this.authToken = authToken;
    }

    public ZAuthToken getAuthToken() {
        return authToken;
    }
}
