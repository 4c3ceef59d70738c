// Stand-in for the host server's address parser: the first and last names in the display name of
// an address ("First Last <a@b>" or "Last, First <a@b>").
package com.lorlanix.cs.mime;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class ParsedAddress {

    private final String address;
    public String firstName;
    public String lastName;

    public ParsedAddress(String address) {
        this.address = address;
    }

    public ParsedAddress parse() {
        String personal = null;
        try {
            personal = new InternetAddress(address).getPersonal();
        } catch (AddressException e) {
            personal = null;
        }
        if (personal == null || personal.trim().isEmpty()) {
            return this;
        }
        personal = personal.trim();
        int comma = personal.indexOf(',');
        if (comma >= 0) {
            lastName = personal.substring(0, comma).trim();
            firstName = personal.substring(comma + 1).trim();
        } else {
            int space = personal.lastIndexOf(' ');
            firstName = space < 0 ? personal : personal.substring(0, space).trim();
            lastName = space < 0 ? null : personal.substring(space + 1);
        }
        return this;
    }
}
