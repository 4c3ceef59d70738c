/*
 * Drives the Sync command through two rounds of parseRequest, process and encodeResponse against
 * mailbox 1 from MailboxManager. The first round reads a fixed byte request through BinaryParser.
 * The second request is written with BinarySerializer into a buffer and then parsed back the same
 * way. Responses go into buffers that are never read, so the test passes as long as no call
 * throws.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

public class TestSync extends TestCase {
	
	/**
	 * Encoded request bytes for the first round, handed unchanged to BinaryParser.
	 */
	private static byte[] SYNC_REQUEST_0 = new byte[] {
			0x03, 0x01, 0x6a, 0x00, 0x45, 0x5c, 0x4f, 0x50,
			0x03, 0x43, 0x61, 0x6c, 0x65, 0x6e, 0x64, 0x61,
			0x72, 0x00, 0x01, 0x4b, 0x03, 0x30, 0x00, 0x01,
			0x52, 0x03, 0x30, 0x32, 0x38, 0x36, 0x32, 0x34,
			0x33, 0x66, 0x63, 0x65, 0x37, 0x39, 0x32, 0x66,
			0x34, 0x61, 0x38, 0x32, 0x66, 0x33, 0x36, 0x38,
			0x36, 0x61, 0x63, 0x36, 0x31, 0x34, 0x62, 0x63,
			0x34, 0x37, 0x2d, 0x32, 0x37, 0x33, 0x36, 0x00,
			0x01, 0x01, 0x01, 0x01,
	};

	/**
	 * A second fixed request in the same encoding; testSync never reads it, because its second
	 * round builds its request at run time.
	 */
	private static byte[] SYNC_REQUEST_1 = new byte[] {
			0x03, 0x01, 0x6a, 0x00, 0x45, 0x5c, 0x4f, 0x50,
			0x03, 0x43, 0x61, 0x6c, 0x65, 0x6e, 0x64, 0x61,
			0x72, 0x00, 0x01, 0x4b, 0x03, 0x7b, 0x39, 0x32,
			0x41, 0x39, 0x41, 0x34, 0x41, 0x44, 0x2d, 0x31,
			0x37, 0x45, 0x36, 0x2d, 0x33, 0x36, 0x41, 0x38,
			0x2d, 0x38, 0x32, 0x43, 0x42, 0x2d, 0x37, 0x36,
			0x39, 0x38, 0x34, 0x42, 0x33, 0x37, 0x45, 0x37,
			0x44, 0x33, 0x7d, 0x31, 0x00, 0x01, 0x52, 0x03,
			0x30, 0x32, 0x38, 0x36, 0x32, 0x34, 0x33, 0x66,
			0x63, 0x65, 0x37, 0x39, 0x32, 0x66, 0x34, 0x61,
			0x38, 0x32, 0x66, 0x33, 0x36, 0x38, 0x36, 0x61,
			0x63, 0x36, 0x31, 0x34, 0x62, 0x63, 0x34, 0x37,
			0x2d, 0x32, 0x37, 0x33, 0x36, 0x00, 0x01, 0x1e,
			0x13, 0x55, 0x03, 0x31, 0x30, 0x30, 0x00, 0x01,
			0x57, 0x58, 0x03, 0x30, 0x00, 0x01, 0x59, 0x03,
			0x34, 0x00, 0x01, 0x5a, 0x03, 0x34, 0x00, 0x01,
			0x5b, 0x03, 0x31, 0x00, 0x01, 0x01, 0x01, 0x01,
			0x01,
	};
	
	public void testSync() throws Exception {
		Mailbox mailbox = MailboxManager.getInstance().getMailboxById(1);
		Sync cmd = new Sync(mailbox, "HC2OI2DCA", "SmartPhone");
		
		// initial sync
		{
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			cmd.parseRequest(new BinaryParser(new ByteArrayInputStream(SYNC_REQUEST_0)));
			cmd.process();
			cmd.encodeResponse(new BinarySerializer(bao));
		}
	
		byte[] request;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		{
			BinarySerializer serializer = new BinarySerializer(bao);
			// Each openTag here (Sync, Collections, Collection, Options) is matched by one of the
			// four closeTag calls below, which close in reverse order, so Options is closed before
			// Collection.
			serializer.openTag("AirSync", "Sync");
			serializer.openTag("AirSync", "Collections");
			serializer.openTag("AirSync", "Collection");
			serializer.textElement("AirSync", "Class", "Calendar");
			// This key is fixed text, not taken from the first round's response, which the test
			// never reads.
			serializer.textElement("AirSync", "SyncKey", "{417497F6-CA14-39C2-8EA8-14A079F2317B}1");
			serializer.textElement("AirSync", "CollectionId", "0286243fce792f4a82f3686ac614bc47-2736");
			serializer.emptyElement("AirSync", "DeletesAsMoves");
			serializer.emptyElement("AirSync", "GetChanges");
			serializer.integerElement("AirSync", "WindowSize", 100);
			serializer.openTag("AirSync", "Options");
			serializer.integerElement("AirSync", "FilterType", 0);
			serializer.integerElement("AirSync", "Truncation", 4);
			serializer.integerElement("AirSync", "RtfTruncation", 4);
			serializer.integerElement("AirSync", "Conflict", 1);
			serializer.closeTag();
			serializer.closeTag();
			serializer.closeTag();
			serializer.closeTag();
			// Taken only after the last closeTag, so the buffer holds the whole request.
			request = bao.toByteArray();
		}

		// A new Sync object handles the second request instead of the first one, with the same
		// mailbox, device id and device type.
		cmd = new Sync(mailbox, "HC2OI2DCA", "SmartPhone");
		bao = new ByteArrayOutputStream();
		cmd.parseRequest(new BinaryParser(new ByteArrayInputStream(request)));
		cmd.process();
		cmd.encodeResponse(new BinarySerializer(bao));
	}
}
