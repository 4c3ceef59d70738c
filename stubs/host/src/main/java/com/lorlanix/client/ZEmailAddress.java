// Stand-in for the host server's client address of a message: an address, its display name and its
// type (f from, t to, c cc, b bcc, r reply-to, s sender).
package com.lorlanix.client;

import javax.mail.internet.InternetAddress;

public class ZEmailAddress {

    private final String address;
    private final String personal;
    private final String type;

    ZEmailAddress(InternetAddress address, String type) {
        this.address = address.getAddress();
        this.personal = address.getPersonal();
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The address with its display name, as a header holds it. */
    public String getFullAddress() {
        try {
            return new InternetAddress(address, personal, "utf-8").toString();
        } catch (java.io.UnsupportedEncodingException e) {
            return address;
        }
    }

    public boolean isFrom() {
        return "f".equals(type);
    }

    public boolean isTo() {
        return "t".equals(type);
    }

    public boolean isCc() {
        return "c".equals(type);
    }

    public boolean isBcc() {
        return "b".equals(type);
    }

    public boolean isReplyTo() {
        return "r".equals(type);
    }

    public boolean isSender() {
        return "s".equals(type);
    }
}
