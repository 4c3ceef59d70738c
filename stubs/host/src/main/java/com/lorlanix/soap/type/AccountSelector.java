// Stand-in for the host server's SOAP account selector: <account by="id|name">key</account>.
package com.lorlanix.soap.type;

public class AccountSelector {

    private final AccountBy by;
    private final String key;

    public AccountSelector(AccountBy by, String key) {
        this.by = by;
        this.key = key;
    }

    public AccountBy getBy() {
        return by;
    }

    public String getKey() {
        return key;
    }
}
