// Stand-in for the OpenIO SDS client builder: a client of the namespace that the proxy serves.
package io.openio.sds;

public final class ClientBuilder {

    private ClientBuilder() {
    }

    public static Client newClient(String ns, String proxydUrl) {
        return new LocalClient(ns, proxydUrl);
    }
}
