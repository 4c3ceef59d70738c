// Stand-in for the host server's TCP server: accepts connections on a server socket and gives each
// to a new protocol handler on a pool of threads.
package com.lorlanix.cs.tcpserver;

import com.lorlanix.common.util.Log;
import com.lorlanix.common.util.LogFactory;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class TcpServer implements Runnable {

    private static final Log LOG = LogFactory.getLog(TcpServer.class);

    private final String name;
    private final ServerSocket serverSocket;
    private final ExecutorService pool;
    final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Watchdog");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean shutdownRequested;

    public TcpServer(String name, int numThreads, ServerSocket serverSocket) {
        this.name = name;
        this.serverSocket = serverSocket;
        this.pool = Executors.newFixedThreadPool(numThreads, r -> new Thread(r, name + "-Handler"));
    }

    protected abstract ProtocolHandler newProtocolHandler();

    /** How long a connection may stay idle before it is closed; 0 for no limit. */
    public abstract int getConfigMaxIdleMilliSeconds();

    @Override
    public void run() {
        LOG.info("%s listening on %s", name, serverSocket.getLocalSocketAddress());
        while (!shutdownRequested) {
            try {
                Socket connection = serverSocket.accept();
                ProtocolHandler handler = newProtocolHandler();
                pool.execute(() -> handler.handleConnection(connection));
            } catch (IOException e) {
                if (!shutdownRequested) {
                    LOG.warn("accept failed on " + name, e);
                }
            }
        }
    }

    /** Stops accepting, then waits up to maxShutdownWait seconds for the handlers to finish. */
    public void shutdown(int maxShutdownWait) {
        shutdownRequested = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            LOG.warn("closing " + name, e);
        }
        pool.shutdown();
        watchdog.shutdownNow();
        try {
            pool.awaitTermination(maxShutdownWait, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
