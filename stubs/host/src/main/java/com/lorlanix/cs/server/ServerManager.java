// Stand-in for the host server's manager of protocol servers: stops those that were started.
package com.lorlanix.cs.server;

import com.lorlanix.cs.imap.NioImapServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerManager {

    private static final ServerManager INSTANCE = new ServerManager();

    private final List<NioImapServer> servers = new CopyOnWriteArrayList<>();

    public static ServerManager getInstance() {
        return INSTANCE;
    }

    public void add(NioImapServer server) {
        servers.add(server);
    }

    public void stopServers() {
        for (NioImapServer server : servers) {
            server.stop();
        }
        servers.clear();
    }
}
