/*
 * Base for fetch commands that return a body stream, carrying the request's multipart flag, part
 * number and store name for subclasses to use.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.data.ProtocolVersion;

import java.io.InputStream;

public abstract class Fetch extends LorlanixSyncCommand {

    protected boolean multiPart; // if true returns Body as MultiPart
    protected int part; // With MultiPart, gets only the subpart specified
    protected String storeName;

    public Fetch(OperationContext octxt, Mailbox mbox, String deviceId,
            String deviceType, ProtocolVersion protocolVersion)
    throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    /**
     * Sets the common fields after the basic constructor. part is the subpart to use when
     * multipart is on.
     */
    public Fetch(OperationContext octxt, Mailbox mbox, String deviceId,
            String deviceType, ProtocolVersion protocolVersion,
            boolean multiPart, int part, String storeName)
    throws ServiceException {
        this(octxt, mbox, deviceId, deviceType, protocolVersion);
        this.multiPart = multiPart;
        this.part = part;
        this.storeName = storeName;
    }

    /**
     * Subclasses return the body to stream after the encoded response; FileReferenceFetch returns
     * null when nothing was resolved.
     */
    public abstract InputStream getBody() throws Exception;
}
