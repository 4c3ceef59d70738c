/*
 * Forwards every constructor argument unchanged to CalendarSync and overrides only
 * getCollectionClass. Any CalendarSync logic that consults that method therefore sees Tasks
 * instead of its own class.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.data.ProtocolVersion;

/**
 * Task sync reuses calendar sync; only the collection class differs.
 */
public class TasksSync extends CalendarSync {

    /**
     * No state of its own; the arguments reach the superclass in the same order.
     */
    public TasksSync(OperationContext octxt, Mailbox mailbox, String deviceId,
            String deviceType, ProtocolVersion protocolVersion, SyncKey syncKey,
            String collectionId) throws ServiceException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion, syncKey, collectionId);
    }

    @Override
    protected CollectionSync.CollectionClass getCollectionClass() {
        return CollectionSync.CollectionClass.Tasks;
    }
}
