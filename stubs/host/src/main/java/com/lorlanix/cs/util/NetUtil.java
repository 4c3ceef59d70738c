// Stand-in for the host server's network helper.
package com.lorlanix.cs.util;

import com.lorlanix.common.service.ServiceException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public final class NetUtil {

    private NetUtil() {
    }

    /** A server socket bound to the address (all addresses when null or empty) and port. */
    public static ServerSocket getTcpServerSocket(String address, int port) throws ServiceException {
        try {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            InetAddress bind = address == null || address.isEmpty() ? null : InetAddress.getByName(address);
            socket.bind(new InetSocketAddress(bind, port));
            return socket;
        } catch (IOException e) {
            throw ServiceException.FAILURE("cannot bind to " + address + ":" + port, e);
        }
    }
}
