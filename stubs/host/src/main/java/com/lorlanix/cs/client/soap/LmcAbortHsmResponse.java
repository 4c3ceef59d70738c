// Stand-in for the host server's client AbortHsmResponse.
package com.lorlanix.cs.client.soap;

public class LmcAbortHsmResponse extends LmcSoapResponse {

    private final boolean aborted;

    LmcAbortHsmResponse(boolean aborted) {
        this.aborted = aborted;
    }

    public boolean aborted() {
        return aborted;
    }
}
