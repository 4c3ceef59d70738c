package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException.NoSuchItemException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles a MoveItems request: each Move puts one item of the source folder in the destination
 * folder. The item keeps its id, and the mailbox keeps the folder it came from, so the next Sync
 * of the two folders sends it as a Delete and an Add. Each Move gets its own status: 3 moved, 1
 * the source folder or the item in it not found, 2 the destination folder not found, 4 both
 * folders the same, and 5 the move failed.
 */
public class MoveItems extends LorlanixSyncCommand {
    private static class Move {
        String srcMsgId;
        String srcFldId;
        String dstFldId;
        String dstMsgId;
        int status;
    }

    private final List<Move> moves = new ArrayList<Move>();

    public MoveItems(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        for (Move move : moves) {
            move.status = move(move);
        }
    }

    private int move(Move move) {
        MailItem item;
        int sourceId;
        try {
            sourceId = mbox.getFolderById(octxt, Integer.parseInt(move.srcFldId)).getId();
            item = mbox.getItemById(octxt, Integer.parseInt(move.srcMsgId), MailItem.Type.UNKNOWN);
        } catch (NumberFormatException | NoSuchItemException x) {
            return 1;
        } catch (ServiceException x) {
            LorlanixLog.sync.warn("Can't read item %s of folder %s", move.srcMsgId, move.srcFldId, x);
            return 5;
        }
        // An item already moved out of the source folder counts as not found there.
        if (item.getFolderId() != sourceId) {
            return 1;
        }
        int targetId;
        try {
            targetId = mbox.getFolderById(octxt, Integer.parseInt(move.dstFldId)).getId();
        } catch (NumberFormatException | NoSuchItemException x) {
            return 2;
        } catch (ServiceException x) {
            LorlanixLog.sync.warn("Can't read folder %s", move.dstFldId, x);
            return 5;
        }
        if (targetId == sourceId) {
            return 4;
        }
        try {
            mbox.move(octxt, item.getId(), item.getType(), targetId);
        } catch (ServiceException x) {
            LorlanixLog.sync.warn("Can't move item %d to folder %d", item.getId(), targetId, x);
            return 5;
        }
        move.dstMsgId = Integer.toString(item.getId());
        return 3;
    }

    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, IOException {
        parser.openTag("Move", "MoveItems");
        // token 2 is a start tag, 3 the end tag of MoveItems
        while (parser.next() == 2) {
            parser.require(2, "Move", "Move");
            Move move = new Move();
            move.srcMsgId = parser.nextTextElement("Move", "SrcMsgId");
            move.srcFldId = parser.nextTextElement("Move", "SrcFldId");
            move.dstFldId = parser.nextTextElement("Move", "DstFldId");
            parser.closeTag();
            moves.add(move);
        }
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        serializer.openTag("Move", "MoveItems");
        for (Move move : moves) {
            serializer.openTag("Move", "Response");
            serializer.textElement("Move", "SrcMsgId", move.srcMsgId);
            serializer.integerElement("Move", "Status", move.status);
            // Only a moved item has a new id.
            if (move.status == 3) {
                serializer.textElement("Move", "DstMsgId", move.dstMsgId);
            }
            serializer.closeTag();
        }
        serializer.closeTag();
    }
}
