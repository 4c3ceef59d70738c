// Stand-in for the host server's identity: an address (lorlanixPrefFromAddress) and display name
// (lorlanixPrefFromDisplay) that an account sends as.
package com.lorlanix.cs.account;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.mail.internet.InternetAddress;

public class Identity extends NamedEntry {

    public Identity(String name, String id, Map<String, ? extends Object> attrs) {
        super(name, id, attrs);
    }

    /** The identity's from address with its display name, when it has one. */
    public InternetAddress getFriendlyEmailAddress() {
        try {
            return new InternetAddress(getAttr("lorlanixPrefFromAddress"), getAttr("lorlanixPrefFromDisplay"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
