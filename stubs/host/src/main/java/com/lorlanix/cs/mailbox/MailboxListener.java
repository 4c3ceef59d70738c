// Stand-in for the host server's mailbox listeners: each registered listener hears of the items
// created and deleted in any mailbox, for the item types it registered for.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.session.PendingModifications;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MailboxListener {

    private static final List<MailboxListener> LISTENERS = new CopyOnWriteArrayList<>();

    /** One change of a mailbox. */
    public static class ChangeNotification {
        public final PendingModifications mods;

        public ChangeNotification(PendingModifications mods) {
            this.mods = mods;
        }
    }

    public static void register(MailboxListener listener) {
        LISTENERS.add(listener);
    }

    public abstract void notify(ChangeNotification notification);

    /** The item types whose changes the listener hears of: all unless it says otherwise. */
    public Set<MailItem.Type> registerForItemTypes() {
        return MailItem.Type.all();
    }

    /** Tells each listener of the type of a change; a listener that fails does not undo it. */
    static void notifyListeners(MailItem.Type type, ChangeNotification notification) {
        for (MailboxListener listener : LISTENERS) {
            if (listener.registerForItemTypes().contains(type)) {
                try {
                    listener.notify(notification);
                } catch (RuntimeException e) {
                    LorlanixLog.mailbox.warn("listener %s failed", listener.getClass().getName(), e);
                }
            }
        }
    }
}
