// Stand-in for the host server's internet address: JavaMail's.
package com.lorlanix.common.mime.shim;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetAddress;

public class JavaMailInternetAddress extends InternetAddress {

    private static final long serialVersionUID = 1L;

    public JavaMailInternetAddress(String address) throws javax.mail.internet.AddressException {
        super(address);
    }

    public JavaMailInternetAddress(String address, String personal) throws UnsupportedEncodingException {
        super(address, personal);
    }

    public JavaMailInternetAddress(String address, String personal, String charset) throws UnsupportedEncodingException {
        super(address, personal, charset);
    }
}
