// Stand-in for the host server's session cache: the registered sessions by id, each pruned (its
// cleanup called) once it has been idle longer than its idle lifetime; a sweep looks each second.
package com.lorlanix.cs.session;

import com.lorlanix.common.util.LorlanixLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class SessionCache {

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private static ScheduledExecutorService sweeper;

    private SessionCache() {
    }

    static void registerSession(Session session) {
        session.setSessionId(Long.toString(NEXT_ID.incrementAndGet()));
        session.updateAccessTime();
        SESSIONS.put(session.getSessionId(), session);
        startSweeper();
    }

    static void unregisterSession(Session session) {
        if (session.getSessionId() != null) {
            SESSIONS.remove(session.getSessionId(), session);
        }
    }

    /** The account's session of the id, or null; looking a session up counts as using it. */
    public static Session lookup(String sessionId, String accountId) {
        Session session = sessionId == null ? null : SESSIONS.get(sessionId);
        if (session == null || !session.getAuthenticatedAccountId().equals(accountId)) {
            return null;
        }
        session.updateAccessTime();
        return session;
    }

    private static synchronized void startSweeper() {
        if (sweeper == null) {
            sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "SessionCache-sweeper");
                thread.setDaemon(true);
                return thread;
            });
            sweeper.scheduleWithFixedDelay(SessionCache::prune, 1, 1, TimeUnit.SECONDS);
        }
    }

    private static void prune() {
        long now = System.currentTimeMillis();
        for (Session session : SESSIONS.values()) {
            if (now - session.getLastAccessed() > session.getSessionIdleLifetime()
                    && SESSIONS.remove(session.getSessionId(), session)) {
                try {
                    session.cleanup();
                } catch (RuntimeException e) {
                    LorlanixLog.mailbox.warn("cleaning up session %s failed", session.getSessionId(), e);
                }
            }
        }
    }
}
