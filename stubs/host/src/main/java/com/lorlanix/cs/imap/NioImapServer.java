// Stand-in for the host server's IMAP server: a plain line server on localhost (LC imap_bind_port)
// that runs the filters added for it in front of each session and answers CAPABILITY, NOOP and
// LOGOUT; the filters see every session open and every line received.
package com.lorlanix.cs.imap;

import com.lorlanix.cs.server.NioServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class NioImapServer extends NioServer {

    private final NioSocketAcceptor acceptor = new NioSocketAcceptor();

    public void start(String address, int port) throws IOException {
        acceptor.getFilterChain().addLast("codec",
                new ProtocolCodecFilter(new TextLineCodecFactory(StandardCharsets.UTF_8)));
        int i = 0;
        for (IoFilter filter : getFilters(NioImapServer.class)) {
            acceptor.getFilterChain().addLast("extension" + i++, filter);
        }
        acceptor.setHandler(new org.apache.mina.core.service.IoHandlerAdapter() {
            @Override
            public void sessionOpened(IoSession session) {
                session.write("* OK IMAP4rev1 server ready");
            }

            @Override
            public void messageReceived(IoSession session, Object message) {
                String[] parts = message.toString().trim().split(" ", 3);
                String tag = parts[0];
                String command = parts.length > 1 ? parts[1].toUpperCase() : "";
                switch (command) {
                case "CAPABILITY":
                    session.write("* CAPABILITY IMAP4rev1");
                    session.write(tag + " OK CAPABILITY completed");
                    break;
                case "NOOP":
                    session.write(tag + " OK NOOP completed");
                    break;
                case "LOGOUT":
                    session.write("* BYE");
                    session.write(tag + " OK LOGOUT completed");
                    session.closeOnFlush();
                    break;
                default:
                    session.write(tag + " BAD command not supported");
                }
            }
        });
        acceptor.bind(new InetSocketAddress(address, port));
    }

    public void stop() {
        acceptor.unbind();
        acceptor.dispose();
    }

}
