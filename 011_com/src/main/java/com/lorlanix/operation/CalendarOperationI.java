/*
 * Declares the calendar operations: creating a calendar item in a folder, applying a list of item
 * changes to an existing MailItem, and cancelling an item. Each one takes free/busy, privacy and
 * sending choices as ints and reports failure as a LorlanixOperationException.
 */
package com.lorlanix.operation;

import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.CancelCalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.ItemChangeDescriptionType;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneDefinitionType;
import com.lorlanix.cs.mailbox.MailItem;

import java.util.List;

public interface CalendarOperationI {

	public MailItem createCalendarItem(CalendarItemType lorlanixItem, String folderId, 
			int freebusyStatus, int privacy, int sendInviteFlag, 
			TimeZoneDefinitionType clientTimeZone)
		throws LorlanixOperationException;
	
	/**
	 * Returns an int rather than the updated item, and that int's meaning is left to
	 * implementations.
	 */
	public int updateCalendarItem(List<ItemChangeDescriptionType> itemChanges, MailItem mailItem, 
			String targetFolder, int freeBusyStatus, int privacy, int sendCalInvite) 
		throws LorlanixOperationException;

	public MailItem cancelCalendarItem(CancelCalendarItemType cancelItem, 
			String targetFolder, int freeBusyStatus, 
			int sendFlag, int accountStatus, TimeZoneDefinitionType clientTimeZone)
		throws LorlanixOperationException;
}
