// Stand-in for the host server's listing of an app-specific password: what may be shown of it.
package com.lorlanix.cs.account.auth.twofactor;

public class AppSpecificPasswordData {

    private final String name;

    public AppSpecificPasswordData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
