// Stand-in for the OpenIO SDS client's object address: account, container and object name.
package io.openio.sds.models;

public class OioUrl {

    private final String account;
    private final String container;
    private final String object;

    private OioUrl(String account, String container, String object) {
        this.account = account;
        this.container = container;
        this.object = object;
    }

    /**
     * Unlike the real OioUrl, this stub derives no container id and checks no name.
     */
    public static OioUrl url(String account, String container, String object) {
        return new OioUrl(account, container, object);
    }

    public String account() {
        return account;
    }

    public String container() {
        return container;
    }

    public String object() {
        return object;
    }

    @Override
    public String toString() {
        return account + "/" + container + "/" + object;
    }
}
