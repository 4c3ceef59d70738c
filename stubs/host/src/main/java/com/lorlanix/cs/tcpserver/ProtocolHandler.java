// Stand-in for the host server's protocol handler: sets up one connection, authenticates it, then
// processes commands until the handler or the client ends it, with a watchdog task that runs every
// minute while the connection is open.
package com.lorlanix.cs.tcpserver;

import com.lorlanix.common.util.Log;
import com.lorlanix.common.util.LogFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class ProtocolHandler {

    private static final Log LOG = LogFactory.getLog(ProtocolHandler.class);
    static final long WATCHDOG_INTERVAL_SECONDS = 60;

    private final TcpServer server;
    private Socket connection;
    private volatile boolean idle = true;
    private volatile long progress;

    protected ProtocolHandler(TcpServer server) {
        this.server = server;
    }

    protected abstract boolean setupConnection(Socket connection) throws IOException;

    protected abstract boolean authenticate() throws IOException;

    /** @return true to go on reading commands, false to close the connection */
    protected abstract boolean processCommand() throws Exception;

    protected abstract void dropConnection();

    protected abstract void notifyIdleConnection();

    protected Runnable getWatchdogTask() {
        return new WatchdogTask();
    }

    protected void setIdle(boolean idle) {
        this.idle = idle;
        progress++;
    }

    protected boolean getIdle() {
        return idle;
    }

    void handleConnection(Socket socket) {
        connection = socket;
        ScheduledFuture<?> watchdog = null;
        try {
            socket.setSoTimeout(server.getConfigMaxIdleMilliSeconds());
            if (!setupConnection(socket) || !authenticate()) {
                LOG.info("connection from %s refused", socket.getInetAddress());
                return;
            }
            watchdog = server.watchdog.scheduleAtFixedRate(getWatchdogTask(),
                    WATCHDOG_INTERVAL_SECONDS, WATCHDOG_INTERVAL_SECONDS, TimeUnit.SECONDS);
            boolean more = true;
            while (more) {
                setIdle(true);
                try {
                    more = processCommand();
                } catch (SocketTimeoutException e) {
                    notifyIdleConnection();
                    more = false;
                }
            }
        } catch (Exception e) {
            LOG.warn("connection from " + socket.getInetAddress() + " ended with an error", e);
        } finally {
            if (watchdog != null) {
                watchdog.cancel(false);
            }
            dropConnection();
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Notes on each run whether the handler changed state since the run before. */
    public class WatchdogTask implements Runnable {

        private long lastProgress = -1;
        private boolean madeProgress = true;

        @Override
        public void run() {
            long now = progress;
            madeProgress = now != lastProgress;
            lastProgress = now;
        }

        protected boolean getMadeProgress() {
            return madeProgress;
        }
    }
}
