// Stand-in for the host server's session: something that works for an account and, when it listens
// to its mailbox, hears of each change of it; a session in the session cache is pruned (cleaned up
// and dropped) once it has been idle longer than its idle lifetime.
package com.lorlanix.cs.session;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;

public abstract class Session {

    /** The kinds of session. */
    public enum Kind {
        SYNCLISTENER
    }

    /**
     * The kinds of session by name (Session.Type.SYNCLISTENER) and, as the sessions that listen to
     * mailboxes name them in their code, the item types of the changes they hear of (Type.MESSAGE,
     * ...). A field, not a nested type, so that in a subclass the simple type name Type stays the
     * MailItem.Type that the subclass imports.
     */
    public static final Types Type = new Types();

    public static final class Types {
        public final Kind SYNCLISTENER = Kind.SYNCLISTENER;
        public final MailItem.Type MESSAGE = MailItem.Type.MESSAGE;
        public final MailItem.Type CONTACT = MailItem.Type.CONTACT;
        public final MailItem.Type APPOINTMENT = MailItem.Type.APPOINTMENT;
        public final MailItem.Type TASK = MailItem.Type.TASK;

        private Types() {
        }

        public MailItem.Type fromCommon(com.lorlanix.common.mailbox.MailItemType type) {
            return MailItem.Type.fromCommon(type);
        }
    }

    protected final String mAuthenticatedAccountId;
    private final Kind type;
    private volatile String sessionId;
    private volatile long lastAccessed = System.currentTimeMillis();
    private Mailbox mailbox;

    public Session(String accountId, Kind type) {
        this.mAuthenticatedAccountId = accountId;
        this.type = type;
    }

    /** Starts listening to the account's mailbox and joins the session cache, as the session says. */
    public Session register() throws ServiceException {
        if (isMailboxListener()) {
            mailbox = MailboxManager.getInstance().getMailboxByAccountId(mAuthenticatedAccountId);
            mailbox.addListener(this);
        }
        if (isRegisteredInCache()) {
            SessionCache.registerSession(this);
        }
        return this;
    }

    /** Stops listening to the mailbox and leaves the session cache. */
    public Session unregister() {
        if (mailbox != null) {
            mailbox.removeListener(this);
        }
        SessionCache.unregisterSession(this);
        return this;
    }

    public String getSessionId() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAuthenticatedAccountId() {
        return mAuthenticatedAccountId;
    }

    long getLastAccessed() {
        return lastAccessed;
    }

    void updateAccessTime() {
        lastAccessed = System.currentTimeMillis();
    }

    protected abstract boolean isMailboxListener();

    protected abstract boolean isRegisteredInCache();

    /** How long (milliseconds) the session may stay idle before the cache prunes it. */
    protected abstract long getSessionIdleLifetime();

    /** Tells the session of a change (changeId) of its mailbox. */
    public abstract void notifyPendingChanges(PendingModifications pms, int changeId, Session source);

    /** Called when the cache prunes the session. */
    protected abstract void cleanup();
}
