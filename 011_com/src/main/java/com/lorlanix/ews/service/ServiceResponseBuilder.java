/*
 * Converts mailbox objects into EWS JAXB response types through static methods that share no
 * state. These objects are folders, messages, calendar items, contacts, tasks, attachments, filter
 * rules, free/busy data, delegate grants and change events. Most success builders create an object
 * from one of the two ObjectFactory classes and fill a fixed set of fields chosen by the request's
 * base shape (IdOnly, Default or AllProperties). They then walk the requested additional property
 * paths, which split into unindexed, indexed and extended fields handled here or in a utility
 * class. Failure builders set only an error class, a response code and a message text. GetItem and
 * FindItem both go through populateArrayOfRealItemsType, which dispatches on item type. Items and
 * folders of another user's mailbox are addressed as "ownerId_id".
 */
package com.lorlanix.ews.service;
import com.microsoft.schemas.exchange.services._2006.messages.FolderInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfCalendarPermissionsType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfFoldersType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfPermissionsType;
import com.microsoft.schemas.exchange.services._2006.types.BaseFolderType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarFolderType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarPermissionLevelType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarPermissionReadAccessType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarPermissionSetType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarPermissionType;
import com.microsoft.schemas.exchange.services._2006.types.ContactsFolderType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedUserType;
import com.microsoft.schemas.exchange.services._2006.types.EffectiveRightsType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.FolderResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.FolderType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToIndexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionActionType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionSetType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo;
import com.microsoft.schemas.exchange.services._2006.types.UserIdType;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.operation.LorlanixOperationException;
import java.util.List;
import javax.xml.bind.JAXBElement;
import com.microsoft.schemas.exchange.services._2006.messages.ItemInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRealItemsType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionLevelType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionReadAccessType;
import com.microsoft.schemas.exchange.services._2006.types.TaskType;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.Mailbox;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRecipientsType;
import com.microsoft.schemas.exchange.services._2006.types.BodyType;
import com.microsoft.schemas.exchange.services._2006.types.BodyTypeType;
import com.microsoft.schemas.exchange.services._2006.types.ImportanceChoicesType;
import com.microsoft.schemas.exchange.services._2006.types.SensitivityChoicesType;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.Task;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.ews.util.CalendarUtil;
import com.lorlanix.ews.util.EmailUtils;
import com.lorlanix.ews.util.EwsResponseUtil;
import com.lorlanix.ews.util.TaskUtil;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SendItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.CompleteNameType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.FileAsMappingType;
import com.microsoft.schemas.exchange.services._2006.types.ImAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.MapiPropertyTypeType;
import com.microsoft.schemas.exchange.services._2006.types.MimeContentType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfAttachmentsType;
import com.microsoft.schemas.exchange.services._2006.types.PhoneNumberDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.PhysicalAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderHierarchyChangesType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderHierarchyCreateOrUpdateType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderHierarchyDeleteType;
import com.microsoft.schemas.exchange.services._2006.types.TasksFolderType;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.VCardParamsAndValue;
import com.lorlanix.ews.sync.MailItemChangeType;
import com.lorlanix.ews.util.ContactUtil;
import com.lorlanix.ews.util.EwsUtil;
import com.lorlanix.operation.data.EwsFolder;
import org.apache.commons.codec.binary.Base64;
import com.microsoft.schemas.exchange.services._2006.messages.ResolveNamesResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderItemsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfResolutionType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.MailboxTypeType;
import com.microsoft.schemas.exchange.services._2006.types.MeetingCancellationMessageType;
import com.microsoft.schemas.exchange.services._2006.types.MeetingRequestMessageType;
import com.microsoft.schemas.exchange.services._2006.types.MeetingResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ResolutionType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderItemsChangesType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderItemsCreateOrUpdateType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderItemsDeleteType;
import com.lorlanix.cs.mailbox.ContactAutoComplete;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.ews.sync.SyncItem;
import java.io.IOException;
import java.util.Map;
import javax.mail.MessagingException;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfFreeBusyResponse;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FreeBusyResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserAvailabilityResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SuggestionsResponseType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfCalendarEvent;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfSuggestionDayResult;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfWorkingPeriod;
import com.microsoft.schemas.exchange.services._2006.types.CalendarEvent;
import com.microsoft.schemas.exchange.services._2006.types.DayOfWeekType;
import com.microsoft.schemas.exchange.services._2006.types.Duration;
import com.microsoft.schemas.exchange.services._2006.types.ExternalAudience;
import com.microsoft.schemas.exchange.services._2006.types.FreeBusyView;
import com.microsoft.schemas.exchange.services._2006.types.OofState;
import com.microsoft.schemas.exchange.services._2006.types.ReplyBody;
import com.microsoft.schemas.exchange.services._2006.types.SerializableTimeZone;
import com.microsoft.schemas.exchange.services._2006.types.SerializableTimeZoneTime;
import com.microsoft.schemas.exchange.services._2006.types.SuggestionDayResult;
import com.microsoft.schemas.exchange.services._2006.types.UserOofSettings;
import com.microsoft.schemas.exchange.services._2006.types.WorkingHours;
import com.microsoft.schemas.exchange.services._2006.types.WorkingPeriod;
import com.lorlanix.operation.data.OofSetting;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.FindFolderParentType;
import com.microsoft.schemas.exchange.services._2006.types.FindItemParentType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfPathsToElementType;
import com.microsoft.schemas.exchange.services._2006.types.SearchFolderType;
import com.lorlanix.cs.mailbox.calendar.cache.InstanceData;
import com.lorlanix.operation.data.EwsCalendarInstance;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.microsoft.schemas.exchange.services._2006.messages.AttachmentInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfAttachmentsType;
import com.microsoft.schemas.exchange.services._2006.types.AttachmentIdType;
import com.microsoft.schemas.exchange.services._2006.types.AttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.BodyTypeResponseType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemTypeType;
import com.microsoft.schemas.exchange.services._2006.types.FileAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.ItemAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.SingleRecipientType;
import com.lorlanix.cs.mailbox.calendar.cache.FullInstanceData;
import com.lorlanix.operation.data.MailAttachment;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteAttachmentResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetInboxRulesResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateInboxRulesResponseType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRulesType;
import com.microsoft.schemas.exchange.services._2006.types.FlaggedForActionType;
import com.microsoft.schemas.exchange.services._2006.types.RootItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.RuleActionsType;
import com.microsoft.schemas.exchange.services._2006.types.RulePredicateDateRangeType;
import com.microsoft.schemas.exchange.services._2006.types.RulePredicateSizeRangeType;
import com.microsoft.schemas.exchange.services._2006.types.RulePredicatesType;
import com.microsoft.schemas.exchange.services._2006.types.RuleType;
import com.lorlanix.cs.mailbox.Flag.FlagInfo;
import com.lorlanix.soap.mail.type.FilterAction;
import com.lorlanix.soap.mail.type.FilterAction.DiscardAction;
import com.lorlanix.soap.mail.type.FilterAction.FileIntoAction;
import com.lorlanix.soap.mail.type.FilterAction.FlagAction;
import com.lorlanix.soap.mail.type.FilterAction.KeepAction;
import com.lorlanix.soap.mail.type.FilterAction.NotifyAction;
import com.lorlanix.soap.mail.type.FilterAction.RedirectAction;
import com.lorlanix.soap.mail.type.FilterAction.ReplyAction;
import com.lorlanix.soap.mail.type.FilterAction.StopAction;
import com.lorlanix.soap.mail.type.FilterAction.TagAction;
import com.lorlanix.soap.mail.type.FilterRule;
import com.lorlanix.soap.mail.type.FilterTest;
import com.lorlanix.soap.mail.type.FilterTest.AddressBookTest;
import com.lorlanix.soap.mail.type.FilterTest.AddressTest;
import com.lorlanix.soap.mail.type.FilterTest.AttachmentTest;
import com.lorlanix.soap.mail.type.FilterTest.BodyTest;
import com.lorlanix.soap.mail.type.FilterTest.BulkTest;
import com.lorlanix.soap.mail.type.FilterTest.ContactRankingTest;
import com.lorlanix.soap.mail.type.FilterTest.ConversationTest;
import com.lorlanix.soap.mail.type.FilterTest.CurrentDayOfWeekTest;
import com.lorlanix.soap.mail.type.FilterTest.CurrentTimeTest;
import com.lorlanix.soap.mail.type.FilterTest.DateTest;
import com.lorlanix.soap.mail.type.FilterTest.FacebookTest;
import com.lorlanix.soap.mail.type.FilterTest.FlaggedTest;
import com.lorlanix.soap.mail.type.FilterTest.HeaderExistsTest;
import com.lorlanix.soap.mail.type.FilterTest.HeaderTest;
import com.lorlanix.soap.mail.type.FilterTest.Importance;
import com.lorlanix.soap.mail.type.FilterTest.ImportanceTest;
import com.lorlanix.soap.mail.type.FilterTest.InviteTest;
import com.lorlanix.soap.mail.type.FilterTest.LinkedInTest;
import com.lorlanix.soap.mail.type.FilterTest.ListTest;
import com.lorlanix.soap.mail.type.FilterTest.MeTest;
import com.lorlanix.soap.mail.type.FilterTest.MimeHeaderTest;
import com.lorlanix.soap.mail.type.FilterTest.SizeTest;
import com.lorlanix.soap.mail.type.FilterTest.SocialcastTest;
import com.lorlanix.soap.mail.type.FilterTest.TrueTest;
import com.lorlanix.soap.mail.type.FilterTest.TwitterTest;
import com.lorlanix.soap.mail.type.FilterTests;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfDelegateUserResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.DelegateUserResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ExpandDLResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ExpandDLResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomListsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfDLExpansionType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfEmailAddressesType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRoomsType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarEventDetails;
import com.microsoft.schemas.exchange.services._2006.types.DelegateFolderPermissionLevelType;
import com.microsoft.schemas.exchange.services._2006.types.DelegatePermissionsType;
import com.microsoft.schemas.exchange.services._2006.types.DelegateUserType;
import com.microsoft.schemas.exchange.services._2006.types.RoomType;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.cs.account.ZAttrCalendarResource;
import com.lorlanix.cs.account.accesscontrol.LorlanixACE;
import com.lorlanix.cs.fb.FreeBusy;
import com.lorlanix.operation.ItemOperation;
import java.util.Iterator;
import java.util.Set;
import com.microsoft.schemas.exchange.services._2006.messages.AddDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetEventsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetEventsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetPasswordExpirationDateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetStreamingEventsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetStreamingEventsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserConfigurationResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserConfigurationResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateUserConfigurationResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateUserConfigurationResponseType;
import com.microsoft.schemas.exchange.services._2006.types.BaseObjectChangedEventType;
import com.microsoft.schemas.exchange.services._2006.types.ConnectionStatusType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdNameType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.ModifiedEventType;
import com.microsoft.schemas.exchange.services._2006.types.MovedCopiedEventType;
import com.microsoft.schemas.exchange.services._2006.types.UserConfigurationNameType;
import com.microsoft.schemas.exchange.services._2006.types.UserConfigurationType;
import com.lorlanix.cs.mailbox.Tag;
import com.lorlanix.ews.util.UserUtil;
import com.lorlanix.operation.data.EwsItem;

/**
 * @class ServiceResponseBuilder
 * This class has the functionality to build the response objects for a EWS request. 
 *
 */
/**
 * Static helpers that build EWS response and change objects for sync items, name resolution and contacts.
 */
/**
 * Static factory methods that assemble EWS response messages for out-of-office settings, user
 * availability, and folder and item synchronization or search failures.
 */
/**
 * Builds EWS response message and item objects.
 */
/**
 * Builds EWS response messages for attachment operations and inbox rules,
 * and converts mail filter rules into EWS rule types.
 */
// Builds EWS response objects: failure and success responses covering
// inbox rules, distribution list expansion, rooms, room lists, availability,
// working hours and delegates.
public class ServiceResponseBuilder {

	/**
	 * Free/busy codes as digit strings, ordered from free to no data.
	 * buildMergedViewAvailabilitySuccessResponse appends the same digits as literals, one
	 * character per time slot, so a change to these constants does not reach that output.
	 */
	public static final String EWS_FBTYPE_FREE = "0";
	public static final String EWS_FBTYPE_BUSY_TENTATIVE = "1";
	public static final String EWS_FBTYPE_BUSY = "2";
	public static final String EWS_FBTYPE_BUSY_UNAVAILABLE = "3";
	public static final String EWS_FBTYPE_NODATA = "4";

	/**
	 * Returns a new ServerVersionInfo holding fixed version numbers and a fixed version name.
	 * Nothing is read from the running server, so every call yields equal values, and a caller may
	 * change the returned object without affecting later calls.
	 */
	public static ServerVersionInfo createServerVersionObj() {
		
		ServerVersionInfo serverVersionValue = new ServerVersionInfo();

		serverVersionValue.setMajorVersion(14);
		serverVersionValue.setMinorVersion(3);
		serverVersionValue.setMajorBuildNumber(158);
		serverVersionValue.setMinorBuildNumber(11);
		serverVersionValue.setVersion("Exchange2010_SP2");
		return serverVersionValue;
	}
		
	/**
	 * Builds the GetFolder success message for one folder. The concrete folder class is picked
	 * from the default view first. The base shape then sets a fixed group of properties, and each
	 * requested additional property is applied on top, so a later additional property overwrites a
	 * value the shape already set. Effective rights are computed for the owner, or for shareeId
	 * when there is no owner, as seen by shareeId.
	 */
	public static FolderInfoResponseMessageType buildGetFolderSuccessResponse(Folder lorlanixFolder, FolderResponseShapeType responseProps, short rights,
			String ownerId,String shareeId) throws LorlanixOperationException	{
		
		// A folder reached through another user's mailbox is addressed as "ownerId_folderId". With
		// ownerId "abc" and folder id 257 the id is "abc_257"; without an owner it is just "257".
		String folderId =null;
		
		if(ownerId != null){
			folderId = ownerId+"_"+lorlanixFolder.getId();
		} else {
			folderId = String.valueOf(lorlanixFolder.getId());
		}
		
		// The message factory builds the response envelope; folder arrays and permission sets come
		// from the separate types factory created further down.
		ObjectFactory objFactory  = new ObjectFactory();
				
		// The concrete type follows the default view: appointments get CalendarFolderType,
		// contacts get ContactsFolderType, and every other view, tasks and search folders
		// included, gets a plain FolderType. The later casts to FolderType for unread counts and
		// permission sets rely on exactly this choice.
		BaseFolderType folderType = null;
		
		if(lorlanixFolder.getDefaultView() == MailItem.Type.APPOINTMENT){
			folderType = new CalendarFolderType();
		} else if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT) {
			folderType = new ContactsFolderType();
		} else {
			folderType = new FolderType();
		}
		
		FolderIdType folderIdType = new FolderIdType();
		folderIdType.setId(folderId);

		// FolderUtil.createChangeKey derives the change key from the folder. The same FolderIdType
		// object carries both the id built above and this key and is returned as the folder's id.
		String changeKey = FolderUtil.createChangeKey(lorlanixFolder);
		folderIdType.setChangeKey(changeKey);
		
		folderType.setFolderId(folderIdType);
		
		// The subfolder hierarchy list counts the folder itself, so one is subtracted: a list of 3
		// entries reports 2 child folders, and a folder with no subfolders reports 0.
		int childFolderCount = lorlanixFolder.getSubfolderHierarchy().size()-1;

		// Everything shape-related, including the additional-property loop further down, is nested
		// inside this check. A request without a base shape therefore gets back only the folder id
		// and change key.
		if(responseProps.getBaseShape() != null){
			// AllProperties: the parent id is written here without any owner prefix. If
			// folder:ParentFolderId is also requested, the additional-property branch below runs
			// later and replaces it with the prefixed form.
			if(responseProps.getBaseShape().equals(DefaultShapeNamesType.ALL_PROPERTIES)){
				FolderIdType parentFldrIdType = new FolderIdType();
				parentFldrIdType.setId(String.valueOf(lorlanixFolder.getParentId()));
				folderType.setParentFolderId(parentFldrIdType);

				folderType.setDisplayName(lorlanixFolder.getName());

				if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT) {
					// Item counts are long. Values above Integer.MAX_VALUE are clamped instead of
					// wrapping, so a count of 3,000,000,000 is sent as 2,147,483,647 rather than
					// as a negative number.
					folderType.setTotalCount(lorlanixFolder.getItemCount() > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)lorlanixFolder.getItemCount());
					folderType.setChildFolderCount(childFolderCount);
					folderType.setFolderClass("IPF.Contact");
				} else if(lorlanixFolder.getDefaultView() == MailItem.Type.APPOINTMENT){
					folderType.setTotalCount(lorlanixFolder.getItemCount() > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)lorlanixFolder.getItemCount());
					folderType.setChildFolderCount(childFolderCount);
					folderType.setFolderClass("IPF.Appointment");
				} else {
					// Search folders and the final else branch both arrive with a FolderType
					// instance, which is why the cast for the unread count succeeds. Both report
					// unread, total and child counts; they differ only in the folder class.
					if(lorlanixFolder.getDefaultView() == MailItem.Type.SEARCHFOLDER){
						((FolderType)folderType).setUnreadCount(lorlanixFolder.getUnreadCount());
						folderType.setTotalCount(lorlanixFolder.getItemCount() > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)lorlanixFolder.getItemCount());
						folderType.setChildFolderCount(childFolderCount);
						folderType.setFolderClass("IPF.Note");

					} else {
						((FolderType)folderType).setUnreadCount(lorlanixFolder.getUnreadCount());
						folderType.setTotalCount(lorlanixFolder.getItemCount() > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)lorlanixFolder.getItemCount());
						folderType.setChildFolderCount(childFolderCount);
						// Only task views get IPF.Task; every other view reaching this branch,
						// ordinary mail folders included, is labelled IPF.Note.
						if(lorlanixFolder.getDefaultView() == MailItem.Type.TASK){
							folderType.setFolderClass("IPF.Task");
						} else {
							folderType.setFolderClass("IPF.Note");
						}

					}
				}
			} else if(responseProps.getBaseShape().equals(DefaultShapeNamesType.DEFAULT)){

				folderType.setDisplayName(lorlanixFolder.getName());

				if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT){
					folderType.setTotalCount(lorlanixFolder.getItemCount() > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)lorlanixFolder.getItemCount());
					folderType.setChildFolderCount(childFolderCount);
				} else if(lorlanixFolder.getDefaultView() == MailItem.Type.APPOINTMENT){
					folderType.setChildFolderCount(childFolderCount);
				} else {
					if(lorlanixFolder.getDefaultView() == MailItem.Type.SEARCHFOLDER){
						((FolderType)folderType).setUnreadCount(lorlanixFolder.getUnreadCount());
						folderType.setTotalCount(lorlanixFolder.getItemCount() > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)lorlanixFolder.getItemCount());

					} else {
						((FolderType)folderType).setUnreadCount(lorlanixFolder.getUnreadCount());
						folderType.setTotalCount(lorlanixFolder.getItemCount() > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)lorlanixFolder.getItemCount());
						folderType.setChildFolderCount(childFolderCount);
					}
				}
			}

			// Each requested path is one of three kinds. Unindexed field URIs are handled by name,
			// indexed ones are only logged, and extended ones are matched by the tag ItemUtil
			// extracts. A name with no branch adds nothing and does not turn the response into an
			// error.
			if(responseProps.getAdditionalProperties() != null){
				List<JAXBElement<? extends BasePathToElementType>>fieldList = responseProps.getAdditionalProperties().getPath();
				for(JAXBElement<? extends BasePathToElementType> field :fieldList){
					BasePathToElementType addProp = field.getValue();
					if(addProp instanceof PathToUnindexedFieldType){
						PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType)addProp;
						String tag = fieldProp.getFieldURI().value();

						// Unlike the AllProperties shape above, this path prefixes the parent id
						// with the owner, so a shared folder with owner "abc" and parent 1 reports
						// "abc_1".
						if(tag.equalsIgnoreCase("folder:ParentFolderId")){
							FolderIdType parentFldrIdType = new FolderIdType();
							String parentId= String.valueOf(lorlanixFolder.getParentId());
							if(ownerId != null){
								parentId = ownerId+"_"+parentId;
							}
							parentFldrIdType.setId(parentId);
							folderType.setParentFolderId(parentFldrIdType);
						} else if(tag.equalsIgnoreCase("folder:DisplayName")){
							folderType.setDisplayName(lorlanixFolder.getName());
						} else if(tag.equalsIgnoreCase("folder:FolderClass")){
							// Here the folder class comes from FolderUtil.getFolderClass rather
							// than from the fixed strings the shapes use, and it overwrites any
							// class the shape already set.
							folderType.setFolderClass(FolderUtil.getFolderClass(lorlanixFolder));
						} else if(tag.equalsIgnoreCase("folder:ManagedFolderInformation")){
							LorlanixLog.ews.warn("ManagedFolderInformation property is not supported.");
						}else if(tag.equalsIgnoreCase("folder:ChildFolderCount")){
							folderType.setChildFolderCount(childFolderCount);
						} else if(tag.equalsIgnoreCase("folder:PermissionSet")){
							// Calendar folders get a CalendarPermissionSetType whose list starts
							// with fixed anonymous and default entries and continues with one
							// entry per grant. Other folders get a plain PermissionSetType filled
							// only from the grants. Both read the folder's effective ACL.
							ACL acl = lorlanixFolder.getEffectiveACL();
							com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();

							if(lorlanixFolder.getDefaultView() == MailItem.Type.APPOINTMENT){
								CalendarPermissionSetType cps = typeFactory.createCalendarPermissionSetType();
								ArrayOfCalendarPermissionsType capt = new ArrayOfCalendarPermissionsType();
								cps.setCalendarPermissions(capt);
								List<CalendarPermissionType> cpTypeList = capt.getCalendarPermission();
								setCalendarFolderPermission(lorlanixFolder, acl, cpTypeList);
								((CalendarFolderType)folderType).setPermissionSet(cps);
							} else {
								PermissionSetType ps = typeFactory.createPermissionSetType();
								ArrayOfPermissionsType apt = new ArrayOfPermissionsType();
								ps.setPermissions(apt);
								List<PermissionType> pTypeList = apt.getPermission();
								setFolderPermission(lorlanixFolder, acl, pTypeList);

								// The cast must match the instance chosen at the top of the
								// method: a contacts view holds a ContactsFolderType, every
								// remaining non-calendar view a FolderType.
								if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT){
									((ContactsFolderType)folderType).setPermissionSet(ps);
								} else {
									((FolderType)folderType).setPermissionSet(ps);
								}
							}
						} else if(tag.equals("folder:EffectiveRights")){
							// No owner id: the folder is the caller's own.
							EffectiveRightsType effRightsType = FolderUtil.setEffectiveRightsForFolder(
									ownerId == null ? shareeId : ownerId, shareeId, lorlanixFolder);
							// The EffectiveRights tag is compared case-sensitively, while the
							// other folder tags above ignore case.
							// FolderUtil.setEffectiveRightsForFolder receives the owner (or the
							// caller) first and shareeId second.
							folderType.setEffectiveRights(effRightsType);
						}
					} else if(addProp instanceof PathToIndexedFieldType){
						// Indexed folder fields have no mapping; the tag is logged as a warning
						// and nothing is added to the folder.
						PathToIndexedFieldType fieldProp = (PathToIndexedFieldType)addProp;
						String tag = fieldProp.getFieldURI().value();
						LorlanixLog.ews.warn("Indexed property : "+tag+" is not supported.");
					} else if(addProp instanceof PathToExtendedFieldType){
						// Extended properties are matched on the tag string
						// ItemUtil.extractEwsExtProperty returns. 0X10F4 is compared
						// case-sensitively and the other two tags ignore case. 0X10F4 returns the
						// hidden flag as "true" or "false", 0X66B3 the total size as decimal text,
						// and 0X36D8 is logged as an error without adding anything.
						PathToExtendedFieldType extendedField = (PathToExtendedFieldType) addProp;
						String tag = ItemUtil.extractEwsExtProperty(extendedField);
						ExtendedPropertyType extProperty = null;
						if(tag.equalsIgnoreCase("0X36D8")){
							LorlanixLog.ews.error("Property: "+tag+" is not supported");
						} else if(tag.equals("0X10F4")){
							extProperty = ItemUtil.populateExtendedProperty(String.valueOf(lorlanixFolder.isHidden()),extendedField);
						} else if(tag.equalsIgnoreCase("0X66B3")){
							extProperty = ItemUtil.populateExtendedProperty(String.valueOf(lorlanixFolder.getTotalSize()), extendedField);
						} else{
							LorlanixLog.ews.warn("Extended property "+tag+" is not supported.");
						}
						// extProperty stays null for unsupported or error tags, so only populated
						// properties reach the folder's extended property list.
						if(extProperty !=null ){
							folderType.getExtendedProperty().add(extProperty);
						}
					} else {
						LorlanixLog.ews.info("Unknown field type for additional properties.");
					}
				}
			}
		}
		
		// The response holds exactly one folder in its array, marked NO_ERROR and SUCCESS.
		FolderInfoResponseMessageType getFolderResponseMessage = objFactory.createFolderInfoResponseMessageType();
		com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();

		ArrayOfFoldersType folderTypes = typeFactory.createArrayOfFoldersType();

		List<BaseFolderType> folders = folderTypes.getFolderOrCalendarFolderOrContactsFolder();
		folders.add(folderType);
		
		getFolderResponseMessage.setFolders(folderTypes);
		getFolderResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
		getFolderResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
		return getFolderResponseMessage;
	}
	
	/*
	 * Adds the fixed anonymous and default entries, then one entry per grant of the ACL.
	 */
	private static void setCalendarFolderPermission(Folder lorlanixFolder, ACL acl,
			List<CalendarPermissionType> cpTypeList) {
		// First fixed entry: the anonymous user gets no access, with every boolean false and read
		// access and level NONE. It is added before any grant, so it heads the list even when the
		// ACL is null.
		CalendarPermissionType cpType = new CalendarPermissionType();
		UserIdType uid = new UserIdType();
		uid.setDistinguishedUser(DistinguishedUserType.ANONYMOUS);

		cpType.setUserId(uid);
		cpType.setCanCreateItems(false);
		cpType.setCanCreateSubFolders(false);
		cpType.setIsFolderOwner(false);
		cpType.setIsFolderVisible(false);
		cpType.setIsFolderContact(false);
		cpType.setEditItems(PermissionActionType.NONE);
		cpType.setDeleteItems(PermissionActionType.NONE);
		cpType.setReadItems(CalendarPermissionReadAccessType.NONE);
		cpType.setCalendarPermissionLevel(CalendarPermissionLevelType.NONE);

		cpTypeList.add(cpType);

		// Second fixed entry: the default user may see free/busy times only, with every other
		// right off.
		cpType = new CalendarPermissionType();
		uid = new UserIdType();
		uid.setDistinguishedUser(DistinguishedUserType.DEFAULT);

		cpType.setUserId(uid);
		cpType.setCanCreateItems(false);
		cpType.setCanCreateSubFolders(false);
		cpType.setIsFolderOwner(false);
		cpType.setIsFolderVisible(false);
		cpType.setIsFolderContact(false);
		cpType.setEditItems(PermissionActionType.NONE);
		cpType.setDeleteItems(PermissionActionType.NONE);
		cpType.setReadItems(CalendarPermissionReadAccessType.TIME_ONLY);
		cpType.setCalendarPermissionLevel(CalendarPermissionLevelType.FREE_BUSY_TIME_ONLY);

		cpTypeList.add(cpType);		
		
		// A folder without an ACL reports only the two fixed entries above.
		if (acl == null)
			return;
		
		// Each grant becomes one permission entry. A failed grantee lookup is logged and skips
		// only that grant, so the remaining grants are still reported.
		List<ACL.Grant> grantList = acl.getGrants();
		for (ACL.Grant grant : grantList) {
			CalendarPermissionType pType = new CalendarPermissionType();
			String id = grant.getGranteeId();

			Object o = null;
			Provisioning prov = Provisioning.getInstance();
			String displayName = null;
			String uuid = null;
			try {
				// Grantee type 1 is looked up as an account and type 2 as a distribution list. Any
				// other type, or a lookup that finds nothing, leaves o null; the raw grantee id is
				// then used as address, display name and SID alike.
				if (grant.getGranteeType() == 1) {
					o = prov.get(Key.AccountBy.id, id);
				} else if (grant.getGranteeType() == 2) {
					o = prov.getDLBasic(Key.DistributionListBy.id, id);
				}
				if (o != null) {
					id = ((NamedEntry) o).getName();
					displayName = ((NamedEntry) o).getAttr("displayName");
					uuid = ((NamedEntry) o).getAttr("uid");
				} else {
					displayName = id;
					uuid = id;
				}
				// A null id, from a resolved entry without a name or a grant without a grantee id,
				// skips the grant instead of reporting an entry with no address.
				if (id == null)
					continue;
			} catch (ServiceException e) {
				LorlanixLog.ews.info("Error fetching grantee details", e);
				continue;
			}

			// The user id carries the resolved name as primary SMTP address and the uid attribute
			// as SID. The display name may be null when a resolved account has no displayName
			// attribute.
			uid = new UserIdType();
			uid.setPrimarySmtpAddress(id);
			uid.setDisplayName(displayName);
			uid.setSID(uuid);

			pType.setUserId(uid);

			// ACL.rightsToString turns the bit mask into letters. Only the exact strings "r",
			// "rwidx" and "rwidxa" map to preset levels. An empty string maps to level NONE with
			// no other fields set. Any other string builds a CUSTOM entry from the individual bits
			// below.
			short rights = grant.getGrantedRights();
			String rightsStr = ACL.rightsToString(rights);
			if (rightsStr.equalsIgnoreCase("")) {
				pType.setCalendarPermissionLevel(CalendarPermissionLevelType.NONE);
			} else if (rightsStr.equalsIgnoreCase("r")) {
				pType.setCanCreateItems(Boolean.FALSE);
				pType.setCanCreateSubFolders(Boolean.FALSE);
				pType.setIsFolderOwner(Boolean.FALSE);
				pType.setIsFolderVisible(Boolean.TRUE);
				pType.setIsFolderContact(Boolean.FALSE);
				pType.setEditItems(PermissionActionType.NONE);
				pType.setDeleteItems(PermissionActionType.NONE);
				pType.setReadItems(CalendarPermissionReadAccessType.FULL_DETAILS);
				pType.setCalendarPermissionLevel(CalendarPermissionLevelType.REVIEWER);

			} else if (rightsStr.equalsIgnoreCase("rwidx")) {
				pType.setCanCreateItems(Boolean.TRUE);
				pType.setCanCreateSubFolders(Boolean.TRUE);
				pType.setIsFolderOwner(Boolean.FALSE);
				pType.setIsFolderVisible(Boolean.TRUE);
				pType.setIsFolderContact(Boolean.FALSE);
				pType.setEditItems(PermissionActionType.ALL);
				pType.setDeleteItems(PermissionActionType.ALL);
				pType.setReadItems(CalendarPermissionReadAccessType.FULL_DETAILS);
				pType.setCalendarPermissionLevel(CalendarPermissionLevelType.PUBLISHING_EDITOR);

			} else if (rightsStr.equalsIgnoreCase("rwidxa")) {
				pType.setCanCreateItems(Boolean.TRUE);
				pType.setCanCreateSubFolders(Boolean.TRUE);
				pType.setIsFolderOwner(Boolean.TRUE);
				pType.setIsFolderVisible(Boolean.TRUE);
				pType.setIsFolderContact(Boolean.FALSE);
				pType.setEditItems(PermissionActionType.ALL);
				pType.setDeleteItems(PermissionActionType.ALL);
				pType.setReadItems(CalendarPermissionReadAccessType.FULL_DETAILS);
				pType.setCalendarPermissionLevel(CalendarPermissionLevelType.OWNER);

			} else{
				// Custom entries derive each flag from one bit of the mask. For example 0x105
				// (bits 1, 4 and 0x100) yields read FULL_DETAILS, no item or subfolder creation,
				// edit OWNED because 0x100 and 4 are both set, delete NONE, and folder owner true.
				pType.setCalendarPermissionLevel(CalendarPermissionLevelType.CUSTOM);
				if ((rights & 1) != 0) {
					pType.setReadItems(CalendarPermissionReadAccessType.FULL_DETAILS);
				} else {
					pType.setReadItems(CalendarPermissionReadAccessType.NONE);
				}
				// Bit 2 turns on both item and subfolder creation. The subfolder flag is decided
				// again by bit 0x200 further down, and that later value is the one kept.
				if ((rights & 2) != 0) {
					pType.setCanCreateItems(Boolean.TRUE);
					pType.setCanCreateSubFolders(Boolean.TRUE);
				} else {
					pType.setCanCreateItems(Boolean.FALSE);
					pType.setCanCreateSubFolders(Boolean.FALSE);
				}
				// With bit 0x100 present, edit rights narrow from ALL to OWNED. Without bit 4 the
				// action stays NONE whatever 0x100 says; the delete branch below follows the same
				// rule with bit 8.
				if (((rights & 0x100) != 0) && ((rights & 4) != 0)) {
					pType.setEditItems(PermissionActionType.OWNED);
				} else if ((rights & 4) != 0) {
					pType.setEditItems(PermissionActionType.ALL);
				} else {
					pType.setEditItems(PermissionActionType.NONE);
				}
				if (((rights & 0x100) != 0) && ((rights & 8) != 0)) {
					pType.setDeleteItems(PermissionActionType.OWNED);
				} else if ((rights & 8) != 0) {
					pType.setDeleteItems(PermissionActionType.ALL);
				} else {
					pType.setDeleteItems(PermissionActionType.NONE);
				}
				// This overwrites the subfolder flag set by bit 2: a mask of just 2 ends with
				// items creatable but subfolders not.
				if ((rights & 0x200) != 0) {
					pType.setCanCreateSubFolders(Boolean.TRUE);
				} else {
					pType.setCanCreateSubFolders(Boolean.FALSE);
				}
				if ((rights & 0x100) != 0) {
					pType.setIsFolderOwner(Boolean.TRUE);
				} else {
					pType.setIsFolderOwner(Boolean.FALSE);
				}
				// In this calendar variant the contact flag reads the folder's item type, whereas
				// setFolderPermission reads the default view.
				if (lorlanixFolder.getType() == MailItem.Type.CONTACT) {
					pType.setIsFolderContact(Boolean.TRUE);
				} else {
					pType.setIsFolderContact(Boolean.FALSE);
				}
			} //custom
			// Entries are appended in ACL grant order, after the two fixed entries.
			cpTypeList.add(pType);
		} //for grantlist


	}

	/**
	 * Builds a GetFolder success for a mount point without reading any folder. Only the id is
	 * returned, formed as "second_first" from the pair, so Pair("257","abc") gives "abc_257". No
	 * change key, name or counts are set.
	 */
	public static FolderInfoResponseMessageType buildGetFolderMtPtSuccessResponse(Pair<String, String> mntPtInfo) {
		ObjectFactory objFactory  = new ObjectFactory();
		FolderType folderType = new FolderType();
		FolderIdType folderIdType = new FolderIdType();
		folderIdType.setId(mntPtInfo.getSecond()+"_"+mntPtInfo.getFirst() );
		folderType.setFolderId(folderIdType);
		
		FolderInfoResponseMessageType getFolderResponseMessage = objFactory.createFolderInfoResponseMessageType();
		com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();

		ArrayOfFoldersType folderTypes = typeFactory.createArrayOfFoldersType();
		List<BaseFolderType> folders = folderTypes.getFolderOrCalendarFolderOrContactsFolder();
		folders.add(folderType);
		
		getFolderResponseMessage.setFolders(folderTypes);
		getFolderResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
		getFolderResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
		return getFolderResponseMessage;
	}

  /**
   * Appends one PermissionType per ACL grant to pTypeList. Unlike the calendar variant it adds no
   * anonymous or default entries, and a null ACL leaves the list untouched.
   * buildFindFolderSuccessResponse also calls it.
   */
  public static void setFolderPermission(Folder lorlanixFolder, ACL acl , List<PermissionType> pTypeList) {
       
        PermissionType pType = new PermissionType();
        UserIdType uid = null;
        
        if(acl == null)
            return;
        List<ACL.Grant> grantList = acl.getGrants();
        for(ACL.Grant grant : grantList) {
            pType = new PermissionType();
            String id = (String)grant.getGranteeId();
            Object o = null;
            Provisioning prov = Provisioning.getInstance();
            String displayName = null;
            String uuid = null;
            try {
                // Users and groups are resolved through Provisioning using the ACL grantee
                // constants. Other grantee types keep o null and report the raw grantee id.
                if(grant.getGranteeType() == ACL.GRANTEE_USER)
                    o = (NamedEntry)prov.get(Key.AccountBy.id, id);
                else if(grant.getGranteeType() == ACL.GRANTEE_GROUP) 
                    o = (NamedEntry)prov.getDLBasic(Key.DistributionListBy.id, id);
                if (o != null) {
                    id = ((NamedEntry)o).getName();
                    displayName = ((NamedEntry)o).getAttr("displayName");
                    uuid = ((NamedEntry)o).getAttr("uid");
                } else {
                    // Unresolved grantees use their id as SID.
                    uuid = id;
                }
                // The display name falls back to the id whenever it is null or empty, including
                // for resolved accounts without a displayName attribute. The calendar variant
                // falls back only for unresolved grantees.
                if (StringUtil.isNullOrEmpty(displayName)) {
                    displayName = id;
                }
                if(id == null) {
                    continue;
                }
            }
            catch(ServiceException e) {
                LorlanixLog.ews.info("Error fetching grantee details", e);
                continue;
            }
            uid = new UserIdType();
            uid.setPrimarySmtpAddress(id);
            uid.setDisplayName(displayName);
            uid.setSID(uuid);
            pType.setUserId(uid);
            short rights = grant.getGrantedRights();
            String rightsStr = ACL.rightsToString(rights);
            // The three preset strings map to REVIEWER, PUBLISHING_EDITOR and OWNER as in the
            // calendar variant. Here the contact flag of each preset is true whenever the folder's
            // default view is CONTACT.
            if(rightsStr.equalsIgnoreCase(""))
                pType.setPermissionLevel(PermissionLevelType.NONE);
            else if(rightsStr.equalsIgnoreCase("r")) {
                pType.setCanCreateItems(false);
                pType.setCanCreateSubFolders(false);
                pType.setIsFolderOwner(false);
                pType.setIsFolderVisible(true);
                if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT) {
                    pType.setIsFolderContact(true);
                } else {
                    pType.setIsFolderContact(false);
                }
                
                pType.setEditItems(PermissionActionType.NONE);
                pType.setDeleteItems(PermissionActionType.NONE);
                pType.setReadItems(PermissionReadAccessType.FULL_DETAILS);
                pType.setPermissionLevel(PermissionLevelType.REVIEWER);
            }
            else if(rightsStr.equalsIgnoreCase("rwidx")) {
                pType.setCanCreateItems(true);
                pType.setCanCreateSubFolders(true);
                pType.setIsFolderOwner(false);
                pType.setIsFolderVisible(true);
                if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT) {
                    pType.setIsFolderContact(true);
                } else {
                    pType.setIsFolderContact(false);
                }
                pType.setEditItems(PermissionActionType.ALL);
                pType.setDeleteItems(PermissionActionType.ALL);
                pType.setReadItems(PermissionReadAccessType.FULL_DETAILS);
                pType.setPermissionLevel(PermissionLevelType.PUBLISHING_EDITOR);
            }
            else if(rightsStr.equalsIgnoreCase("rwidxa")) {
                pType.setCanCreateItems(true);
                pType.setCanCreateSubFolders(true);
                pType.setIsFolderOwner(true);
                pType.setIsFolderVisible(true);
                if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT) {
                    pType.setIsFolderContact(true);
                } else {
                    pType.setIsFolderContact(false);
                }
                pType.setEditItems(PermissionActionType.ALL);
                pType.setDeleteItems(PermissionActionType.ALL);
                pType.setReadItems(PermissionReadAccessType.FULL_DETAILS);
                pType.setPermissionLevel(PermissionLevelType.OWNER);
            }
            else {
                // Custom levels use the same bit rules as the calendar variant. For mask 0x20A
                // (bits 2, 8 and 0x200) the entry gets read NONE, item creation true, edit NONE,
                // delete ALL, subfolder creation true, and owner false.
                pType.setPermissionLevel(PermissionLevelType.CUSTOM);
                if((rights & 1) !=0)
                    pType.setReadItems(PermissionReadAccessType.FULL_DETAILS);
                else
                    pType.setReadItems(PermissionReadAccessType.NONE);
                if((rights & 2) !=0) {
                    pType.setCanCreateItems(true);
                    pType.setCanCreateSubFolders(true);
                }
                else {
                    pType.setCanCreateItems(false);
                    pType.setCanCreateSubFolders(false);
                }
                
                if(((rights & 0x100) !=0) && ((rights & 4) !=0)) {
                    pType.setEditItems(PermissionActionType.OWNED);
                }
                else if((rights & 4) !=0)
                    pType.setEditItems(PermissionActionType.ALL);
                else
                    pType.setEditItems(PermissionActionType.NONE);
                if(((rights & 0x100) !=0) && ((rights & 8) !=0))
                    pType.setDeleteItems(PermissionActionType.OWNED);
                else if((rights & 8) !=0)
                    pType.setDeleteItems(PermissionActionType.ALL);
                else
                    pType.setDeleteItems(PermissionActionType.NONE);
                if((rights & 0x200) !=0)
                    pType.setCanCreateSubFolders(true);
                else
                    pType.setCanCreateSubFolders(false);
                if((rights & 0x100) !=0)
                    pType.setIsFolderOwner(true);
                else
                    pType.setIsFolderOwner(false);
                if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT)
                    pType.setIsFolderContact(true);
                else
                    pType.setIsFolderContact(false);
            }
                
            
            // Grants whose lookup failed or yielded no id were skipped with continue, so the list
            // can be shorter than the ACL's grant list.
            pTypeList.add(pType);
        }
    }
  /**
   * Generic folder-operation error. No folders array is attached, only class ERROR, the given code
   * and the message text.
   */
  public static FolderInfoResponseMessageType buildFolderOprFailureResponse(ResponseCodeType code, String message) {

      ObjectFactory objFactory = new ObjectFactory();

      FolderInfoResponseMessageType getFolderResponseMessage = objFactory.createFolderInfoResponseMessageType();
      
      getFolderResponseMessage.setResponseCode(code);
      getFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
      getFolderResponseMessage.setMessageText(message);

      return getFolderResponseMessage;

  }
  /**
   * Builds a CreateItem success for a message or calendar item. If folderId names another user's
   * folder, the owner returned first by FolderUtil.parseItemId prefixes the new id. For example,
   * owner "abc" and item 300 give "abc_300". Calendar items get a CalendarItemType; every other
   * item gets a MessageType.
   */
  public static ItemInfoResponseMessageType buildCreateEmailResponseItem(MailItem item, String folderId) {
      String ownerId = null;
      
      if (FolderUtil.isSharedItem(folderId)) {
          Pair<String, String> ids = FolderUtil.parseItemId(folderId);
          ownerId = ids.getFirst();
      }
      ItemIdType itemIdType = null; 
      ItemType itemType = new com.microsoft.schemas.exchange.services._2006.types.ItemType();
      // A null item still produces a success response, carrying a bare ItemType with no id.
      if(item!=null) {
          itemIdType = new ItemIdType();
          if (ownerId != null) {
              itemIdType.setId(ownerId + "_" + item.getId());
          } else {
              itemIdType.setId(String.valueOf(item.getId()));
          }
          // This path takes the change key from ItemUtil.createItemChangeKey, while the calendar
          // and contact builders below use the modified sequence directly.
          itemIdType.setChangeKey(ItemUtil.createItemChangeKey(item));
          
          if(item instanceof CalendarItem) {
              itemType = new com.microsoft.schemas.exchange.services._2006.types.CalendarItemType();
              itemType.setItemId(itemIdType);
          }
          else {
              itemType = new com.microsoft.schemas.exchange.services._2006.types.MessageType();
              itemType.setItemId(itemIdType);
          }
      }               
      
      return buildCreateItemSuccessResponse(itemType);
  }
  /**
   * Wraps one item into an ArrayOfRealItemsType and marks the message NO_ERROR and SUCCESS. The
   * create builders share this method.
   */
  private static ItemInfoResponseMessageType buildCreateItemSuccessResponse(
          ItemType itemType) {
      com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
      ArrayOfRealItemsType items = tObjFactory.createArrayOfRealItemsType();
      items.getItemOrMessageOrCalendarItem().add(itemType);
      ObjectFactory objFactory = new ObjectFactory();
      ItemInfoResponseMessageType createItemResponseMessage = objFactory.createItemInfoResponseMessageType();
      createItemResponseMessage.setItems(items);
      createItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
      createItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
      return createItemResponseMessage;
}

/**
 * The given text is prefixed with "Unknown Error ", so message "quota" is sent as "Unknown Error
 * quota"; a null message yields "Unknown Error null".
 */
public static ItemInfoResponseMessageType buildCreateItemFailureResponse(ResponseCodeType code, String message) {
      ObjectFactory objFactory = new ObjectFactory();
      ItemInfoResponseMessageType createItemResponseMessage = objFactory.createItemInfoResponseMessageType();
      createItemResponseMessage.setResponseCode(code);
      createItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
      createItemResponseMessage.setMessageText("Unknown Error "+message);
      return createItemResponseMessage;
}

/**
 * The updated item is reported as a MessageType carrying the caller's id and change key unchanged,
 * whatever kind of item was updated.
 */
public static UpdateItemResponseMessageType buildUpdateItem(String id, String changeKey) {
      MessageType msgType = new MessageType();
      ItemIdType itemId = new ItemIdType();
      itemId.setId(id);
      itemId.setChangeKey(changeKey);
      msgType.setItemId(itemId);
      return buildUpdateItemSuccessResponse(msgType);
}
/**
 * Same envelope as the create success, but typed as an UpdateItem response message.
 */
private static UpdateItemResponseMessageType buildUpdateItemSuccessResponse(
		ItemType itemType) {
	com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
	ArrayOfRealItemsType items = tObjFactory.createArrayOfRealItemsType();
	items.getItemOrMessageOrCalendarItem().add(itemType);
	ObjectFactory objFactory = new ObjectFactory();
	UpdateItemResponseMessageType updateItemResponseMessage = objFactory.createUpdateItemResponseMessageType();
	updateItemResponseMessage.setItems(items);
	updateItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
	updateItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
	return updateItemResponseMessage;
}
/**
 * @param code
 * @param message
 * @return UpdateItemResponseMessageType
 */

public static UpdateItemResponseMessageType buildUpdateItemFailureResponse(
		ResponseCodeType code, String message) {
	// Unlike the other failure builders, this one attaches an empty items array next to the error
	// class, code and text.
	com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
    ArrayOfRealItemsType items = tObjFactory.createArrayOfRealItemsType();
	ObjectFactory objFactory = new ObjectFactory();
	UpdateItemResponseMessageType updateItemResponseMessage = objFactory.createUpdateItemResponseMessageType();
	updateItemResponseMessage.setItems(items);
	updateItemResponseMessage.setResponseCode(code);
	updateItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
	updateItemResponseMessage.setMessageText(message);
	return updateItemResponseMessage;
}
/**
 * @param mailItem
 * @return ItemInfoResponseMessageType
 */

public static ItemInfoResponseMessageType buildCopyItemSuccessResponse(MailItem mailItem) {
	// The copied item is reported with its bare numeric id, without an owner prefix, as a generic
	// ItemType. Its change key comes from ItemUtil.createItemChangeKey.
	com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
	ItemIdType itemId = new ItemIdType();
	itemId.setId(String.valueOf(mailItem.getId()));
	itemId.setChangeKey(ItemUtil.createItemChangeKey(mailItem));
    ArrayOfRealItemsType items = tObjFactory.createArrayOfRealItemsType();
    ItemType item = new ItemType();
    item.setItemId(itemId);
	items.getItemOrMessageOrCalendarItem().add(item);
	ObjectFactory objFactory = new ObjectFactory();
	ItemInfoResponseMessageType copyItemResponseMessage = objFactory.createItemInfoResponseMessageType();
	copyItemResponseMessage.setItems(items);
	copyItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
	copyItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
	return copyItemResponseMessage;
}
/**
 * 
 * @return ItemInfoResponseMessageType
 */
public static ItemInfoResponseMessageType buildDeleteItemSuccessResponse(){
    // Delete success carries no items, only SUCCESS and NO_ERROR.
    ObjectFactory objFactory = new ObjectFactory();
    ItemInfoResponseMessageType deleteItemResponseMessage = objFactory.createItemInfoResponseMessageType();
    deleteItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
    deleteItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
    return deleteItemResponseMessage;
}
/**
 * @param code
 * @param message
 * @return ItemInfoResponseMessageType
 */

public static ItemInfoResponseMessageType buildCopyItemFailureResponse(
		ResponseCodeType code, String message) {
	// Error message for copy requests: class ERROR plus the given code and text, with no items.
	ObjectFactory objFactory = new ObjectFactory();
	ItemInfoResponseMessageType copyItemResponseMessage = objFactory.createItemInfoResponseMessageType();
	copyItemResponseMessage.setResponseCode(code);
	copyItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
	copyItemResponseMessage.setMessageText(message);
	return copyItemResponseMessage;
}
/**
 * The owner prefix is worked out before the null check. A null item therefore returns a failure
 * with ERROR_INVALID_ITEM_FOR_OPERATION_CREATE_ITEM rather than throwing.
 */
public static ItemInfoResponseMessageType buildCreateCalItemResponse(MailItem item, String folderId) {
    String ownerId = null;
    if (FolderUtil.isSharedItem(folderId)) {
        Pair<String, String> ids = FolderUtil.parseItemId(folderId);
        ownerId = ids.getFirst();
    }
    CalendarItemType itemType = new com.microsoft.schemas.exchange.services._2006.types.CalendarItemType();
    ItemIdType itemId = new ItemIdType();
    if(item == null) {
       return buildCreateItemFailureResponse(ResponseCodeType.ERROR_INVALID_ITEM_FOR_OPERATION_CREATE_ITEM, "itemId not found");
    }
    if (ownerId != null) {
        itemId.setId(ownerId + "_" + item.getId());
    } else {
        itemId.setId(String.valueOf(item.getId()));
    }
    // The change key is the modified sequence as decimal text; sequence 812 gives "812".
    itemId.setChangeKey(String.valueOf(item.getModifiedSequence()));
    itemType.setItemId(itemId);
    return buildCreateItemSuccessResponse((ItemType)itemType);
}
/**
 * Same id scheme as the calendar builder, but item must be non-null, since its id is read without
 * a check.
 */
public static ItemInfoResponseMessageType buildCreateContactResponse(MailItem item, String folderId) {
    String ownerId = null;
    if (FolderUtil.isSharedItem(folderId)) {
        Pair<String, String> ids = FolderUtil.parseItemId(folderId);
        ownerId = ids.getFirst();
    }
    com.microsoft.schemas.exchange.services._2006.types.ContactItemType contactType = new com.microsoft.schemas.exchange.services._2006.types.ContactItemType();
    ItemIdType itemId = new ItemIdType();
    if (ownerId != null) {
        itemId.setId(ownerId + "_" + item.getId());
    } else {
        itemId.setId(String.valueOf(item.getId()));
    }
    itemId.setChangeKey(String.valueOf(item.getModifiedSequence()));
    contactType.setItemId(itemId);
    return buildCreateItemSuccessResponse(contactType);
}
/**
 * Tasks get a bare numeric id, with no owner prefix and no change key.
 */
public static ItemInfoResponseMessageType buildCreateTaskResponse(MailItem item) {
	TaskType taskType = new com.microsoft.schemas.exchange.services._2006.types.TaskType();
    ItemIdType itemId = new ItemIdType();
    itemId.setId(String.valueOf(item.getId()));
    taskType.setItemId(itemId);
    return buildCreateItemSuccessResponse((ItemType)taskType);
}

    /**
     * On success the code argument is not consulted and NO_ERROR is sent. On failure the argument
     * becomes the response code, and no message text is set.
     */
    public static ItemInfoResponseMessageType buildSendItemResponse(boolean success, ResponseCodeType message) {
        ItemInfoResponseMessageType sendResp = new ItemInfoResponseMessageType();
        if (success) {
            sendResp.setResponseClass(ResponseClassType.SUCCESS);
            sendResp.setResponseCode(ResponseCodeType.NO_ERROR);
        } else {
            sendResp.setResponseClass(ResponseClassType.ERROR);
            sendResp.setResponseCode(message);
        }
        
        return sendResp;
    }

public static ItemType buildGetItemType(boolean success, MailItem mailItem) {
    ItemType itemType = null;
    if(mailItem instanceof CalendarItem) {
        
    } else if(mailItem instanceof Contact) {
        
    }
    return itemType;
}
/**
 * GetItem success for a single item. All type-specific work happens in
 * populateArrayOfRealItemsType. An item of a type it does not handle leaves the items array empty
 * while the message still reports SUCCESS.
 */
public static ItemInfoResponseMessageType buildGetItemSuccessResponse(
        MailItem zItem, 
        int respDataType,
        int bodyRespType,
        boolean includeMimeContent,
        Account account,
        Mailbox mailbox,
        boolean nativeMacClient,
        ItemResponseShapeType respPropType,
        String id,
        String ownerId,
        short effectiveRights, String tzId) throws Exception{
    ItemIdType itemIdType = new ItemIdType();
    if (ownerId != null) {
        itemIdType.setId(ownerId + "_" + id);
    } else {
        itemIdType.setId(id);
    }
    itemIdType.setChangeKey(String.valueOf(zItem.getModifiedSequence()));
    // Both factories are needed: the types factory builds the items array, the messages factory
    // the response envelope.
    com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
    ObjectFactory objFactory = new ObjectFactory();
    ItemInfoResponseMessageType getItemResponseMessage = objFactory.createItemInfoResponseMessageType();
    ArrayOfRealItemsType itemTypes = typeFactory.createArrayOfRealItemsType();
  // Populate ArrayOfRealItemsType with specific ItemType object.
    populateArrayOfRealItemsType(zItem, id, itemTypes, account, mailbox,
            respPropType, ownerId, tzId, nativeMacClient, effectiveRights,
            includeMimeContent, respDataType);
    getItemResponseMessage.setItems(itemTypes);
    getItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
    getItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
    return getItemResponseMessage;
}

    private static TaskType buildGetItemResponseForTaskData(MailItem zItem, int respDataType, ItemResponseShapeType respProps, String ownerId, String tzId) throws DatatypeConfigurationException, ServiceException {

        // zItem must be a Task; the cast fails otherwise.
        Task zTask = (Task) zItem;
        TaskType taskType = new TaskType();

        Invite defaultInv = zTask.getDefaultInviteOrNull();

        // ItemUtil.createItemIdType builds id and change key from the item id, its modified
        // sequence and the optional owner. The result is set on the task once, and set again on
        // the next line.
        ItemIdType itemIdType = ItemUtil.createItemIdType(zItem.getId(), zItem.getModifiedSequence(), ownerId);
        taskType.setItemId(itemIdType);

        taskType.setItemId(itemIdType);

        // IdOnly and Default fill the same subject, dates and attachment flag. AllProperties adds
        // recurrence and importance to subject and dates, but not the attachment flag.
        if (respDataType == DefaultShapeNamesType.DEFAULT.ordinal() || respDataType == DefaultShapeNamesType.ID_ONLY.ordinal()) {
            setDefaultProperties(zTask, taskType, defaultInv);
            taskType.setHasAttachments(zTask.hasAttachment());
        } else if (respDataType == DefaultShapeNamesType.ALL_PROPERTIES.ordinal()) {
            setDefaultProperties(zTask, taskType, defaultInv);
            taskType.setIsRecurring(zTask.isRecurring());

            // If both priority bits are set, HIGH wins because it is tested first; neither bit
            // means NORMAL.
            if ((zTask.getFlagBitmask() & Flag.BITMASK_HIGH_PRIORITY) > 0) {
                taskType.setImportance(ImportanceChoicesType.HIGH);
            } else if ((zTask.getFlagBitmask() & Flag.BITMASK_LOW_PRIORITY) > 0) {
                taskType.setImportance(ImportanceChoicesType.LOW);
            } else {
                taskType.setImportance(ImportanceChoicesType.NORMAL);
            }
        }

        // The list returned by getExtendedProperty is filled directly, so every property added
        // below ends up on the task.
        List<ExtendedPropertyType> extProps = taskType.getExtendedProperty();

        // Additional properties are handed to TaskUtil one by one. An indexed path is passed as
        // "uri:index", so uri "contacts:PhoneNumber" with index "MobilePhone" becomes
        // "contacts:PhoneNumber:MobilePhone". Extended properties are added only when TaskUtil
        // returns one.
        if (respProps.getAdditionalProperties() != null) {
            List<JAXBElement<? extends BasePathToElementType>> fieldList = respProps.getAdditionalProperties().getPath();

            for (JAXBElement<? extends BasePathToElementType> field : fieldList) {
                BasePathToElementType addProp = field.getValue();
                if (addProp instanceof PathToUnindexedFieldType) {
                    PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    TaskUtil.populateWithTaskData(taskType, zTask, uri, tzId);
                } else if (addProp instanceof PathToIndexedFieldType) {
                    PathToIndexedFieldType fieldProp = (PathToIndexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    String index = fieldProp.getFieldIndex();
                    String tag = uri + ":" + index;
                    TaskUtil.populateWithTaskData(taskType, zTask, tag, tzId);
                } else if (addProp instanceof PathToExtendedFieldType) {
                    PathToExtendedFieldType fieldProp = (PathToExtendedFieldType) addProp;
                    String tag = ItemUtil.extractEwsExtProperty(fieldProp);
                    ExtendedPropertyType extProp = TaskUtil.populateExtPropertiesOfTaskData(taskType, zTask, tag, fieldProp);
                    if (extProp != null) {
                        extProps.add(extProp);
                    }
                } else {
                    LorlanixLog.ews.info("Unknown field type for additional properties of a task.");
                }
            }
        }
        return taskType;
    }

    /**
     * defaultInv must be non-null, since both times are read from it. The subject is skipped when
     * empty. The due date comes from the invite's end time and the start date from its start time,
     * each only when present.
     */
    private static void setDefaultProperties(Task zTask, TaskType taskType, Invite defaultInv) throws DatatypeConfigurationException {
        if (!StringUtil.isNullOrEmpty(zTask.getSubject())) {
            taskType.setSubject(zTask.getSubject());
        }

        if (defaultInv.getEndTime() != null) {
            taskType.setDueDate(EwsResponseUtil.parseTime(defaultInv.getEndTime(), false));
        }

        if (defaultInv.getStartTime() != null) {
            taskType.setStartDate(EwsResponseUtil.parseTime(defaultInv.getStartTime(), false));
        }
    }

    /**
     * Builds a CalendarItemType for GetItem. An id of the form "series-n" selects one invite of
     * the series; otherwise the default invite is used. Reminder, attendees and replies come from
     * the selected invite. Common start, end and location data follow for Default and
     * AllProperties, and setCalendarItemTypePropertiesForItemShape fills the requested extra
     * fields.
     */
    public static CalendarItemType buildGetItemResponseForCalendarData(MailItem zItem, int respDataType, boolean includeMimeContent, Mailbox mailbox, ItemResponseShapeType respProps, String id, String ownerId,
            short effectiveRights, String userEmail, String tzId, boolean nativeMacClient) throws DatatypeConfigurationException, ServiceException {

        CalendarItem zCal = (CalendarItem) zItem;
        CalendarItemType calendarType = new CalendarItemType();
        ItemIdType itemIdType = ItemUtil.createItemIdType(id, zItem.getModifiedSequence(), ownerId);
        calendarType.setItemId(itemIdType);

        // isException marks any id containing a dash, even when no matching invite is found.
        // instanceId stays -1 for plain ids.
        boolean isException = false;
        Invite inv = null;
        inv = zCal.getDefaultInviteOrNull();
        int instanceId = -1;

        // For id "120-7" the parts are "120" and "7", so inviteId is 7. Ids with a trailing dash
        // split into one part, and ids with more dashes such as "1-2-3" into three. Both keep the
        // default invite while isException is already true.
        if (id.contains("-")) {
            isException = true;
            String[] idParts = id.split("-");
            int inviteId = -1;
            if (idParts.length == 2 && !StringUtil.isNullOrEmpty(idParts[1])) {
                inviteId = Integer.parseInt(idParts[1]);
                Invite[] invites = zCal.getInvites();
                // The default invite must be non-null here. Its organizer flag picks the lookup.
                // Organizers get the start of instance 7 from CalendarUtil and match it against
                // each invite's recurrence id. Attendees match 7 against each invite's mail item
                // id. Without a match the default invite stays selected.
                if (inv.isOrganizer()) {
                    ParsedDateTime instanceStartDate = CalendarUtil.getRecurCalItemInstance(zCal, inviteId, inv);
                    for (Invite invite:invites) {
                        if (invite.getRecurId() != null && instanceStartDate.equals(invite.getRecurId().getDt())) {
                            inv= invite;
                            itemIdType.setId(id);
                            break;
                        }
                    }
                } else {
                    for (Invite invite:invites) {
                        if (invite.getMailItemId() == inviteId) {
                            inv = invite;
                            itemIdType.setId(id);
                            break;
                        }
                    }
                }
                // instanceId is set from the id whether or not an invite matched, and is passed on
                // to attachment and property handling.
                instanceId = Integer.parseInt(idParts[1]);
            }
        }

        calendarType.setItemId(itemIdType);
        // Reminder and attendee data come from the selected invite. addAttendeeData with true
        // lists required attendees, with false optional ones.
        calendarType.setReminderIsSet(inv.hasAlarm());
        calendarType.setRequiredAttendees(EwsResponseUtil.addAttendeeData(inv.getAttendees(), true));
        calendarType.setOptionalAttendees(EwsResponseUtil.addAttendeeData(inv.getAttendees(), false));
        // ResponseObjects are attached only when the item has replies.
        if (zCal.getAllReplies().size() > 0) {
            calendarType.setResponseObjects(EwsResponseUtil.createResonseObjs(zCal.getAllReplies()));
        }

        // Default and AllProperties set the same common properties, with no instance, so a
        // recurring invite comes out as RECURRING_MASTER. IdOnly skips them.
        if (respDataType == DefaultShapeNamesType.DEFAULT.ordinal()) {
            setCommonCalendarItemTypeProperties(calendarType, inv, null, zCal);
        } else if (respDataType == DefaultShapeNamesType.ALL_PROPERTIES.ordinal()) {
            setCommonCalendarItemTypeProperties(calendarType, inv, null, zCal);
        }

        setCalendarItemTypePropertiesForItemShape(calendarType, inv, zCal, respDataType, includeMimeContent, mailbox, respProps, tzId, nativeMacClient, instanceId, ownerId, isException, effectiveRights, userEmail);

        return calendarType;
    }

    /**
     * Builds a MessageType for one stored message. getEwsMsgClass may return a meeting subclass,
     * so the element type follows the message. The shape decides between the default set and the
     * default set plus recipients, flags and headers. Requested additional properties are applied
     * last and can overwrite shape values.
     */
    private static MessageType buildGetItemSuccessResponseForMsg(Message zMsg, int respDataType, boolean includeMimeContent, Account account, Mailbox mailbox, ItemResponseShapeType respProps, String ownerId, short effectiveRights) throws Exception {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        // The item class string and the message subclass both come from EwsResponseUtil, so they
        // are derived from the same message.
        MessageType msgType = EwsResponseUtil.getEwsMsgClass(zMsg);
        String itemClass = EwsResponseUtil.getEwsItemClass(zMsg);
        ItemIdType itemIdType = ItemUtil.createItemIdType(zMsg.getId(), zMsg.getModifiedSequence(), ownerId);
        msgType.setItemId(itemIdType);
        msgType.setItemClass(itemClass);
        msgType.setIsRead(!zMsg.isUnread());
        // A missing FOLLOW_UP metadata section is replaced by an empty one, so the field setters
        // below receive a non-null object.
        MailItem.CustomMetadata custom = zMsg.getCustomData("FOLLOW_UP");

        if (custom == null) {
            custom = new MailItem.CustomMetadata("FOLLOW_UP");
        }

        if (respDataType == DefaultShapeNamesType.DEFAULT.ordinal()) {
            setDefaultMsgProperties(zMsg, account, msgType);
        } else if (respDataType == DefaultShapeNamesType.ALL_PROPERTIES.ordinal()) {
            // AllProperties reuses the default set, then adds the conversation id, recipients from
            // the MIME headers, importance, draft and from-me flags, the parent folder and the
            // Message-ID.
            setDefaultMsgProperties(zMsg, account, msgType);
            ItemIdType convIdType = new ItemIdType();
            convIdType.setId(String.valueOf(zMsg.getConversationId()));
            msgType.setConversationId(convIdType);

            ArrayOfRecipientsType recipients = null;

            MimeMessage mm = zMsg.getMimeMessage(false);
            InternetAddress[] toRecipients = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.TO);

            // Each recipient list is set only when its header exists; an absent To header leaves
            // ToRecipients unset rather than empty.
            if (toRecipients != null) {
                recipients = EwsResponseUtil.setRecipientEmailAddress(typeFactory, toRecipients);
                msgType.setToRecipients(recipients);
            }

            InternetAddress[] ccRecipients = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.CC);

            if (ccRecipients != null) {
                recipients = EwsResponseUtil.setRecipientEmailAddress(typeFactory, ccRecipients);
                msgType.setCcRecipients(recipients);
            }

            InternetAddress[] bccRecipients = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.BCC);

            if (bccRecipients != null) {
                recipients = EwsResponseUtil.setRecipientEmailAddress(typeFactory, bccRecipients);
                msgType.setBccRecipients(recipients);
            }

            int flags = zMsg.getFlagBitmask();
            // Same importance rule as tasks: HIGH is tested before LOW, and NORMAL applies when
            // neither bit is set.
            if ((flags & Flag.BITMASK_HIGH_PRIORITY) > 0) {
                msgType.setImportance(ImportanceChoicesType.HIGH);
            } else if ((flags & Flag.BITMASK_LOW_PRIORITY) > 0) {
                msgType.setImportance(ImportanceChoicesType.LOW);
            } else {
                msgType.setImportance(ImportanceChoicesType.NORMAL);
            }

            msgType.setIsDraft(zMsg.isDraft());
            msgType.setIsFromMe(zMsg.isFromMe());
            msgType.setIsRead(!zMsg.isUnread());

            FolderIdType parentFolderId = new FolderIdType();
            // The parent folder id is the bare local id, without the owner prefix the item id may
            // carry.
            parentFolderId.setId(String.valueOf(zMsg.getFolderId()));
            msgType.setParentFolderId(parentFolderId);

            // Only the first Message-ID header value is used when several are present.
            String[] value = zMsg.getMimeMessage(false).getHeader("Message-ID");
            if (value != null) {
                msgType.setInternetMessageId(value[0]);
            }
        }

        // EmailUtils.setMsgMimeContent fills MimeContent from the stored message when the request
        // asks for it.
        if (includeMimeContent) {
            EmailUtils.setMsgMimeContent(msgType, zMsg, mailbox);
        }

        // Extended properties are gathered in a separate list and appended in one call after the
        // loop. A null return from EmailUtils.setEmailExtendedField adds nothing.
        List<ExtendedPropertyType> extProps = new ArrayList<ExtendedPropertyType>();

        if (respProps.getAdditionalProperties() != null) {
            List<JAXBElement<? extends BasePathToElementType>> fieldList = respProps.getAdditionalProperties().getPath();

            for (JAXBElement<? extends BasePathToElementType> field : fieldList) {
                BasePathToElementType addProp = field.getValue();
                if (addProp instanceof PathToUnindexedFieldType) {
                    PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    // EmailUtils.setEmailFieldUri handles every unindexed URI, and the same method
                    // receives indexed paths as "uri:index". The FOLLOW_UP metadata, owner and
                    // effective rights are passed along to it.
                    EmailUtils.setEmailFieldUri(uri, msgType, zMsg, mailbox, account, custom, ownerId, effectiveRights);
                } else if (addProp instanceof PathToIndexedFieldType) {
                    PathToIndexedFieldType fieldProp = (PathToIndexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    String index = fieldProp.getFieldIndex();
                    String tag = uri + ":" + index;
                    EmailUtils.setEmailFieldUri(tag, msgType, zMsg, mailbox, account, custom, ownerId, effectiveRights);
                } else if (addProp instanceof PathToExtendedFieldType) {
                    PathToExtendedFieldType fieldProp = (PathToExtendedFieldType) addProp;
                    String tag = ItemUtil.extractEwsExtProperty(fieldProp);
                    ExtendedPropertyType extProp = EmailUtils.setEmailExtendedField(tag, msgType, zMsg, fieldProp, custom);
                    if (extProp != null) {
                        extProps.add(extProp);
                    }
                } else {
                    LorlanixLog.ews.info("Unknown field type for additional properties.");
                }
            }
        }

        msgType.getExtendedProperty().addAll(extProps);
        return msgType;
    }

    /**
     * Define default msg properties to be returned to client
     */

    private static void setDefaultMsgProperties(Message zMsg, Account account, MessageType msgType) throws ServiceException, DatatypeConfigurationException, LorlanixOperationException, MessagingException {
        // EmailUtils.getTextBody returns the body text first and its content type second. A null
        // pair leaves Body unset. Any content type containing "html" yields HTML; everything else,
        // a null type included, yields TEXT.
        Pair<String,String> bodyData = EmailUtils.getTextBody(zMsg, true);
        if (bodyData != null) {
            String contentType = bodyData.getSecond();
            String body = bodyData.getFirst();
            BodyType bodyType = new BodyType();
            //TODO We support only text and html, need to support other content types too
            if( null!=contentType && contentType.contains("html")){
                bodyType.setBodyType(BodyTypeType.HTML);
            }else{
                bodyType.setBodyType(BodyTypeType.TEXT);
            }
            bodyType.setValue(body);
            msgType.setBody(bodyType);
        }

        // The final Size is the total size set at the end of this method, cast to int; the content
        // length written here is replaced by it.
        msgType.setSize(zMsg.getContent().length);
        // Created, received and sent all carry the message's single stored date, converted through
        // a GregorianCalendar in the server's default zone.
        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(zMsg.getDate());
        XMLGregorianCalendar createDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        msgType.setDateTimeCreated(createDate);
        msgType.setDateTimeReceived(createDate);
        msgType.setDateTimeSent(createDate);

        String sender = zMsg.getSender();
        if (sender != null) {
            // EmailUtils.setSender reads the sender from the message itself; this check only
            // avoids calling it for messages without a sender.
            EmailUtils.setSender(msgType, zMsg);
        }

        msgType.setIsRead(!zMsg.isUnread());
        msgType.setHasAttachments(zMsg.hasAttachment());
        // A read receipt counts as requested when a Disposition-Notification-To header exists,
        // whatever its value.
        msgType.setIsReadReceiptRequested(zMsg.getMimeMessage(false).getHeader("Disposition-Notification-To") != null);
        msgType.setSensitivity(SensitivityChoicesType.NORMAL);
        msgType.setSubject(zMsg.getSubject());
        msgType.setSize((int) zMsg.getTotalSize());
    }

    /**
     * Builds a ContactItemType. IdOnly and Default return name, email, IM, phone and address data.
     * AllProperties returns only parent folder, class, attachments, department and company. MIME
     * content and additional properties are added on top in every case.
     */
    private static ContactItemType buildGetItemResponseForContactData(MailItem zItem, int respDataType, boolean includeMimeContent,
                                                                      Mailbox mailbox, ItemResponseShapeType respProps,
                                                                      String ownerId, short effectiveRights) throws Exception {
        Contact zContact = (Contact) zItem;

        ContactItemType contactType = new ContactItemType();
        ItemIdType itemIdType = ItemUtil.createItemIdType(zItem.getId(), zItem.getModifiedSequence(), ownerId);

        contactType.setItemId(itemIdType);
        contactType.setItemId(itemIdType);

        if ((respDataType == DefaultShapeNamesType.DEFAULT.ordinal())
                || (respDataType == DefaultShapeNamesType.ID_ONLY.ordinal())) {
            contactType.setCompanyName(zContact.get(ContactConstants.A_company));

            CompleteNameType completeNameType = EwsResponseUtil.setCompleteName(zContact);

            contactType.setCompleteName(completeNameType);

            EmailAddressDictionaryType emailDict = EwsResponseUtil.fillWithEmailAddrs(zContact);

            // EmailAddresses is attached only when at least one address exists. The IM, phone and
            // physical address dictionaries below are attached even when empty.
            if (emailDict.getEntry().size() != 0) {
                contactType.setEmailAddresses(emailDict);
            }

            // The fileAs attribute is split by ContactUtil.getFileAsData into a mapping (first)
            // and a display text (second). A missing mapping falls back to LAST_COMMA_FIRST, and
            // an empty text leaves FileAs unset.
            if (zContact.get(ContactConstants.A_fileAs) != null) {
                String value = zContact.get(ContactConstants.A_fileAs);
                Pair<String, String> fileAsData = ContactUtil.getFileAsData(value);

                if (!Strings.isNullOrEmpty(fileAsData.getSecond())) {
                    contactType.setFileAs(fileAsData.getSecond());
                }

                String fileAsMapping = fileAsData.getFirst();

                if (!Strings.isNullOrEmpty(fileAsMapping)) {
                    contactType.setFileAsMapping(FileAsMappingType.fromValue(fileAsMapping));
                } else {
                    contactType.setFileAsMapping(FileAsMappingType.LAST_COMMA_FIRST);
                }
            }

            contactType.setHasAttachments(zContact.hasAttachment());

            ImAddressDictionaryType imAddrType = EwsResponseUtil.fillWithImAddrInfos(zContact);

            contactType.setImAddresses(imAddrType);
            contactType.setJobTitle(zContact.get(ContactConstants.A_jobTitle));

            PhoneNumberDictionaryType phNoType = EwsResponseUtil.fillWithContactPhoneNumbers(zContact);

            contactType.setPhoneNumbers(phNoType);

            PhysicalAddressDictionaryType addrType = EwsResponseUtil.fillWithPhysicalAddrInfos(zContact);

            contactType.setPhysicalAddresses(addrType);
            contactType.setItemClass("IPM.Contact");
        } else if (respDataType == DefaultShapeNamesType.ALL_PROPERTIES.ordinal()) {
            FolderIdType folderId = new FolderIdType();

            // In AllProperties the parent folder is the bare local folder id, without an owner
            // prefix.
            folderId.setId(String.valueOf(zContact.getFolderId()));
            contactType.setParentFolderId(folderId);
            contactType.setItemClass("IPM.Contact");

	    // EwsResponseUtil.populateWithContactAttachmentData receives the owner id; a null result
	    // leaves Attachments unset.
	    NonEmptyArrayOfAttachmentsType attachmentList = EwsResponseUtil.populateWithContactAttachmentData(zContact, ownerId);

	    if (attachmentList != null) {
	        contactType.setAttachments(attachmentList);
            }

            contactType.setDepartment(zContact.get(ContactConstants.A_department));
            contactType.setCompanyName(zContact.get(ContactConstants.A_company));
        }

        // The MIME text from EmailUtils.getMimeContentForContact is Base64-encoded from
        // getBytes(), which uses the platform default charset. No character set is recorded on the
        // MimeContentType.
        if (includeMimeContent) {
            String mimeContent = EmailUtils.getMimeContentForContact(zContact, mailbox);

            if (mimeContent != null) {
                mimeContent = Base64.encodeBase64String(mimeContent.getBytes());

                MimeContentType mct = new MimeContentType();

                mct.setValue(mimeContent);
                contactType.setMimeContent(mct);
            }
        }

        List<ExtendedPropertyType> extProps = contactType.getExtendedProperty();

        if (respProps.getAdditionalProperties() != null) {
            List<JAXBElement<? extends BasePathToElementType>> fieldList = respProps
                    .getAdditionalProperties().getPath();

            // The contact's unknown vCard properties are read once and passed to every field
            // setter in the loop.
            ListMultimap<String, VCardParamsAndValue> outlookFields = zContact
                    .getUnknownVCardProps();

            for (JAXBElement<? extends BasePathToElementType> field : fieldList) {
                BasePathToElementType addProp = field.getValue();

                if (addProp instanceof PathToUnindexedFieldType) {
                    PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();

                    ContactUtil.setContactFieldUri(uri, contactType, zContact, outlookFields, effectiveRights, ownerId);
                } else if (addProp instanceof PathToIndexedFieldType) {
                    PathToIndexedFieldType fieldProp = (PathToIndexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    String index = fieldProp.getFieldIndex();
                    String tag = uri + ":" + index;

                    ContactUtil.setContactFieldUri(tag, contactType, zContact, outlookFields, effectiveRights, ownerId);
                } else if (addProp instanceof PathToExtendedFieldType) {
                    PathToExtendedFieldType fieldProp = (PathToExtendedFieldType) addProp;
                    // The extended tag is the property name if present, else the property tag,
                    // else the property id as text. A purely numeric tag such as "32773" is
                    // converted by EwsUtil.converToHex before it is passed on.
                    String tag = fieldProp.getPropertyName();

                    if (tag == null) {
                        tag = fieldProp.getPropertyTag();

                        if (tag == null) {
                            tag = String.valueOf(fieldProp.getPropertyId());
                        }

                        if (ContactUtil.isNumber(tag)) {
                            tag = EwsUtil.converToHex(tag);
                        }
                    }

                    ExtendedPropertyType extProp = ContactUtil.setContactExtendedField(tag, contactType, zContact, fieldProp, outlookFields);

                    if (extProp != null) {
                        extProps.add(extProp);
                    }
                } else {
                    LorlanixLog.ews.info("Unknown field type for additional properties.");
                }
            }
        }


        return contactType;
    }

    /**
     * GetItem failure: class ERROR, the given code and text, and no items.
     */
    public static ItemInfoResponseMessageType buildGetItemFailureResponse(ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        ItemInfoResponseMessageType getItemResponseMessage = objFactory.createItemInfoResponseMessageType();

        getItemResponseMessage.setResponseCode(code);
        getItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
        getItemResponseMessage.setMessageText(message);

        return getItemResponseMessage;
    }

    /**
     * Produces the same message as buildGetItemFailureResponse, for use by other item operations.
     */
    public static ItemInfoResponseMessageType buildItemOprFailureResponse(ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        ItemInfoResponseMessageType getItemResponseMessage = objFactory.createItemInfoResponseMessageType();

        getItemResponseMessage.setResponseCode(code);
        getItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
        getItemResponseMessage.setMessageText(message);

        return getItemResponseMessage;
    }

    /**
     * Collects per-item response messages, in the given order, into one SendItem response. The
     * list's elements are added, not the list itself.
     */
    public static SendItemResponseType buildSendItemResponseMsg(List<JAXBElement<? extends ResponseMessageType>> respMsgList) {
        ArrayOfResponseMessagesType sendResponses = new ArrayOfResponseMessagesType();

        sendResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(respMsgList);

        SendItemResponseType sendItemResult = new SendItemResponseType();

        sendItemResult.setResponseMessages(sendResponses);

        return sendItemResult;
    }

    /**
     * Same wrapping for GetItem: one response message per requested item, in the caller's order.
     */
    public static GetItemResponseType buildGetItemResponseMsg(List<JAXBElement<? extends ResponseMessageType>> respMsgList) {
        ArrayOfResponseMessagesType sendResponses = new ArrayOfResponseMessagesType();

        sendResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(respMsgList);

        GetItemResponseType getItemResult = new GetItemResponseType();

        getItemResult.setResponseMessages(sendResponses);

        return getItemResult;
    }

    /**
     * Delegates with no folder type.
     */
    public static FolderInfoResponseMessageType buildCreateFolderSuccessResponse(String createdFolderId, String ownerId) {
        return buildCreateFolderSuccessResponse(createdFolderId, ownerId, null);
    }

    /**
     * The type is handed to EwsResponseUtil.createFoldrOprSuccessResponse together with the fixed
     * change key "0".
     */
    public static FolderInfoResponseMessageType buildCreateFolderSuccessResponse(String createdFolderId, String ownerId, MailItem.Type type) {
        return EwsResponseUtil.createFoldrOprSuccessResponse(createdFolderId, ownerId, "0", type);
    }

    /**
     * Moved folders also report change key "0".
     */
    public static FolderInfoResponseMessageType buildMoveFolderSuccessResponse(String createdFolderId, String ownerId) {
        return EwsResponseUtil.createFoldrOprSuccessResponse(createdFolderId, ownerId, "0");
    }

    /**
     * Delete success carries no folders, only SUCCESS and NO_ERROR.
     */
    public static FolderInfoResponseMessageType buildDeleteFolderSuccessResponse() {
        ObjectFactory objFactory = new ObjectFactory();
        FolderInfoResponseMessageType moveFolderResponseMessage =objFactory.createFolderInfoResponseMessageType();

        moveFolderResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        moveFolderResponseMessage.setResponseClass(ResponseClassType.SUCCESS);

        return moveFolderResponseMessage;
    }

    /**
     * Builds one create or update entry of a SyncFolderHierarchy response. The contacts, tasks and
     * calendar system folders get fixed typed entries. Other folders are typed by their default
     * view and may request effective rights. Task-view folders return null for native Mac clients,
     * so callers must skip a null result.
     */
    public static JAXBElement<SyncFolderHierarchyCreateOrUpdateType> buildSyncFolderChangeResp(EwsFolder ewsFolder, String userAgent, FolderResponseShapeType folderRespShape, Mailbox mailbox) throws LorlanixOperationException {

        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderHierarchyCreateOrUpdateType change = new SyncFolderHierarchyCreateOrUpdateType();
        Folder folder = ewsFolder.getFolder();
        // only the shared folder has to pass the server id and owner id
        String folderId = null;

        // Mount points are reported under the remote folder's id with the owner prefix; owner
        // "abc" and remote id 10 give "abc_10". Local folders use their own id.
        if (folder instanceof Mountpoint) {
            Mountpoint mountpoint = (Mountpoint)folder;

            folderId = mountpoint.getOwnerId() + "_" + mountpoint.getRemoteId();
        } else {
            folderId = String.valueOf(folder.getId());
        }

        FolderIdType idType = new FolderIdType();

        idType.setId(folderId);

        String changeKey = FolderUtil.createChangeKey(ewsFolder.getFolder());

        idType.setChangeKey(changeKey);

        // EwsUtil.isMacNativeClient decides from the user agent string whether task folders are
        // left out.
        boolean macNativeClient = EwsUtil.isMacNativeClient(userAgent);

        FolderIdType parentId = new FolderIdType();

        // The parent id is the bare local parent, without an owner prefix even for mount points.
        parentId.setId(String.valueOf(ewsFolder.getParentFolderId()));

        // The three system folders are recognised by id rather than by view, and they get no
        // unread or total counts.
        if (folder.getId() == Mailbox.ID_FOLDER_CONTACTS) {
            ContactsFolderType cFolder = typeFactory.createContactsFolderType();

            cFolder.setDisplayName(folder.getName());
            cFolder.setFolderId(idType);
            cFolder.setParentFolderId(parentId);
            cFolder.setFolderClass(FolderUtil.getFolderClass(folder));

            change.setContactsFolder(cFolder);

            // Every typed folder carries extended property 0X10F4 as a boolean; the system folders
            // send "false".
            ExtendedPropertyType ept = new ExtendedPropertyType();
            PathToExtendedFieldType uri = new PathToExtendedFieldType();

            uri.setPropertyTag("0X10F4");
            uri.setPropertyType(MapiPropertyTypeType.BOOLEAN);
            ept.setExtendedFieldURI(uri);
            ept.setValue("false");

            cFolder.getExtendedProperty().add(ept);
        } else if (folder.getId() == Mailbox.ID_FOLDER_TASKS) {
            // For native Mac clients the tasks system folder gets no element, yet the change is
            // still returned below, empty, instead of null.
            if (!macNativeClient) {
                TasksFolderType tFolder = typeFactory.createTasksFolderType();

                tFolder.setDisplayName(folder.getName());
                tFolder.setFolderId(idType);
                tFolder.setParentFolderId(parentId);
                tFolder.setFolderClass(FolderUtil.getFolderClass(folder));

                ExtendedPropertyType ept = new ExtendedPropertyType();
                PathToExtendedFieldType uri = new PathToExtendedFieldType();

                uri.setPropertyTag("0X10F4");
                uri.setPropertyType(MapiPropertyTypeType.BOOLEAN);
                ept.setExtendedFieldURI(uri);
                ept.setValue("false");
                tFolder.getExtendedProperty().add(ept);

                change.setTasksFolder(tFolder);
            }
        } else if (folder.getId() == Mailbox.ID_FOLDER_CALENDAR) {
            CalendarFolderType cFolder = typeFactory.createCalendarFolderType();

            cFolder.setDisplayName(folder.getName());
            cFolder.setFolderId(idType);
            cFolder.setParentFolderId(parentId);
            cFolder.setFolderClass(FolderUtil.getFolderClass(folder));

            ExtendedPropertyType ept = new ExtendedPropertyType();
            PathToExtendedFieldType uri = new PathToExtendedFieldType();

            uri.setPropertyTag("0X10F4");
            uri.setPropertyType(MapiPropertyTypeType.BOOLEAN);
            ept.setExtendedFieldURI(uri);
            ept.setValue("false");
            cFolder.getExtendedProperty().add(ept);

            change.setCalendarFolder(cFolder);
        } else {
            // Other folders are typed by their default view. A task view for a native Mac client
            // returns null at once, before any property is set.
            MailItem.Type view = folder.getDefaultView();
            BaseFolderType respFolder = null;

            switch (view) {
                case CONTACT:
                    respFolder = typeFactory.createContactsFolderType();
                    break;

                case APPOINTMENT:
                    respFolder = typeFactory.createCalendarFolderType();
                    break;

                case TASK:
                    if (!macNativeClient) {
                        respFolder = typeFactory.createTasksFolderType();
                    } else {
                        return null;
                    }

                    break;

                default:
                    respFolder = typeFactory.createFolderType();
                    break;
            }

            respFolder.setDisplayName(folder.getName());
            respFolder.setFolderId(idType);
            respFolder.setParentFolderId(parentId);
            // TotalCount is a plain int cast here, without the clamp GetFolder applies.
            respFolder.setTotalCount((int) folder.getItemCount());

            ExtendedPropertyType ept = new ExtendedPropertyType();
            PathToExtendedFieldType uri = new PathToExtendedFieldType();

            uri.setPropertyTag("0X10F4");
            uri.setPropertyType(MapiPropertyTypeType.BOOLEAN);
            ept.setExtendedFieldURI(uri);

            // Folder ids 1 and 11 send "true" for 0X10F4; all other folders in this branch send
            // "false".
            if ((folder.getId() == 1) || (folder.getId() == 11)) {
                ept.setValue("true");
            } else {
                ept.setValue("false");
            }

            respFolder.getExtendedProperty().add(ept);
            // FolderUtil.getFolderClass supplies the class for every folder typed by view.
            respFolder.setFolderClass(FolderUtil.getFolderClass(folder));

            // Among additional properties only folder:EffectiveRights is read, and only for
            // folders outside the three system ids. EwsResponseUtil.setEffectiveRights computes
            // the rights from the folder's effective ACL for the mailbox's own account.
            if (folderRespShape.getAdditionalProperties() != null) {
                List<JAXBElement<? extends BasePathToElementType>> fieldList = folderRespShape.getAdditionalProperties().getPath();

                for (JAXBElement<? extends BasePathToElementType> field : fieldList) {
                    BasePathToElementType addProp = field.getValue();

                    if (addProp instanceof PathToUnindexedFieldType) {
                        PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType)addProp;
                        String tag = fieldProp.getFieldURI().value();

                        if (tag.equals("folder:EffectiveRights")) {
                            ACL acl = folder.getEffectiveACL();
                            EffectiveRightsType ewsRights = new EffectiveRightsType();

                            EwsResponseUtil.setEffectiveRights(acl, ewsRights, mailbox.getAccountId());
                            respFolder.setEffectiveRights(ewsRights);
                        }
                    }
                }
            }

            // The instanceof checks run in this order, and the first match decides which element
            // of the change is filled.
            if (respFolder instanceof FolderType) {
                ((FolderType) respFolder).setUnreadCount(folder.getUnreadCount());
                change.setFolder((FolderType) respFolder);
            } else if(respFolder instanceof ContactsFolderType) {
                change.setContactsFolder((ContactsFolderType) respFolder);
            } else if(respFolder instanceof CalendarFolderType) {
                change.setCalendarFolder((CalendarFolderType) respFolder);
            } else if(respFolder instanceof TasksFolderType) {
                if (!macNativeClient) {
                    change.setTasksFolder((TasksFolderType) respFolder);
                }
            } else {
                // should never happen that we forget to add explicit handing for a derived class
                LorlanixLog.ews.warn("unknown BaseFolderType implementation? %s", respFolder.getClass().getName());
                assert(false);
            }
        }

        // ADD maps to a Create element; every other change type is reported as Update.
        if (ewsFolder.getChangeType() == MailItemChangeType.ADD) {
            return typeFactory.createSyncFolderHierarchyChangesTypeCreate(change);
        }

        return typeFactory.createSyncFolderHierarchyChangesTypeUpdate(change);
    }

    /**
     * Builds a Delete entry for a folder. The id is the server id, prefixed with the owner only
     * when the stored folder is a mount point; a null folder gives the bare id.
     */
    public static JAXBElement<SyncFolderHierarchyDeleteType> buildSyncFolderDeleteChangeResp(EwsFolder f) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderHierarchyDeleteType change = typeFactory.createSyncFolderHierarchyDeleteType();
        FolderIdType idType = new FolderIdType();

        // only shared folder needs to pass the ownerId
        String ownerId = null;

        if ((f.getFolder() != null) && (f.getFolder() instanceof Mountpoint))
        {
            Mountpoint mp = (Mountpoint)f.getFolder();

            ownerId = mp.getOwnerId();
        }

        if (ownerId != null) {
            idType.setId(ownerId + "_" + f.getServerId());
        } else {
            idType.setId(String.valueOf(f.getServerId()));
        }

        change.setFolderId(idType);

        return typeFactory.createSyncFolderHierarchyChangesTypeDelete(change);
    }

    /**
     * SyncFolderHierarchy failure: class ERROR, the given code and text.
     */
    public static SyncFolderHierarchyResponseMessageType buildSyncFolderHierarchyFailureResp(ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        SyncFolderHierarchyResponseMessageType syncFolderResponseMessage = objFactory.createSyncFolderHierarchyResponseMessageType();

        syncFolderResponseMessage.setResponseCode(code);
        syncFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
        syncFolderResponseMessage.setMessageText(message);

        return syncFolderResponseMessage;
    }

    /**
     * Success claims the last folder is included. Concatenating with "" turns a null syncState
     * into the text "null".
     */
    public static SyncFolderHierarchyResponseMessageType buildSyncFolderHierarchySuccessResp(SyncFolderHierarchyChangesType changes, String syncState) {
        ObjectFactory objFactory = new ObjectFactory();
        SyncFolderHierarchyResponseMessageType syncFolderResponseMessage = objFactory.createSyncFolderHierarchyResponseMessageType();

        syncFolderResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        syncFolderResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        syncFolderResponseMessage.setIncludesLastFolderInRange(true);
        syncFolderResponseMessage.setSyncState(syncState + "");
        syncFolderResponseMessage.setChanges(changes);

        return syncFolderResponseMessage;
    }

    /**
     * Builds a Create or Update entry for SyncFolderItems with ids and a few fields. Messages are
     * typed by EwsResponseUtil.getEwsMsgClass and land in the meeting response, request or
     * cancellation slot when the subclass matches, else in the message slot. Items of any other
     * type leave the change empty.
     */
    public static JAXBElement<SyncFolderItemsCreateOrUpdateType> buildSyncItemsChangeResp(SyncItem sItem) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderItemsCreateOrUpdateType change = new SyncFolderItemsCreateOrUpdateType();
        MailItem item = sItem.getMailItem();
        if (item.getType() == MailItem.Type.MESSAGE) {
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), sItem.getOwnerId());
            Message zMsg = (Message) item;
            String itemClass = EwsResponseUtil.getEwsItemClass(zMsg);
            MessageType messageType = EwsResponseUtil.getEwsMsgClass(zMsg);
            messageType.setItemId(id);
            messageType.setSubject(item.getSubject());
            if (messageType instanceof MeetingResponseMessageType)
                change.setMeetingResponse((MeetingResponseMessageType) messageType);
            else if (messageType instanceof MeetingRequestMessageType)
                change.setMeetingRequest((MeetingRequestMessageType) messageType);
            else if (messageType instanceof MeetingCancellationMessageType)
                change.setMeetingCancellation((MeetingCancellationMessageType) messageType);
            else
                change.setMessage(messageType);
            // The item class is set after the message is placed in the change; the change holds
            // the same object, so the class still appears.
            messageType.setItemClass(itemClass);
        } else if (item.getType() == MailItem.Type.CONTACT) {
            ContactItemType contact = new ContactItemType();
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), sItem.getOwnerId());
            contact.setItemId(id);
            // Contacts carry the item's subject; calendar items and tasks below carry only the id.
            contact.setSubject(item.getSubject());
            change.setContact(contact);
        } else if (item.getType() == MailItem.Type.APPOINTMENT) {
            CalendarItemType calendar = new CalendarItemType();
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), sItem.getOwnerId());
            calendar.setItemId(id);
            change.setCalendarItem(calendar);
        } else if (item.getType() == MailItem.Type.TASK) {
            TaskType task = new TaskType();
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), sItem.getOwnerId());
            task.setItemId(id);
            change.setTask(task);
        }

        if (sItem.getChangeType() == MailItemChangeType.ADD)
            return typeFactory.createSyncFolderItemsChangesTypeCreate(change);
        else
            return typeFactory.createSyncFolderItemsChangesTypeUpdate(change);
    }

    /**
     * Variant for one invite of a calendar item. The invite's mail item id is passed to
     * ItemUtil.createItemIdType as an extra component of the id. The entry carries no other
     * fields.
     */
    public static JAXBElement<SyncFolderItemsCreateOrUpdateType> buildSyncItemsChangeResp(SyncItem sItem, Invite invite) {
        MailItem item = sItem.getMailItem();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderItemsCreateOrUpdateType change = new SyncFolderItemsCreateOrUpdateType();
        CalendarItemType calendar = new CalendarItemType();
        ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), sItem.getOwnerId(), invite.getMailItemId());
        calendar.setItemId(id);
        change.setCalendarItem(calendar);
        if (sItem.getChangeType() == MailItemChangeType.ADD)
            return typeFactory.createSyncFolderItemsChangesTypeCreate(change);
        else
            return typeFactory.createSyncFolderItemsChangesTypeUpdate(change);
    }

    /**
     * Sync entry for native Mac clients, filled according to the request's item shape. Ids are set
     * only when the base shape is IdOnly. Messages add read state, optional MIME content and the
     * requested fields; contacts and calendar items get at most an id; other types leave the
     * change empty.
     */
    public static JAXBElement<SyncFolderItemsCreateOrUpdateType> buildSyncItemsChangeRespForNativeMac(SyncItem sItem, ItemResponseShapeType respShape, String ownerId) throws MessagingException, ServiceException, DatatypeConfigurationException, IOException {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderItemsCreateOrUpdateType change = new SyncFolderItemsCreateOrUpdateType();
        MailItem item = sItem.getMailItem();
        // A missing IncludeMimeContent falls back to false and a missing BaseShape to IdOnly.
        boolean includeMimeContent = false;
        if(respShape.isIncludeMimeContent() != null)
            includeMimeContent = respShape.isIncludeMimeContent();

        int respDetailsType = DefaultShapeNamesType.ID_ONLY.ordinal();
        if(respShape.getBaseShape() != null)
            respDetailsType = respShape.getBaseShape().ordinal();

        // props stays null when no additional properties were requested; the message branch
        // replaces it with an empty list.
        List<JAXBElement<? extends BasePathToElementType>> props = null;
        if (respShape.getAdditionalProperties() != null) {
            props = respShape.getAdditionalProperties().getPath();
        }
        MessageType msgType = new MessageType();
        if (item.getType() == MailItem.Type.MESSAGE) {
            Message zMsg = (Message) item;

            // The message's stored date is converted once and reused for both DateTimeSent and
            // DateTimeReceived.
            GregorianCalendar  emailModTime = new GregorianCalendar();
            emailModTime.setTimeInMillis(zMsg.getDate());
            XMLGregorianCalendar startDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(emailModTime);
            if(respDetailsType == DefaultShapeNamesType.ID_ONLY.ordinal()) {
                ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), ownerId);
                msgType.setItemId(id);
            }
            msgType.setIsRead(!zMsg.isUnread());

            // MIME content is the Base64 of ItemUtil.getMimeContent2's text, encoded with
            // getBytes() in the platform charset. The charset parameter of the message's
            // Content-Type is reported, and it is null when the header has none.
            if(includeMimeContent) {
                MimeMessage mimeMessage = zMsg.getMimeMessage(false);
                String mimeContent = ItemUtil.getMimeContent2(mimeMessage);
                Base64 encoder = new Base64();
                mimeContent = new String(encoder.encode(mimeContent.getBytes()));
                MimeContentType mct = new MimeContentType();
                mct.setCharacterSet(new ContentType(mimeMessage.getContentType()).getParameter("charset"));
                mct.setValue(mimeContent);
                msgType.setMimeContent(mct);
            }

            if(props == null)
                props = new ArrayList<JAXBElement<? extends BasePathToElementType>>();
            for(JAXBElement<? extends BasePathToElementType> prop : props) {
                BasePathToElementType type = prop.getValue();
                if(type instanceof PathToUnindexedFieldType) {
                    PathToUnindexedFieldType indexedField = (PathToUnindexedFieldType)type;
                    String fieldName = indexedField.getFieldURI().value();
                    // Field names are matched by substring, so order matters: the DateTimeSent and
                    // DateTimeReceived tests run before "Subject", "ItemClass", "Size" and
                    // "Importance", and the first match wins. ItemClass is reported as IPM.Note in
                    // this branch.
                    if(fieldName.contains("item:DateTimeSent")) {
                        msgType.setDateTimeSent(startDate);
                    } else if(fieldName.contains("item:DateTimeReceived")) {
                        msgType.setDateTimeReceived(startDate);
                    } else if(fieldName.contains("Subject")) {
                        msgType.setSubject(zMsg.getSubject());
                    } else if(fieldName.contains("ItemClass")) {
                        msgType.setItemClass("IPM.Note");
                    } else if(fieldName.contains("Size")) {
                        msgType.setSize((int)zMsg.getSize());
                    }else if(fieldName.contains("Importance")) {
                        int flags = zMsg.getFlagBitmask();
                        if( (flags & Flag.BITMASK_HIGH_PRIORITY) > 0) {
                            msgType.setImportance(ImportanceChoicesType.HIGH);
                        } else if( (flags & Flag.BITMASK_LOW_PRIORITY) > 0) {
                            msgType.setImportance(ImportanceChoicesType.LOW);
                        } else {
                            msgType.setImportance(ImportanceChoicesType.NORMAL);
                        }
                    }
                } else if(type instanceof PathToExtendedFieldType) {
                    PathToExtendedFieldType extendedField = (PathToExtendedFieldType)type;
                    // Names from ItemUtil.getPropertyName are upper-cased before matching; a null
                    // name skips the entry.
                    String fieldName = ItemUtil.getPropertyName(extendedField);
                    if(fieldName == null)
                        continue;
                    ExtendedPropertyType ept = null;
                    fieldName = fieldName.toUpperCase();
                    if (fieldName.contains(EwsProperty.PR_INTERNET_MESSAGE_ID)) {
                        String value = zMsg.getMimeMessage(false).getMessageID();
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.equals("0XE17")) {
                        String value = String.valueOf(zMsg.isUnread());
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.equals("0X0E07") || fieldName.equals("0XE07")) {
                        String value = String.valueOf(EmailUtils.generateMessageMapiFlagMask(zMsg.getFlagBitmask()));
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.equals("0X1090")) {
                        // 0X1090 and 0X1095 are both emitted only for flagged messages, with the
                        // ordinal of FlagStatus.FOLLOWUP as value; unflagged messages get no entry
                        // for them.
                        int flags = zMsg.getFlagBitmask();
                        if( (flags & Flag.BITMASK_FLAGGED) != 0) {
                            String value = String.valueOf(EwsConstants.FlagStatus.FOLLOWUP.ordinal());
                            ept = ItemUtil.populateExtendedProperty(value, extendedField);
                            msgType.getExtendedProperty().add(ept);
                        }
                    } else if (fieldName.equals("0X1095")) {
                        int flags = zMsg.getFlagBitmask();
                        if( (flags & Flag.BITMASK_FLAGGED) != 0) {
                            String value = String.valueOf(EwsConstants.FlagStatus.FOLLOWUP.ordinal());
                            ept = ItemUtil.populateExtendedProperty(value, extendedField);
                            msgType.getExtendedProperty().add(ept);
                        }
                    } else if (fieldName.equals("0X1081")) {
                        // Replied takes precedence over forwarded and sends 102. A forwarded-only
                        // message sends 104, and a message with neither bit gets no entry.
                        int flags = zMsg.getFlagBitmask();
                        String value = null;
                        if( (flags & Flag.BITMASK_REPLIED) != 0) {
                            value = String.valueOf(102);
                        } else if( (flags & Flag.BITMASK_FORWARDED) != 0) {
                            value = String.valueOf(104);
                        }
                        if(value != null) {
                            ept = ItemUtil.populateExtendedProperty(value, extendedField);
                            msgType.getExtendedProperty().add(ept);
                        }
                    } else if (fieldName.equals("0XE1B")) {
                        String value = String.valueOf(zMsg.hasAttachment());
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.equals("0X7D")) {
                        // known property, deliberately left out of the response
                    } else if (fieldName.contains("MessageNotJunkFlag")) {
                        String value = String.valueOf(zMsg.inSpam());
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.contains("MessageJunkFlag")) {
                        String value = String.valueOf(zMsg.inSpam() == false);
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.contains("MessageJunkRecordedFlag")) {
                        String value = String.valueOf(Boolean.FALSE);
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else if (fieldName.contains("MessageRedirectedFlag")) {
                        String value = String.valueOf(Boolean.FALSE);
                        ept = ItemUtil.populateExtendedProperty(value, extendedField);
                        msgType.getExtendedProperty().add(ept);
                    } else {
                        // Unmapped extended names are logged at info level and skipped.
                        LorlanixLog.ews.info(fieldName + " has not been mapped");
                    }
                } else
                    LorlanixLog.ews.info("Unsupported additional property field type.");
            }
            // Read receipt is reported as not requested for every message in this path.
            msgType.setIsReadReceiptRequested(false);
            change.setMessage(msgType);
        } else if (item.getType() == MailItem.Type.CONTACT) {
            ContactItemType contact = new ContactItemType();
            // Contacts and calendar items get an id only for IdOnly; for other shapes their
            // element is empty.
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), ownerId);
            if(respDetailsType == DefaultShapeNamesType.ID_ONLY.ordinal())
                contact.setItemId(id);
            change.setContact(contact);
        } else if (item.getType() == MailItem.Type.APPOINTMENT) {
            CalendarItemType calendar = new CalendarItemType();
            ItemIdType id = ItemUtil.createItemIdType(item.getId(), item.getModifiedSequence(), ownerId);
            if(respDetailsType == DefaultShapeNamesType.ID_ONLY.ordinal()) {
                calendar.setItemId(id);
            }
            change.setCalendarItem(calendar);
        }

        if (sItem.getChangeType() == MailItemChangeType.ADD)
            return typeFactory.createSyncFolderItemsChangesTypeCreate(change);
        else
            return typeFactory.createSyncFolderItemsChangesTypeUpdate(change);
    }


    /**
     * Builds a Delete entry for a synced item. With an owner the id is "owner_id"; owner "abc" and
     * id 300 give "abc_300".
     */
    public static JAXBElement<SyncFolderItemsDeleteType> buildSyncItemsDeleteChangeResp(SyncItem sItem) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderItemsDeleteType change = new SyncFolderItemsDeleteType();
        ItemIdType id = new ItemIdType();
        if (sItem.getOwnerId() == null) {
            id.setId(String.valueOf(sItem.getId()));
        } else {
            id.setId(String.valueOf(sItem.getOwnerId() + "_" + sItem.getId()));
        }
        change.setItemId(id);
        return typeFactory.createSyncFolderItemsChangesTypeDelete(change);
    }

    /**
     * Delete entry for a bare numeric id, with no owner prefix.
     */
    public static JAXBElement<SyncFolderItemsDeleteType> buildSyncItemsChangeResp(int itemId) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderItemsDeleteType change = typeFactory.createSyncFolderItemsDeleteType();
        ItemIdType id = new ItemIdType();
        id.setId(String.valueOf(itemId));
        change.setItemId(id);
        return typeFactory.createSyncFolderItemsChangesTypeDelete(change);
    }

    /**
     * includesAllChanges becomes IncludesLastItemInRange. String.valueOf turns a null
     * previousSyncState into the text "null".
     */
    public static SyncFolderItemsResponseMessageType buildSyncFolderItemsSuccessResp(SyncFolderItemsChangesType changes, boolean includesAllChanges, String previousSyncState) {
        ObjectFactory objFactory = new ObjectFactory();
        SyncFolderItemsResponseMessageType syncFolderResponseMessage = objFactory.createSyncFolderItemsResponseMessageType();
        syncFolderResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        syncFolderResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        syncFolderResponseMessage.setIncludesLastItemInRange(includesAllChanges);
        syncFolderResponseMessage.setSyncState(String.valueOf(previousSyncState));
        syncFolderResponseMessage.setChanges(changes);
        return syncFolderResponseMessage;
    }

    /**
     * Same content as buildSyncFolderItemsFailureResponse further down: class ERROR, code and
     * text.
     */
    public static SyncFolderItemsResponseMessageType buildSyncFolderItemFailureResp(ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        SyncFolderItemsResponseMessageType syncFolderResponseMessage = objFactory.createSyncFolderItemsResponseMessageType();
        syncFolderResponseMessage.setResponseCode(code);
        syncFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
        syncFolderResponseMessage.setMessageText(message);
        return syncFolderResponseMessage;
    }

    /**
     * ResolveNames failure: code, class ERROR and text, with no resolution set.
     */
    public static ResolveNamesResponseMessageType buildResolveNamesFailureResp(ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        ResolveNamesResponseMessageType resolveNamesRespMsg = objFactory.createResolveNamesResponseMessageType();
        resolveNamesRespMsg.setMessageText(message);
        resolveNamesRespMsg.setResponseClass(ResponseClassType.ERROR);
        resolveNamesRespMsg.setResponseCode(code);
        return resolveNamesRespMsg;
    }

    /**
     * Turns one autocomplete entry into a ResolutionType with a mailbox and a contact.
     */
    public static ResolutionType buildResolutionType(ContactAutoComplete.ContactEntry entry) {
        ResolutionType resolutionType = new ResolutionType();
        ItemId itemId = entry.getId();
        if (itemId != null){
            ItemIdType idType = new ItemIdType();
            idType.setId(String.valueOf(itemId.getId()));
        }
        EmailAddressType emailAddr = new EmailAddressType();
        // ItemUtil.parseEmail splits the entry's email into address (first) and display name
        // (second). Groups are typed PUBLIC_DL with routing type MAPIDL; everyone else is MAILBOX
        // with SMTP.
        Pair<String,String> contactDetails = ItemUtil.parseEmail(entry.getEmail());
        emailAddr.setEmailAddress(contactDetails.getFirst());
        emailAddr.setName(contactDetails.getSecond());
        if(entry.isGroup()) {
            emailAddr.setMailboxType(MailboxTypeType.PUBLIC_DL);
            emailAddr.setRoutingType("MAPIDL");
        } else {
            emailAddr.setMailboxType(MailboxTypeType.MAILBOX);
            emailAddr.setRoutingType("SMTP");
        }
        resolutionType.setMailbox(emailAddr);
        resolutionType.setContact(buildContactItemType(entry));
        return resolutionType;
    }

    /**
     * Copies the entry's attributes into a ContactItemType through ContactUtil.setContactField.
     * String values are used as they are. String arrays contribute only their first element, so
     * {"a","b"} gives "a". Other value types are ignored, and null or empty values are skipped.
     */
    public static ContactItemType buildContactItemType(ContactAutoComplete.ContactEntry entry) {
        ContactItemType contact = new ContactItemType();
        contact.setItemClass("IPM.Contact");

        Map<String,? extends Object> attrs = entry.getAttrs();
        if (attrs != null) {
            for (String fieldName : attrs.keySet()) {
                String fieldValue = null;
                Object value = attrs.get(fieldName);
                if (value instanceof String) {
                    fieldValue = (String) value;
                } else if (value instanceof String[]) {
                    String[] values = (String[]) value;
                    if (values.length > 0) {
                      fieldValue = values[0];
                    }
                }
                if (!StringUtil.isNullOrEmpty(fieldValue))
                    ContactUtil.setContactField(fieldName, fieldValue, contact);
            }

        }
        return contact;
    }

    /**
     * Also writes IncludesLastItemInRange true and TotalItemsInView entryCount into the passed
     * resolution set, so the caller's object is changed in place.
     */
    public static ResolveNamesResponseMessageType buildResolveNamesSuccessResp(ArrayOfResolutionType resolutionType, int entryCount) {
        ObjectFactory objFactory = new ObjectFactory();
        ResolveNamesResponseMessageType resolveNamesRespMsg = objFactory.createResolveNamesResponseMessageType();
        resolveNamesRespMsg.setResolutionSet(resolutionType);
        resolutionType.setIncludesLastItemInRange(true);
        resolutionType.setTotalItemsInView(entryCount);
        resolveNamesRespMsg.setResponseClass(ResponseClassType.SUCCESS);
        resolveNamesRespMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        return resolveNamesRespMsg;
    }

  /**
   * Creates a response message to indicate success for SetUserOofSettings request
   */
  public static ResponseMessageType buildSetUserOofSettingSuccessResponse() {
    ObjectFactory objFactory = new ObjectFactory();
    ResponseMessageType setUserOofSettingRespMsg = objFactory.createResponseMessageType();
    setUserOofSettingRespMsg.setResponseClass(ResponseClassType.SUCCESS);
    setUserOofSettingRespMsg.setResponseCode(ResponseCodeType.NO_ERROR);
    return setUserOofSettingRespMsg;
  }

  /**
   * Creates a response message to indicate failure for SetUserOofSettings request
   */
  public static ResponseMessageType buildSetUserOofSettingFailureResponse(ResponseCodeType code,
      String message) {
    ObjectFactory objFactory = new ObjectFactory();
    ResponseMessageType setUserOofSettingRespMsg = objFactory.createResponseMessageType();
    setUserOofSettingRespMsg.setMessageText(message);
    setUserOofSettingRespMsg.setResponseClass(ResponseClassType.ERROR);
    setUserOofSettingRespMsg.setResponseCode(code);
    return setUserOofSettingRespMsg;
  }

  /**
   * Creates a response message to indicate success for GetUserOofSettings request
   */
  public static UserOofSettings buildGetUserOofSettingSuccessResponse(OofSetting oof) {
    // External reply text and audience are reported only when external replies are enabled. Sender
    // type ALL maps to ALL and INAB to KNOWN, while any other type leaves the audience unset. With
    // external replies disabled but suppressed, the audience is NONE and no external reply is
    // attached.
    com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
    UserOofSettings userOofSetting = typeFactory.createUserOofSettings();
    ReplyBody reply = typeFactory.createReplyBody();
    reply.setMessage(oof.getExternalReply());
    if (oof.isExternalReplyEnabled()) {
      if (oof.getExternalSendersType() == EwsConstants.OofExternalSenderType.ALL) {
        userOofSetting.setExternalAudience(ExternalAudience.ALL);
      } else if (oof.getExternalSendersType() == EwsConstants.OofExternalSenderType.INAB) {
        userOofSetting.setExternalAudience(ExternalAudience.KNOWN);
      }
      userOofSetting.setExternalReply(reply);
    } else if (oof.isSuppressExternalReply()) {
      userOofSetting.setExternalAudience(ExternalAudience.NONE);
    }
    // The internal reply is attached in every state, including when out-of-office is disabled.
    reply = typeFactory.createReplyBody();
    reply.setMessage(oof.getReply());
    userOofSetting.setInternalReply(reply);

    // SCHEDULED needs both dates non-zero and the setting enabled; if either date is 0, an enabled
    // setting is reported as ENABLED. A date conversion failure is only printed, so the duration
    // may be sent with one or both times missing.
    if (oof.getFromDate() != 0L && oof.getUntilDate() != 0L && oof.isEnabled()) {
      // scheduled
      userOofSetting.setOofState(OofState.SCHEDULED);
      Duration duration = new Duration();
      try {
        duration.setStartTime(EwsResponseUtil.parseTimeGmt(oof.getFromDate()));
        duration.setEndTime(EwsResponseUtil.parseTimeGmt(oof.getUntilDate()));
      } catch (Exception e) {
        e.printStackTrace();
      }
      userOofSetting.setDuration(duration);
    } else if (oof.isEnabled()) {
      userOofSetting.setOofState(OofState.ENABLED);
      // For an enabled, unscheduled setting with no sender type and suppression on, audience NONE
      // is set here as well.
      if (oof.getExternalSendersType() == null && oof.isSuppressExternalReply()) {
        userOofSetting.setExternalAudience(ExternalAudience.NONE);
      }
    } else {
      userOofSetting.setOofState(OofState.DISABLED);
    }
    return userOofSetting;
  }

  /**
   * Creates a response message to indicate failure for GetUserOofSettings request
   */
  public static ResponseMessageType buildGetUserOofSettingFailureResponse(ResponseCodeType code,
      String message) {
    ObjectFactory objFactory = new ObjectFactory();
    ResponseMessageType getUserOofSettingRespMsg = objFactory.createResponseMessageType();
    getUserOofSettingRespMsg.setMessageText(message);
    getUserOofSettingRespMsg.setResponseClass(ResponseClassType.ERROR);
    getUserOofSettingRespMsg.setResponseCode(code);
    return getUserOofSettingRespMsg;
  }

  /**
   * Returns empty out-of-office settings; the parameters are not used.
   */
  public static UserOofSettings buildUserOofSetting(String emailAddress, int startTime,
      int endTime, String internalMsg, String externalMsg, int oOfState, int extAudType) {
    UserOofSettings oOfSettings = new UserOofSettings();
    return oOfSettings;
  }

  /**
   * Builds a sample GetUserAvailability response filled with fixed values; the result is not
   * returned.
   */
  public static void buildGetUserAvailabilitySuccessResp() {
    try {
      GetUserAvailabilityResponseType getUserAvailabilityResponseTypeValue =
          new GetUserAvailabilityResponseType();

      ArrayOfFreeBusyResponse arrayOfFreeBusyResponseValue = new ArrayOfFreeBusyResponse();

      FreeBusyResponseType freeBusyResponseTypeValue = new FreeBusyResponseType();

      ResponseMessageType responseMessageTypeValue = new ResponseMessageType();

      ResponseMessageType.MessageXml messageXMLValue = new ResponseMessageType.MessageXml();

      List<Object> messageXMLValueAny = new ArrayList<Object>();

      // Save Any content of MessageXml
      messageXMLValue.getAny().addAll(messageXMLValueAny);

      responseMessageTypeValue.setMessageXml(messageXMLValue);

      responseMessageTypeValue.setMessageText("MessageText-346938301");

      responseMessageTypeValue.setResponseCode(ResponseCodeType.NO_ERROR);

      responseMessageTypeValue.setDescriptiveLinkKey(1477776894);

      ResponseClassType responseClassTypeValue;

      responseClassTypeValue = ResponseClassType.WARNING;

      // Save ResponseClass content of ResponseMessageType
      responseMessageTypeValue.setResponseClass(responseClassTypeValue);

      // Save ResponseMessage content of FreeBusyResponseType
      freeBusyResponseTypeValue.setResponseMessage(responseMessageTypeValue);

      FreeBusyView freeBusyViewValue = new FreeBusyView();

      List<String> freeBusyViewFreeBusyViewTypeValue = new ArrayList<String>();

      // Save FreeBusyViewType content of FreeBusyView
      freeBusyViewValue.getFreeBusyViewType().addAll(freeBusyViewFreeBusyViewTypeValue);

      String freeBusyViewMergedFreeBusyValue = "MergedFreeBusy-616219696";

      // Save MergedFreeBusy content of FreeBusyView
      freeBusyViewValue.setMergedFreeBusy(freeBusyViewMergedFreeBusyValue);

      ArrayOfCalendarEvent arrayOfCalendarEventValue = new ArrayOfCalendarEvent();

      List<CalendarEvent> arrayOfCalendarEventCalendarEventValue =
          new ArrayList<CalendarEvent>();

      // Save CalendarEvent content of ArrayOfCalendarEvent
      arrayOfCalendarEventValue.getCalendarEvent().addAll(arrayOfCalendarEventCalendarEventValue);

      // Save CalendarEventArray content of FreeBusyView
      freeBusyViewValue.setCalendarEventArray(arrayOfCalendarEventValue);

      WorkingHours workingHoursValue = new WorkingHours();

      SerializableTimeZone timeZoneValue = new SerializableTimeZone();

      timeZoneValue.setBias(437289471);

      SerializableTimeZoneTime standardTimeValue = new SerializableTimeZoneTime();

      standardTimeValue.setBias(1479170068);

      standardTimeValue.setTime("Time-1582181203");

      standardTimeValue.setDayOrder((short) -22438);

      standardTimeValue.setMonth((short) -5183);

      DayOfWeekType dayOfWeekTypeValue;

      dayOfWeekTypeValue = DayOfWeekType.WEEKEND_DAY;

      // Save DayOfWeek content of SerializableTimeZoneTimeType
      standardTimeValue.setDayOfWeek(dayOfWeekTypeValue);

      standardTimeValue.setYear("Year-2145655430");

      // Save StandardTime content of SerializableTimeZoneType
      timeZoneValue.setStandardTime(standardTimeValue);

      SerializableTimeZoneTime daylightTimeValue = new SerializableTimeZoneTime();

      daylightTimeValue.setBias(-558243194);

      daylightTimeValue.setTime("Time76141134");

      daylightTimeValue.setDayOrder((short) -13209);

      daylightTimeValue.setMonth((short) -15519);

      DayOfWeekType dayOfWeekTypeValue2;

      dayOfWeekTypeValue2 = DayOfWeekType.WEDNESDAY;

      // Save DayOfWeek content of SerializableTimeZoneTimeType
      daylightTimeValue.setDayOfWeek(dayOfWeekTypeValue2);

      daylightTimeValue.setYear("Year-1940894774");

      // Save DaylightTime content of SerializableTimeZoneType
      timeZoneValue.setDaylightTime(daylightTimeValue);

      // Save TimeZone content of WorkingHoursType
      workingHoursValue.setTimeZone(timeZoneValue);

      ArrayOfWorkingPeriod arrayOfWorkingPeriodValue = new ArrayOfWorkingPeriod();

      List<WorkingPeriod> arrayOfWorkingPeriodWorkingPeriodValue =
          new ArrayList<WorkingPeriod>();

      // Save WorkingPeriod content of ArrayOfWorkingPeriod
      arrayOfWorkingPeriodValue.getWorkingPeriod().addAll(arrayOfWorkingPeriodWorkingPeriodValue);

      // Save WorkingPeriodArray content of WorkingHoursType
      workingHoursValue.setWorkingPeriodArray(arrayOfWorkingPeriodValue);

      // Save WorkingHours content of FreeBusyView
      freeBusyViewValue.setWorkingHours(workingHoursValue);

      // Save FreeBusyView content of FreeBusyResponseType
      freeBusyResponseTypeValue.setFreeBusyView(freeBusyViewValue);

      // Save FreeBusyResponse content of ArrayOfFreeBusyResponse
      List<FreeBusyResponseType> freeBusyResponseList =
          new ArrayList<FreeBusyResponseType>();
      freeBusyResponseList.add(freeBusyResponseTypeValue);
      arrayOfFreeBusyResponseValue.getFreeBusyResponse().addAll(freeBusyResponseList);

      // Save FreeBusyResponseArray content of GetUserAvailabilityResponseType
      getUserAvailabilityResponseTypeValue.setFreeBusyResponseArray(arrayOfFreeBusyResponseValue);

      SuggestionsResponseType suggestionsResponseTypeValue = new SuggestionsResponseType();

      ResponseMessageType responseMessageTypeValue2 = new ResponseMessageType();

      ResponseMessageType.MessageXml messageXMLValue2 = new ResponseMessageType.MessageXml();

      List<Object> messageXMLValue2Any = new ArrayList<Object>();

      // Save Any content of MessageXml
      messageXMLValue2.getAny().addAll(messageXMLValue2Any);

      responseMessageTypeValue2.setMessageXml(messageXMLValue2);

      responseMessageTypeValue2.setMessageText("MessageText-2067052337");

      responseMessageTypeValue2.setResponseCode(ResponseCodeType.NO_ERROR);

      responseMessageTypeValue2.setDescriptiveLinkKey(-1609621608);

      ResponseClassType responseClassTypeValue2;

      responseClassTypeValue2 = ResponseClassType.SUCCESS;

      // Save ResponseClass content of ResponseMessageType
      responseMessageTypeValue2.setResponseClass(responseClassTypeValue2);

      // Save ResponseMessage content of SuggestionsResponseType
      suggestionsResponseTypeValue.setResponseMessage(responseMessageTypeValue2);

      ArrayOfSuggestionDayResult arrayOfSuggestionDayResultValue = new ArrayOfSuggestionDayResult();

      List<SuggestionDayResult> arrayOfSuggestionDayResultSuggestionDayResultValue =
          new ArrayList<SuggestionDayResult>();

      // Save SuggestionDayResult content of ArrayOfSuggestionDayType
      arrayOfSuggestionDayResultValue.getSuggestionDayResult()
          .addAll(arrayOfSuggestionDayResultSuggestionDayResultValue);

      // Save SuggestionDayResultArray content of SuggestionsResponseType
      suggestionsResponseTypeValue.setSuggestionDayResultArray(arrayOfSuggestionDayResultValue);

      // Save SuggestionsResponse content of GetUserAvailabilityResponseType
      getUserAvailabilityResponseTypeValue.setSuggestionsResponse(suggestionsResponseTypeValue);

      ServerVersionInfo serverVersionInfoTypeValue = new ServerVersionInfo();

      serverVersionInfoTypeValue.setMajorVersion(-962926154);

      serverVersionInfoTypeValue.setMinorVersion(-1732846017);

      serverVersionInfoTypeValue.setMajorBuildNumber(-1609566056);

      serverVersionInfoTypeValue.setMinorBuildNumber(-928491107);

      serverVersionInfoTypeValue.setVersion("Version-1688567841");

    } catch (Exception ex) {
      // Any exception while building is printed and rethrown as an unchecked RuntimeException.
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }
  }

  /**
   * Creates a response message to indicate failure for SyncFolderHierarchy request
   */
  public static SyncFolderHierarchyResponseMessageType buildSyncFolderHierarchyFailureResponse(
      ResponseCodeType code, String message) {
    // Same content as buildSyncFolderHierarchyFailureResp above.
    ObjectFactory objFactory = new ObjectFactory();
    SyncFolderHierarchyResponseMessageType syncFolderResponseMessage = objFactory.createSyncFolderHierarchyResponseMessageType();

    syncFolderResponseMessage.setResponseCode(code);
    syncFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
    syncFolderResponseMessage.setMessageText(message);

    return syncFolderResponseMessage;
  }

  /**
   * Creates a response message to indicate failure for SyncFolderItems request
   */
  public static SyncFolderItemsResponseMessageType buildSyncFolderItemsFailureResponse(
      ResponseCodeType code, String message) {
    // SyncFolderItems failure: class ERROR, the given code and text, and no changes.
    ObjectFactory objFactory = new ObjectFactory();
    SyncFolderItemsResponseMessageType syncFolderItemsResponseMessage = objFactory
        .createSyncFolderItemsResponseMessageType();

    syncFolderItemsResponseMessage.setResponseCode(code);
    syncFolderItemsResponseMessage.setResponseClass(ResponseClassType.ERROR);
    syncFolderItemsResponseMessage.setMessageText(message);
    return syncFolderItemsResponseMessage;
  }

  /**
   * FindItem failure: class ERROR, the given code and text, and no root folder.
   */
  public static FindItemResponseMessageType buildFindItemFailureResponse(ResponseCodeType code,
      String message) {
    ObjectFactory objFactory = new ObjectFactory();
    FindItemResponseMessageType findItemResponseMessage = objFactory.createFindItemResponseMessageType();
    findItemResponseMessage.setResponseCode(code);
    findItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
    findItemResponseMessage.setMessageText(message);
    return findItemResponseMessage;
  }

    /*
     * Builds FindFolderResponse message Failure response.
     */
    public static FindFolderResponseMessageType buildFindFolderFailureResponse(ResponseCodeType code, String message) {
        com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory objFactory =
            new com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory();
        // No RootFolder is attached, so the message carries only the error.
        FindFolderResponseMessageType findFolderResponseMessage = objFactory.createFindFolderResponseMessageType();
        findFolderResponseMessage.setResponseCode(code);
        findFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
        findFolderResponseMessage.setMessageText(message);
        return findFolderResponseMessage;
    }

    /*
     * Builds FindFolderResponse message Success response.
     */
    public static FindFolderResponseMessageType buildFindFolderSuccessResponse(Pair<List<Folder>, Integer> findFoldrResult,
            FolderResponseShapeType responseProps, int offset, String reqFolderId, Mailbox mailbox,
            String authAccountId) {
        // Each found folder becomes one folder element with id, change key and shape-dependent
        // properties, then the requested additional properties. The pair holds the page of folders
        // first and the total count second.
        com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory objFactory =
            new com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory();
        FindFolderResponseMessageType findFolderResponseMsg = objFactory.createFindFolderResponseMessageType();
        List<Folder> folderList = findFoldrResult.getFirst();
        int totalFolders = findFoldrResult.getSecond();
        findFolderResponseMsg.setResponseClass(ResponseClassType.SUCCESS);
        findFolderResponseMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory =
            new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        FindFolderParentType parentFolder = typeFactory.createFindFolderParentType();
        parentFolder.setTotalItemsInView(totalFolders);
        // The last item counts as included only when the page holds every folder: 10 folders
        // returned out of 25 gives false, 25 out of 25 gives true.
        if (folderList.size() < totalFolders)
            parentFolder.setIncludesLastItemInRange(false);
        else
            parentFolder.setIncludesLastItemInRange(true);
        // The caller's offset is echoed as IndexedPagingOffset as given.
        parentFolder.setIndexedPagingOffset(offset);
        ArrayOfFoldersType folders = typeFactory.createArrayOfFoldersType();
        for (Folder zFolder : folderList) {
            String folderId = String.valueOf(zFolder.getId());
            String ownerId = null;
            // If the request targeted another user's folder, every result gets that owner's
            // prefix. Otherwise mount points in the own mailbox are reported as "owner_remoteId",
            // and their owner is used for parent ids and rights.
            if (FolderUtil.isSharedItem(reqFolderId)) {
                Pair<String, String> folderIds = FolderUtil.parseItemId(reqFolderId);
                ownerId = folderIds.getFirst();
                if (ownerId != null) {
                    folderId = ownerId + "_" + zFolder.getId();
                }
            } else {
                if (zFolder instanceof Mountpoint) {
                    Mountpoint mtpt = (Mountpoint) zFolder;
                    folderId = mtpt.getOwnerId() + "_" + mtpt.getRemoteId();
                    ownerId = mtpt.getOwnerId();
                }
            }
            // The change key here is the folder's modified sequence as text, not
            // FolderUtil.createChangeKey as in GetFolder.
            String modSeq = String.valueOf(zFolder.getModifiedSequence());
            // Unlike GetFolder, task views get a TasksFolderType; search folders and mail folders
            // stay FolderType.
            BaseFolderType folderType = new FolderType();
            if (zFolder.getDefaultView() == MailItem.Type.APPOINTMENT) {
                folderType = new CalendarFolderType();
            } else if (zFolder.getDefaultView() == MailItem.Type.CONTACT) {
                folderType = new ContactsFolderType();
            } else if (zFolder.getDefaultView() == MailItem.Type.TASK) {
                folderType = new TasksFolderType();
            }
            FolderIdType folderIdType = new FolderIdType();
            folderIdType.setId(folderId);
            folderIdType.setChangeKey(modSeq);
            // The child count is the size of the folder's subfolder hierarchy less the folder
            // itself, as in GetFolder.
            int childFolderCount = zFolder.getSubfolderHierarchy().size() - 1;
            if (responseProps.getBaseShape() != null) {
                if (responseProps.getBaseShape().equals(DefaultShapeNamesType.ALL_PROPERTIES)) {
                    FolderIdType parentFldrIdType = new FolderIdType();
                    // With an owner, the parent id carries the prefix too; owner "abc" and parent
                    // 1 give "abc_1".
                    if (ownerId == null) {
                        parentFldrIdType.setId(String.valueOf(zFolder.getParentId()));
                    } else {
                        parentFldrIdType.setId(ownerId + "_" + String.valueOf(zFolder.getParentId()));
                    }
                    folderType.setParentFolderId(parentFldrIdType);
                    folderType.setDisplayName(zFolder.getName());
                    if (zFolder.getDefaultView() == MailItem.Type.CONTACT) {
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                        folderType.setFolderClass("IPF.Contact");
                    } else if (zFolder.getDefaultView() == MailItem.Type.APPOINTMENT) {
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                        folderType.setFolderClass("IPF.Appointment");
                    } else if (zFolder.getDefaultView() == MailItem.Type.SEARCHFOLDER) {
                        ((FolderType) folderType).setUnreadCount(zFolder.getUnreadCount());
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                        folderType.setFolderClass("IPF.Contact");
                    } else if (zFolder.getDefaultView() == MailItem.Type.TASK) {
                        ((TasksFolderType) folderType).setUnreadCount(zFolder.getUnreadCount());
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                        folderType.setFolderClass("IPF.Task");
                    } else {
                        ((FolderType) folderType).setUnreadCount(zFolder.getUnreadCount());
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                        folderType.setFolderClass("IPF.Note");
                    }
                } else if (responseProps.getBaseShape().equals(DefaultShapeNamesType.DEFAULT)) {
                    folderType.setDisplayName(zFolder.getName());
                    if (zFolder.getDefaultView() == MailItem.Type.CONTACT) {
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                    } else if (zFolder.getDefaultView() == MailItem.Type.APPOINTMENT) {
                        folderType.setChildFolderCount(childFolderCount);
                    } else if (zFolder.getDefaultView() == MailItem.Type.SEARCHFOLDER) {
                        ((FolderType) folderType).setUnreadCount(zFolder.getUnreadCount());
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                    } else {
                        ((FolderType) folderType).setUnreadCount(zFolder.getUnreadCount());
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                    }
                }
            }
            // Additional properties are applied after the shape, so they override shape values.
            // They sit outside the base-shape check and are read even when no base shape is given.
            if (responseProps.getAdditionalProperties() != null) {
                NonEmptyArrayOfPathsToElementType additionalProps = responseProps.getAdditionalProperties();
                for (JAXBElement<? extends BasePathToElementType> field : additionalProps.getPath()) {
                    BasePathToElementType addProp = field.getValue();
                    if (addProp instanceof PathToUnindexedFieldType) {
                        PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType) addProp;
                        String tag = fieldProp.getFieldURI().value();
                        if (tag.equalsIgnoreCase("folder:ParentFolderId")) {
                            FolderIdType parentFldrIdType = new FolderIdType();
                            parentFldrIdType.setId(String.valueOf(zFolder.getParentId()));
                            if (ownerId == null) {
                                parentFldrIdType.setId(String.valueOf(zFolder.getParentId()));
                            } else {
                                parentFldrIdType.setId(ownerId + "_" + String.valueOf(zFolder.getParentId()));
                            }
                            folderType.setParentFolderId(parentFldrIdType);
                        } else if (tag.equalsIgnoreCase("folder:DisplayName")) {
                            folderType.setDisplayName(zFolder.getName());
                        } else if (tag.equalsIgnoreCase("folder:FolderClass")) {
                            folderType.setFolderClass(FolderUtil.getFolderClass(zFolder));
                        } else if (tag.equalsIgnoreCase("folder:ManagedFolderInformation")) {
                            LorlanixLog.ews.warn("ManagedFolderInformation property is not supported.");
                        } else if (tag.equalsIgnoreCase("folder:ChildFolderCount")) {
                            folderType.setChildFolderCount(childFolderCount);
                        } else if (tag.equalsIgnoreCase("folder:PermissionSet")) {
                            ACL acl = zFolder.getEffectiveACL();
                            PermissionSetType ps = typeFactory.createPermissionSetType();
                            ArrayOfPermissionsType apt = new ArrayOfPermissionsType();
                            ps.setPermissions(apt);
                            // setFolderPermission fills the plain permission list only when there
                            // is an ACL. Calendar folders then get a separate calendar list, which
                            // setCalendarFolderPermission starts with the anonymous and default
                            // entries even for a null ACL.
                            List<PermissionType> pTypeList = apt.getPermission();
                            // A folder with no effective ACL still gets a PermissionSet, but its
                            // permission list holds no grants.
                            if (acl != null) {
                                setFolderPermission(zFolder, acl, pTypeList);
                            }
                            if (folderType instanceof CalendarFolderType) {
                                CalendarPermissionSetType cps = typeFactory.createCalendarPermissionSetType();
                                ArrayOfCalendarPermissionsType capt = new ArrayOfCalendarPermissionsType();
                                cps.setCalendarPermissions(capt);
                                setCalendarFolderPermission(zFolder, acl, capt.getCalendarPermission());
                                ((CalendarFolderType) folderType).setPermissionSet(cps);
                            } else if (folderType instanceof ContactsFolderType) {
                                ((ContactsFolderType) folderType).setPermissionSet(ps);
                            } else {
                                ((FolderType) folderType).setPermissionSet(ps);
                            }
                        } else if (tag.equals("folder:EffectiveRights")) {
                            EffectiveRightsType effRightsType = null;
                            // Own folders compute rights for the mailbox's account as seen by
                            // authAccountId; shared ones for their owner.
                            if (ownerId == null) {
                                effRightsType =
                                    FolderUtil.setEffectiveRightsForFolder(mailbox.getAccountId(), authAccountId, zFolder);
                            } else {
                                effRightsType = FolderUtil.setEffectiveRightsForFolder(ownerId, authAccountId, zFolder);
                            }
                            folderType.setEffectiveRights(effRightsType);
                        }
                    } else if (addProp instanceof PathToIndexedFieldType) {
                        PathToIndexedFieldType fieldProp = (PathToIndexedFieldType) addProp;
                        String tag = fieldProp.getFieldURI().value();
                        LorlanixLog.ews.warn("Indexed property : " + tag + " is not supported.");
                    } else if (addProp instanceof PathToExtendedFieldType) {
                        PathToExtendedFieldType fieldPath = (PathToExtendedFieldType) field.getValue();
                        // The extended tag comes from ItemUtil.getPropertyName and is matched
                        // ignoring case; a null tag skips the entry.
                        String tag = ItemUtil.getPropertyName(fieldPath);
                        if (tag == null)
                            continue;
                        ExtendedPropertyType ext = null;
                        // 0X670A reports the mailbox's last change date in the pattern
                        // yyyy-MM-dd'T'HH:mm:ssZ, using the server's default zone, so the offset
                        // is written as four digits with a sign and no colon.
                        if (tag.equalsIgnoreCase("0X670A")) {
                            ext = new ExtendedPropertyType();
                            ext.setExtendedFieldURI(fieldPath);
                            Date folderDate = new Date(mailbox.getLastChangeDate());
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                            ext.setValue(sdf.format(folderDate));
                        } else if (tag.equalsIgnoreCase("0X670B")) {
                            ext = new ExtendedPropertyType();
                            ext.setExtendedFieldURI(fieldPath);
                            // 0X670B reports the folder's deleted count as decimal text.
                            ext.setValue(String.valueOf(zFolder.getDeletedCount()));
                        } else if (tag.equalsIgnoreCase("0x3004")) {
                            ext = new ExtendedPropertyType();
                            ext.setExtendedFieldURI(fieldPath);
                            ext.setValue(String.valueOf(""));
                        } else if (tag.equalsIgnoreCase("A7B529B5-4B75-47A7-A24F-20743D6C55CD") &&
                                fieldPath.getPropertyName().equals("FolderColor")) {
                            // The two named properties of this property set get fixed values for
                            // every folder rather than stored ones.
                            ext = new ExtendedPropertyType();
                            ext.setExtendedFieldURI(fieldPath);
                            ext.setValue(String.valueOf("#711A76FF"));
                        } else if (tag.equalsIgnoreCase("A7B529B5-4B75-47A7-A24F-20743D6C55CD") &&
                                fieldPath.getPropertyName().equals("FolderOrder")) {
                            ext = new ExtendedPropertyType();
                            ext.setExtendedFieldURI(fieldPath);
                            ext.setValue(String.valueOf(2));
                        } else {
                            LorlanixLog.ews.debug("Unsupported property : " + fieldPath.getPropertyName());
                        }
                        if (ext != null)
                            folderType.getExtendedProperty().add(ext);
                    } else {
                        LorlanixLog.ews.debug("Unsupported additional property.");
                    }
                }
            }
            // The id is attached last, after all properties, and the folder is then appended in
            // result order.
            folderType.setFolderId(folderIdType);
            folders.getFolderOrCalendarFolderOrContactsFolder().add(folderType);
        }
        parentFolder.setFolders(folders);
        findFolderResponseMsg.setRootFolder(parentFolder);
        return findFolderResponseMsg;
    }

    /*
     * Builds FindItemResponseMessage Success response.
     */
    public static FindItemResponseMessageType buildFindItemSuccessResponse(Pair<List<MailItem>, Integer> findItemList,
            Account account, Mailbox mailbox, ItemResponseShapeType itemRespShape, int offset,
            String ownerId, String tzId, boolean nativeMacClient, short effectiveRights,
            boolean includeMimeContent) throws Exception {

        // FindItem success for a page of mail items. Each item is converted by
        // populateArrayOfRealItemsType with a null id, so calendar items use their own numeric id.
        // Items of unhandled types are left out of the page, while TotalItemsInView keeps the
        // caller's total.
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory =
                new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory objFactory =
                new com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory();
        FindItemResponseMessageType findItemResponseMessageType = objFactory.createFindItemResponseMessageType();
        ArrayOfRealItemsType itemTypes = typeFactory.createArrayOfRealItemsType();
        // A missing base shape is treated as IdOnly; the shape travels on as its enum ordinal.
        int respDataType = DefaultShapeNamesType.ID_ONLY.ordinal();
        if (itemRespShape.getBaseShape() != null) {
            respDataType = itemRespShape.getBaseShape().ordinal();
        }
        FindItemParentType findItemParentType = typeFactory.createFindItemParentType();
        List<MailItem> mailItems = findItemList.getFirst();
        Integer totalItems = findItemList.getSecond();
        findItemParentType.setIndexedPagingOffset(offset);
        findItemParentType.setTotalItemsInView(totalItems);
        // Fewer items than the total means more pages remain: 50 of 120 gives
        // IncludesLastItemInRange false.
        if (mailItems.size() < totalItems)
            findItemParentType.setIncludesLastItemInRange(false);
        else
            findItemParentType.setIncludesLastItemInRange(true);
        for (MailItem item : mailItems) {
            populateArrayOfRealItemsType(item, null, itemTypes, account, mailbox, itemRespShape,
                    ownerId, tzId, nativeMacClient, effectiveRights, includeMimeContent, respDataType);
        }
        findItemParentType.setItems(itemTypes);
        findItemResponseMessageType.setRootFolder(findItemParentType);
        findItemResponseMessageType.setResponseCode(ResponseCodeType.NO_ERROR);
        findItemResponseMessageType.setResponseClass(ResponseClassType.SUCCESS);
        return findItemResponseMessageType;
    }

    /*
     * Builds ArrayOfRealItems for FindItemResopnseMessage or GetItemResponseMessage Success response.
     */
    private static void populateArrayOfRealItemsType(MailItem item, String id,
            ArrayOfRealItemsType itemTypes, Account account, Mailbox mailbox,
            ItemResponseShapeType itemRespShape, String ownerId, String tzId,
            boolean nativeMacClient, short effectiveRights, boolean includeMimeContent, int respDataType)
            throws Exception {
        // Dispatches on item type to the per-type builder and appends its result. Types other than
        // message, contact, appointment and task add nothing.
        if (item.getType() == MailItem.Type.MESSAGE) {
            Message zMsg = (Message) item;
            MessageType msgType = buildGetItemSuccessResponseForMsg(zMsg, respDataType, includeMimeContent, account,
                    mailbox, itemRespShape, ownerId, effectiveRights);
            itemTypes.getItemOrMessageOrCalendarItem().add(msgType);
        } else if (item.getType() == MailItem.Type.CONTACT) {
            ContactItemType contactType = buildGetItemResponseForContactData(item, respDataType, includeMimeContent,
                    mailbox, itemRespShape, ownerId, effectiveRights);
            itemTypes.getItemOrMessageOrCalendarItem().add(contactType);
        } else if (item.getType() == MailItem.Type.APPOINTMENT) {
            // GetItem passes the requested id, which may carry an instance suffix; FindItem passes
            // null, and the item's numeric id is used instead.
            if (id == null) {
                id = String.valueOf(item.getId());
            }
            CalendarItemType calType = buildGetItemResponseForCalendarData(item, respDataType, includeMimeContent,
                    mailbox, itemRespShape, String.valueOf(id), ownerId, effectiveRights, account.getName(),
                    tzId, nativeMacClient);
            itemTypes.getItemOrMessageOrCalendarItem().add(calType);
        } else if (item.getType() == MailItem.Type.TASK) {
            TaskType taskType = buildGetItemResponseForTaskData(item, respDataType, itemRespShape, ownerId, tzId);
            itemTypes.getItemOrMessageOrCalendarItem().add(taskType);
        }
    }

    /*
     * Builds FindItemResponse Success response for Calendar item instances.
     */
    public static FindItemResponseMessageType buildFindItemSuccessResponseForCalendarInstanceData(List<EwsCalendarInstance> calendarInstanceMap,
            Account account, Mailbox mailbox, ItemResponseShapeType itemRespShape, int offset,
            String ownerId, String tzId, boolean nativeMacClient, short effectiveRights,
            boolean includeMimeContent, long startTime, long endTime, int maxEntriesReturned) throws Exception {

        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory =
                new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory objFactory =
                new com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory();
        FindItemResponseMessageType findItemResponseMessageType = objFactory.createFindItemResponseMessageType();
        ArrayOfRealItemsType itemTypes = typeFactory.createArrayOfRealItemsType();
        int respDataType = DefaultShapeNamesType.ID_ONLY.ordinal();
        if (itemRespShape.getBaseShape() != null) {
            respDataType = itemRespShape.getBaseShape().ordinal();
        }
        FindItemParentType findItemParentType = typeFactory.createFindItemParentType();
        // entryCount counts instances put in the response and totalCount every instance seen. With
        // 600 instances and no maximum, 512 are returned, TotalItemsInView is 600 and
        // IncludesLastItemInRange is false. With 30 instances and a maximum of 50, all 30 are
        // returned and the flag is true.
        int entryCount = 0;
        int totalCount = 0;
        for (EwsCalendarInstance sortInstance : calendarInstanceMap) {
            // Each instance is rendered with the invite that zCal.getInviteForRecurIdZ returns for
            // its recurrence id, and each carries the series' numeric id.
            CalendarItem zCal = sortInstance.getCalendarItem();
            InstanceData instance = sortInstance.getInstance();
            /*
             * Return at most MaxEntriesReturned instances (0 means no limit).
             */
            if (maxEntriesReturned == 0 || entryCount < maxEntriesReturned) {
                /*
                 * Limit the find request to response instances of Maximum 512 items.
                 */
                if (totalCount < 512) {
                    CalendarItemType calType = buildFindItemResponseForCalendarInstanceData(zCal, respDataType,
                            includeMimeContent, mailbox, itemRespShape, String.valueOf(zCal.getId()), ownerId,
                            effectiveRights, account.getName(), tzId, nativeMacClient,
                            instance, zCal.getInviteForRecurIdZ(instance.getRecurIdZ()));
                    itemTypes.getItemOrMessageOrCalendarItem().add(calType);
                    entryCount++;
                }
            }
            // totalCount grows for every instance, including those skipped by either limit, so
            // TotalItemsInView is the full number of instances given.
            totalCount = totalCount + 1;
        }
        if (totalCount == entryCount) {
            findItemParentType.setIncludesLastItemInRange(true);
        } else {
            findItemParentType.setIncludesLastItemInRange(false);
        }
        findItemParentType.setTotalItemsInView(totalCount);
        findItemParentType.setItems(itemTypes);
        findItemResponseMessageType.setRootFolder(findItemParentType);
        findItemResponseMessageType.setResponseCode(ResponseCodeType.NO_ERROR);
        findItemResponseMessageType.setResponseClass(ResponseClassType.SUCCESS);
        return findItemResponseMessageType;
    }

    private static CalendarItemType buildFindItemResponseForCalendarInstanceData(MailItem zItem, int respDataType,
            boolean includeMimeContent, Mailbox mailbox, ItemResponseShapeType respProps, String id, String ownerId,
            short effectiveRights, String userEmail, String tzId, boolean nativeMacClient, InstanceData instance, Invite invite)
            throws DatatypeConfigurationException, ServiceException {
        // zItem must be a CalendarItem. An instance of the FullInstanceData kind marks the item as
        // an exception for the property handlers.
        CalendarItem zCal = (CalendarItem) zItem;
        CalendarItemType calendarType = new CalendarItemType();
        ItemIdType itemIdType = ItemUtil.createItemIdType(id, zItem.getModifiedSequence(), ownerId);
        calendarType.setItemId(itemIdType);
        boolean isException = false;
        if (instance != null && instance instanceof FullInstanceData) {
            isException = true;
        }
        calendarType.setItemId(itemIdType);
        // Default sets only the common properties. AllProperties first adds reminder, attendees
        // and replies, then the common ones. IdOnly adds neither, leaving only what the additional
        // properties request. Instance index -1 is passed on below.
        if (respDataType == DefaultShapeNamesType.DEFAULT.ordinal()) {
            setCommonCalendarItemTypeProperties(calendarType, invite, instance, zCal);
        } else if (respDataType == DefaultShapeNamesType.ALL_PROPERTIES.ordinal()) {
            calendarType.setReminderIsSet(invite.hasAlarm());
            calendarType.setRequiredAttendees(EwsResponseUtil.addAttendeeData(invite.getAttendees(), true));
            calendarType.setOptionalAttendees(EwsResponseUtil.addAttendeeData(invite.getAttendees(), false));
            if (zCal.getAllReplies().size() > 0) {
                calendarType.setResponseObjects(EwsResponseUtil.createResonseObjs(zCal.getAllReplies()));
            }
            setCommonCalendarItemTypeProperties(calendarType, invite, instance, zCal);
        }

        setCalendarItemTypePropertiesForItemShape(calendarType, invite, zCal, respDataType, includeMimeContent,
                mailbox, respProps, tzId, nativeMacClient, -1, ownerId, isException, effectiveRights, userEmail);
        return calendarType;
    }

    /**
     * Applies the shape's extras to a calendar item: attachments for native Mac clients, optional
     * Base64 MIME content, then each additional property through CalendarUtil with the body type
     * ordinal.
     */
    private static void setCalendarItemTypePropertiesForItemShape(CalendarItemType calendarType, Invite invite, CalendarItem zCal,
            int respDataType, boolean includeMimeContent, Mailbox mailbox, ItemResponseShapeType respProps, String tzId,
            boolean nativeMacClient, int instanceIndex, String ownerId, boolean isException, short effectiveRights, String userEmail)
            throws DatatypeConfigurationException, ServiceException {
        // Attachment data is fetched only for native Mac clients, and only when the item has
        // attachments.
        if (zCal.hasAttachment() && nativeMacClient) {
            CalendarUtil.populateWithAttachmentData(calendarType, zCal, invite, ownerId, instanceIndex);
        }
        if (includeMimeContent) {
            String mimeContent = CalendarUtil.getMimeContentForCalendar(zCal, mailbox);
            if (mimeContent != null) {
                // The MIME text is Base64-encoded from getBytes(), that is, in the platform
                // default charset.
                mimeContent = Base64.encodeBase64String(mimeContent.getBytes());
                MimeContentType mct = new MimeContentType();
                mct.setValue(mimeContent);
                calendarType.setMimeContent(mct);
            }
        }
        // Without a requested body type the ordinal of BEST is passed on.
        int bodyRespType = BodyTypeResponseType.BEST.ordinal();
        if (respProps.getBodyType() != null) {
            bodyRespType = respProps.getBodyType().ordinal();
        }
        List<ExtendedPropertyType> extProps = calendarType.getExtendedProperty();
        if (respProps.getAdditionalProperties() != null) {
            List<JAXBElement<? extends BasePathToElementType>> fieldList = respProps.getAdditionalProperties().getPath();
            for (JAXBElement<? extends BasePathToElementType> field : fieldList) {
                BasePathToElementType addProp = field.getValue();
                if (addProp instanceof PathToUnindexedFieldType) {
                    PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    // Indexed paths reach CalendarUtil as "uri:index", the same composition used
                    // for tasks, messages and contacts.
                    CalendarUtil.populateWithCalendarData(calendarType, zCal, uri, invite, isException, effectiveRights, ownerId, userEmail,
                            bodyRespType, tzId, nativeMacClient, instanceIndex);
                } else if (addProp instanceof PathToIndexedFieldType) {
                    PathToIndexedFieldType fieldProp = (PathToIndexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    String index = fieldProp.getFieldIndex();
                    String tag = uri + ":" + index;
                    CalendarUtil.populateWithCalendarData(calendarType, zCal, tag, invite, isException, effectiveRights, ownerId, userEmail,
                            bodyRespType, tzId, nativeMacClient, instanceIndex);
                } else if (addProp instanceof PathToExtendedFieldType) {
                    PathToExtendedFieldType fieldProp = (PathToExtendedFieldType) addProp;
                    String tag = ItemUtil.extractEwsExtProperty(fieldProp);
                    ExtendedPropertyType extProp = CalendarUtil.populateExtPropertiesOfCalendarData(calendarType, zCal, tag,
                            fieldProp, invite, tzId);
                    if (extProp != null) {
                        extProps.add(extProp);
                    }
                } else {
                    LorlanixLog.ews.info("Unknown field type for additional properties.");
                }
            }
        }
    }

    /**
     * Fills subject, start, end, attachment flag, free/busy status and location from the invite.
     * The type is OCCURRENCE for a recurring invite with an instance that is not FullInstanceData,
     * and EXCEPTION for a FullInstanceData instance. A recurring invite without an instance is
     * RECURRING_MASTER, and everything else, including a non-recurring invite with an instance, is
     * SINGLE.
     */
    private static void setCommonCalendarItemTypeProperties(CalendarItemType calendarType, Invite invite,
            InstanceData instance, CalendarItem zCal) throws DatatypeConfigurationException, ServiceException {
        calendarType.setSubject(invite.getName());
        calendarType.setStart(EwsResponseUtil.parseTime(invite.getStartTime(), invite.isAllDayEvent()));
        calendarType.setEnd(EwsResponseUtil.parseTime(invite.getEndTime(), invite.isAllDayEvent()));
        calendarType.setHasAttachments(zCal.hasAttachment());
        calendarType.setLegacyFreeBusyStatus(CalendarUtil.mapToEws(invite.getFreeBusyActual()));
        calendarType.setLocation(invite.getLocation());
        if (instance != null && invite.isRecurrence() && !(instance instanceof FullInstanceData)) {
            calendarType.setCalendarItemType(CalendarItemTypeType.OCCURRENCE);
        } else if (instance != null && instance instanceof FullInstanceData) {
            calendarType.setCalendarItemType(CalendarItemTypeType.EXCEPTION);
        } else if (instance == null && invite.isRecurrence()) {
            calendarType.setCalendarItemType(CalendarItemTypeType.RECURRING_MASTER);
        } else {
            calendarType.setCalendarItemType(CalendarItemTypeType.SINGLE);
        }
        // For instances, start and end move to the instance. The duration is the invite's end
        // minus start, so for an invite lasting 5,400,000 ms (90 minutes), an instance starting at
        // time T ends at T plus 5,400,000.
        if (instance != null) {
            calendarType.setStart(EwsResponseUtil.parseTime(ParsedDateTime.fromUTCTime(instance.getDtStart()), invite.isAllDayEvent()));
            long duration = invite.getEndTime().getUtcTime() - invite.getStartTime().getUtcTime();
            calendarType.setEnd(EwsResponseUtil.parseTime(ParsedDateTime.fromUTCTime(instance.getDtStart() + duration),
                    invite.isAllDayEvent()));
        }
    }

    /**
     * GetAttachment failure: class ERROR, the given code and text, and no attachments.
     */
    public static AttachmentInfoResponseMessageType buildGetAttachmentFailureResponse( ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        AttachmentInfoResponseMessageType getAttachResponseMessage =  objFactory.createAttachmentInfoResponseMessageType();
        getAttachResponseMessage.setResponseCode(code);
        getAttachResponseMessage.setResponseClass(ResponseClassType.ERROR);
        getAttachResponseMessage.setMessageText(message);
        return getAttachResponseMessage;
    }

    /**
     * Builds one GetAttachment entry. message/rfc822 becomes an item attachment and anything else
     * a file attachment. Any exception, including a null content type, is logged and rethrown as
     * LorlanixOperationException carrying the original message.
     */
    public static AttachmentType buildGetAttachmentTypeSuccessResponse(MailAttachment mailAttachment,
            boolean nativeMacClient) throws LorlanixOperationException {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        try{
        if (mailAttachment.getContentType().equalsIgnoreCase("message/rfc822")) {
            ItemAttachmentType attachmentType = typeFactory.createItemAttachmentType();
            AttachmentIdType aId = new AttachmentIdType();
            aId.setId(mailAttachment.getAttachmentId());
            attachmentType.setAttachmentId(aId);
            attachmentType.setName(mailAttachment.getAttachmentName());
            // A parsed MIME message is preferred; when the attachment holds none, buildMessage2
            // wraps the raw content unparsed.
            if (mailAttachment.getMm() != null) {
                attachmentType.setMessage(buildMessage(mailAttachment.getMm()));
                return attachmentType;
            } 
                attachmentType.setMessage(buildMessage2(mailAttachment.getContent()));
                return attachmentType;
        } else {
            FileAttachmentType attachmentType = typeFactory.createFileAttachmentType();
            AttachmentIdType aId = new AttachmentIdType();
            aId.setId(mailAttachment.getAttachmentId());
            attachmentType.setAttachmentId(aId);
            attachmentType.setName(mailAttachment.getAttachmentName());
            // Native Mac clients get no size, inline or contact-photo flags; content type, bytes
            // and content id are sent to every client.
            if (!nativeMacClient) { 
                attachmentType.setSize(mailAttachment.getSize());
                attachmentType.setIsInline(mailAttachment.isInline());
                attachmentType.setIsContactPhoto(Boolean.FALSE);
            }
            attachmentType.setContentType(mailAttachment.getContentType());
            attachmentType.setContent(mailAttachment.getContent());
            attachmentType.setContentId(mailAttachment.getContentId());
            return attachmentType;
        }
        } catch (Exception e) {
            LorlanixLog.ews.errorQuietly("Error in buildGetAttachmentTypeSuccessResponse", e);
            throw new LorlanixOperationException("Error parsing the mime content, " + e.getMessage());
        }
    }

    /**
     * Builds a nested message from raw bytes without parsing them. The bytes are Base64-encoded
     * and stored as MimeContent. All three timestamps take the time of
     * building.
     */
    private static MessageType buildMessage2(byte[] content)
            throws DatatypeConfigurationException {
        MessageType msgType = new MessageType();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        // Only class, MIME content, sensitivity, an empty text body, timestamps, importance and
        // read state are set. Subject, sender and recipients stay unset because the bytes are not
        // parsed.
        msgType.setItemClass("IPM.Note");
        Base64 encoder = new Base64();
        String mimeContent = new String(encoder.encode(content));
        MimeContentType mct;
            mct = new MimeContentType();
        mct.setValue(mimeContent);
        msgType.setMimeContent(mct);
        msgType.setSensitivity(SensitivityChoicesType.NORMAL);
        String body = "";
        BodyType bodyType = new BodyType();
        if (body.contains("html") || body.contains("HTML")) {
            bodyType.setBodyType(BodyTypeType.HTML);
        } else {
            bodyType.setBodyType(BodyTypeType.TEXT);
        }
        bodyType.setValue(body);
        msgType.setBody(bodyType);
        GregorianCalendar c = new GregorianCalendar();
        XMLGregorianCalendar startDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        msgType.setDateTimeCreated(startDate);
        msgType.setDateTimeReceived(startDate);
        msgType.setDateTimeSent(startDate);
        msgType.setImportance(ImportanceChoicesType.NORMAL);
        ArrayOfRecipientsType recipients = null;
        msgType.setIsRead(false);
        return msgType;
    }

    /**
     * Builds a nested MessageType from a parsed MIME message. The whole message is serialised with
     * writeTo and sent Base64-encoded as MimeContent, together with subject, body, recipients and
     * sender taken from the headers.
     */
    private static MessageType buildMessage(MimeMessage mm) throws MessagingException, DatatypeConfigurationException, LorlanixOperationException, ServiceException, IOException {
        MessageType msgType = new MessageType();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mm.writeTo(baos);
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        msgType.setItemClass("IPM.Note");
        msgType.setSubject(mm.getSubject());
        String mimeContent = ItemUtil.getMimeContent(mm);
        Base64 encoder = new Base64();
        mimeContent = new String(encoder.encode(baos.toByteArray()));
        MimeContentType mct = new MimeContentType();
        // The charset parameter of the top-level Content-Type is reported; it is null when the
        // header names none.
        mct.setCharacterSet(new ContentType(mm.getContentType()).getParameter("charset"));
        mct.setValue(mimeContent);
        msgType.setMimeContent(mct);
        msgType.setSensitivity(SensitivityChoicesType.NORMAL);
        // EmailUtils.getTextBody returns text and content type. The type is lower-cased before the
        // text/html test, so "Text/HTML" also yields HTML.
        Pair<String, String> bodyData = EmailUtils.getTextBody(mm, true);
        if (bodyData != null) {
            BodyType bodyType = new BodyType();
            String contentType = bodyData.getSecond();
            contentType = contentType.toLowerCase();
            if (contentType.contains("text/html")) {
                bodyType.setBodyType(BodyTypeType.HTML);
            } else {
                bodyType.setBodyType(BodyTypeType.TEXT);
            }
            bodyType.setValue(bodyData.getFirst());
            msgType.setBody(bodyType);
        }
        GregorianCalendar c = new GregorianCalendar();
        // getSentDate is null when the message has no Date header. The resulting exception reaches
        // the caller as a LorlanixOperationException. Created, received and sent all share this one
        // value.
        c.setTimeInMillis(mm.getSentDate().getTime());
        XMLGregorianCalendar startDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        msgType.setDateTimeCreated(startDate);
        msgType.setDateTimeReceived(startDate);
        msgType.setDateTimeSent(startDate);
        msgType.setImportance(ImportanceChoicesType.NORMAL);
        ArrayOfRecipientsType recipients = null;
        InternetAddress[] toRecipients = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.TO);
        if (toRecipients != null) {
            recipients = EwsResponseUtil.setRecipientEmailAddress(typeFactory, toRecipients);
            msgType.setToRecipients(recipients);
        }
        // HasAttachments and IsRead are fixed at false for nested messages.
        msgType.setHasAttachments(false);
        InternetAddress[] ccRecipients = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.CC);
        if (ccRecipients != null) {
            recipients = EwsResponseUtil.setRecipientEmailAddress(typeFactory, ccRecipients);
            msgType.setCcRecipients(recipients);
        }
        InternetAddress[] bccRecipients = (InternetAddress[]) mm.getRecipients(javax.mail.Message.RecipientType.BCC);
        if (bccRecipients != null) {
            recipients = EwsResponseUtil.setRecipientEmailAddress(typeFactory, bccRecipients);
            msgType.setBccRecipients(recipients);
        }
        // From is filled from the Sender header through getSender, with SMTP routing and the
        // personal name, which may be null.
        InternetAddress email = (InternetAddress) mm.getSender();
        if (email != null) {
            SingleRecipientType srt = new SingleRecipientType();
            EmailAddressType eat = new EmailAddressType();
            eat.setRoutingType("SMTP");
            eat.setEmailAddress(email.getAddress());
            eat.setName(email.getPersonal());
            srt.setMailbox(eat);
            msgType.setFrom(srt);
        }
        msgType.setIsRead(false);
        return msgType;
    }

    /**
     * The array is attached before the attachments are added; the message holds the same object,
     * so they still appear.
     */
    public static AttachmentInfoResponseMessageType buildGetAttachmentSuccessResponse(List<AttachmentType> attachments) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        ObjectFactory objFactory = new ObjectFactory();
        AttachmentInfoResponseMessageType getAttachResponseMessage =  objFactory.createAttachmentInfoResponseMessageType();
        getAttachResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        getAttachResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        ArrayOfAttachmentsType attachmentTypes = typeFactory.createArrayOfAttachmentsType();
        getAttachResponseMessage.setAttachments(attachmentTypes);
        attachmentTypes.getItemAttachmentOrFileAttachment().addAll(attachments);
        return getAttachResponseMessage;
    }

    /**
     * Copy and update success both go through EwsResponseUtil.createFoldrOprSuccessResponse with
     * the caller's change key, whereas create and move send "0".
     */
    public static FolderInfoResponseMessageType buildCopyFolderSuccessResponse(String folderId, String ownerId, String changeKey) {
        return EwsResponseUtil.createFoldrOprSuccessResponse(folderId, ownerId, changeKey);
    }

    public static FolderInfoResponseMessageType buildUpdateFolderSuccessResponse(String folderId, String ownerId, String changeKey) {
        return EwsResponseUtil.createFoldrOprSuccessResponse(folderId, ownerId, changeKey);
    }

    /**
     * A null code leaves ResponseCode unset; the class is ERROR either way, and no message text is
     * set.
     */
    public static FolderInfoResponseMessageType buildUpdateFolderFailureResponse( ResponseCodeType responseCode, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        FolderInfoResponseMessageType updateFolderResponseMessage =  objFactory.createFolderInfoResponseMessageType();
        if (responseCode != null) {
            updateFolderResponseMessage.setResponseCode(responseCode);
        }
        updateFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
        return updateFolderResponseMessage;
    }

    /**
     * As with update failure, a null code leaves the response code unset and no message text is
     * set.
     */
    public static FolderInfoResponseMessageType buildEmptyFolderFailureResponse( ResponseCodeType errorCode, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        FolderInfoResponseMessageType emptyFldrResponseMessage =  objFactory.createFolderInfoResponseMessageType();
        if (errorCode != null) {
            emptyFldrResponseMessage.setResponseCode(errorCode);
        }
        emptyFldrResponseMessage.setResponseClass(ResponseClassType.ERROR);
        return emptyFldrResponseMessage;
    }

    /**
     * EmptyFolder success carries an empty folders array.
     */
    public static FolderInfoResponseMessageType buildEmptyFolderSuccessResponse(String folderId, int modSequence) {
        ObjectFactory objFactory = new ObjectFactory();
        FolderInfoResponseMessageType emptyFolderResponseMessage =  objFactory.createFolderInfoResponseMessageType();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        ArrayOfFoldersType folderTypes = typeFactory.createArrayOfFoldersType();
        emptyFolderResponseMessage.setFolders(folderTypes);
        emptyFolderResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        emptyFolderResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        return emptyFolderResponseMessage;
    }

    /**
     * The moved item is reported as a generic ItemType whose change key is the given int as
     * decimal text.
     */
    public static ItemInfoResponseMessageType buildMoveItemSuccessResponse(String id, int changeKey) {
        ObjectFactory objFactory = new ObjectFactory();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        ItemIdType itemId = new ItemIdType();
        itemId.setId(id);
        itemId.setChangeKey(String.valueOf(changeKey));
        ArrayOfRealItemsType items = tObjFactory.createArrayOfRealItemsType();
        ItemType item = new ItemType();
        item.setItemId(itemId);
        items.getItemOrMessageOrCalendarItem().add(item);
        ItemInfoResponseMessageType moveItemResponseMessage = objFactory.createItemInfoResponseMessageType();
        moveItemResponseMessage.setItems(items);
        moveItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        moveItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        return moveItemResponseMessage;
    }

    /**
     * Builds an error response for a CreateAttachment request with the given
     * response code and message text.
     */

    public static AttachmentInfoResponseMessageType buildCreateAttachmentFailureResponse(
            ResponseCodeType code, String message)
    {

        ObjectFactory objFactory = new ObjectFactory();
        AttachmentInfoResponseMessageType createAttachResponseMessage = objFactory
                .createAttachmentInfoResponseMessageType();
        createAttachResponseMessage.setResponseCode(code);
        createAttachResponseMessage.setResponseClass(ResponseClassType.ERROR);
        createAttachResponseMessage.setMessageText(message);
        return createAttachResponseMessage;
    }

    /**
     * CreateAttachment success: each attachment is reported by id only, tied to its root item and
     * the root's new change key. An exception for any attachment, a null content type included,
     * aborts the whole response with an operation exception that carries the original message.
     */
    public static AttachmentInfoResponseMessageType buildCreateAttachmentSuccessResponse(
            String itemId, int changeKey, List<MailAttachment> attachments) throws LorlanixOperationException
    {
        ObjectFactory objFactory = new ObjectFactory();
        AttachmentInfoResponseMessageType createAttachResponseMessage = objFactory
                .createAttachmentInfoResponseMessageType();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();

        createAttachResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        createAttachResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);

        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        List<AttachmentType> ewsAttachments = new ArrayList<AttachmentType>();
        for (MailAttachment mailAttachment : attachments)
        {
            try{
                // message/rfc822 becomes an item attachment and any other content type a file
                // attachment; both get the same id fields.
                if (mailAttachment.getContentType().equalsIgnoreCase("message/rfc822")){
                    ItemAttachmentType attachmentType = typeFactory.createItemAttachmentType();
                    AttachmentIdType aId = new AttachmentIdType();
                    aId.setId(mailAttachment.getAttachmentId());
                    aId.setRootItemId(itemId);
                    aId.setRootItemChangeKey(String.valueOf(changeKey));
                    attachmentType.setAttachmentId(aId);
                    ewsAttachments.add(attachmentType);
                }
                else
                {
                    FileAttachmentType attachmentType =  typeFactory.createFileAttachmentType();
                    AttachmentIdType aId  = new AttachmentIdType();
                    aId.setId(mailAttachment.getAttachmentId());
                    aId.setRootItemId(itemId);
                    aId.setRootItemChangeKey(String.valueOf(changeKey));
                    attachmentType.setAttachmentId(aId);
                    ewsAttachments.add(attachmentType);
                }
            } catch (Exception e) {
                LorlanixLog.ews.errorQuietly("Error in buildCreateAttachmentSuccessResponse", e);
                throw new LorlanixOperationException("Error parsing the mime content, " + e.getMessage());
            }
        }
        // tObjFactory and typeFactory are instances of the same factory class; either could build
        // this array.
        ArrayOfAttachmentsType attachmentTypes = tObjFactory.createArrayOfAttachmentsType();
        attachmentTypes.getItemAttachmentOrFileAttachment().addAll(ewsAttachments);
        createAttachResponseMessage.setAttachments(attachmentTypes);
        return createAttachResponseMessage;
    }


    /**
     * DeleteAttachment failure: class ERROR, the given code and text.
     */
    public static DeleteAttachmentResponseMessageType buildDeleteAttachmentFailureResponse(
            ResponseCodeType code, String message)
    {
        ObjectFactory objFactory = new ObjectFactory();
        DeleteAttachmentResponseMessageType deleteAttachResponseMessage = objFactory
                .createDeleteAttachmentResponseMessageType();
        deleteAttachResponseMessage.setResponseCode(code);
        deleteAttachResponseMessage.setResponseClass(ResponseClassType.ERROR);
        deleteAttachResponseMessage.setMessageText(message);
        return deleteAttachResponseMessage;
    }

    /**
     * The root item id and change key are the given numbers as decimal text.
     */
    public static DeleteAttachmentResponseMessageType buildDeleteAttachmentSuccessResponse(
            int itemId, int changeKey)
    {
        ObjectFactory objFactory = new ObjectFactory();
        DeleteAttachmentResponseMessageType deleteAttachResponseMessage = objFactory
                .createDeleteAttachmentResponseMessageType();

        deleteAttachResponseMessage.setResponseClass(ResponseClassType.SUCCESS);

        RootItemIdType rootItemId = new RootItemIdType();
        rootItemId.setRootItemId(String.valueOf(itemId));
        rootItemId.setRootItemChangeKey(String.valueOf(changeKey));

        deleteAttachResponseMessage.setRootItemId(rootItemId);
        deleteAttachResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        return deleteAttachResponseMessage;
    }
    
    /**
     * GetInboxRules failure always uses ERROR_INTERNAL_SERVER_ERROR with the given text.
     */
    public static GetInboxRulesResponseType buildGetInboxRulesFailureResponse(String message){
        GetInboxRulesResponseType resp  = new GetInboxRulesResponseType();
        resp.setMessageText(message);
        resp.setResponseClass(ResponseClassType.ERROR);
        resp.setResponseCode(ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
        return resp;
    }
    /**
     * Converts mail filter rules into EWS inbox rules. Each rule is mapped action by action and
     * test by test. Tests marked negative go into Exceptions and the rest into Conditions. Actions
     * and tests without a branch are passed over, so a result can describe less than its source
     * rule. folderList is used only to turn file-into folder paths into target folder ids.
     */
    public static ArrayOfRulesType buildArrayOfInboxRules(List<FilterRule> filterRules, List<Folder> folderList) throws ServiceException{
        
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory(); 
        ArrayOfRulesType rules = tObjFactory.createArrayOfRulesType();
        for(FilterRule filterRule: filterRules){
            RuleType ruleType = tObjFactory.createRuleType();
            // The rule name serves as both display name and rule id, so two rules with the same
            // name get the same id.
            ruleType.setDisplayName(filterRule.getName());
            ruleType.setRuleId(filterRule.getName());
            
            List<FilterAction> zActions = filterRule.getFilterActions();
            FilterTests zFilterConditions = filterRule.getFilterTests();
            
            // An anyof rule is kept only with exactly one test; with 0 or 2 or more tests it is
            // skipped and logged. Rules with any other condition value go on unchanged.
            if("anyof".equalsIgnoreCase(zFilterConditions.getCondition())){
                int size = (null == zFilterConditions.getTests()) ? 0 :zFilterConditions.getTests().size();
                if(size != 1){
                    LorlanixLog.ews.debug("Skipping anyOf rule : %s ,  as outlook doesn't have such type of rule", filterRule.getName());
                    continue;
                }
            }
            
            RuleActionsType actions = tObjFactory.createRuleActionsType();
            // Priority ends as the index of the last action in the list, or -1 when the rule has
            // no actions.
            int priority = -1;
            for(FilterAction action : zActions){
                priority = action.getIndex();
                if(action instanceof FileIntoAction){
                    FileIntoAction fileInto = (FileIntoAction) action;
                    // EwsResponseUtil.createTargetFolderIdType resolves the folder path against
                    // folderList; a later file-into action replaces an earlier one.
                    actions.setMoveToFolder(EwsResponseUtil.createTargetFolderIdType(fileInto.getFolder(), folderList));
                } else if(action instanceof DiscardAction){
                    actions.setDelete(Boolean.TRUE);
                } else if((Object) action instanceof KeepAction){
                    KeepAction action1 = (KeepAction) (Object) action;
                } else if(action instanceof StopAction){
                    actions.setStopProcessingRules(true);
                } else if(action instanceof FlagAction){
                    FlagAction flag = (FlagAction) action;
                    String flagType = flag.getFlag();
                    // Only a "read" flag maps to MarkAsRead; other flags add nothing.
                    if(flagType.equalsIgnoreCase("read")){
                        actions.setMarkAsRead(Boolean.TRUE);
                    } else if(flagType.equalsIgnoreCase(FlagInfo.FLAGGED.name())){
                    }
                } else if(action instanceof RedirectAction){
                    RedirectAction redirect = (RedirectAction) action;
                    String address = redirect.getAddress();
                    
                    // Redirects accumulate: each address is appended to the list already on the
                    // actions.
                    actions.setRedirectToRecipients(EwsResponseUtil.addToEmailAddressesArray(actions.getRedirectToRecipients(), address));
                } else if((Object) action instanceof NotifyAction){
                    NotifyAction notify = (NotifyAction) (Object) action;
                    notify.getAddress();
                    notify.getContent();
                    notify.getMaxBodySize();
                    notify.getOrigHeaders();
                    notify.getSubject();
                } else if(action instanceof TagAction){
                    TagAction tag = (TagAction) action;
                    String tags = tag.getTag();
                    // The current categories are passed back in, so several tag actions add up in
                    // one list.
                    actions.setAssignCategories(EwsResponseUtil.addToArrayOfStrings(actions.getAssignCategories(), tags));
                } else if((Object) action instanceof ReplyAction){
                    ReplyAction reply = (ReplyAction) (Object) action;
                    reply.getContent();
                } else{
                    LorlanixLog.ews.info(action + " is not supportednot EWS.");
                }
            }
            ruleType.setActions(actions);
            RulePredicatesType conditions = tObjFactory.createRulePredicatesType();
            RulePredicatesType exceptions = tObjFactory.createRulePredicatesType();
            
            List<FilterTest> filterTests = zFilterConditions.getTests();
            RulePredicatesType predicates = null;
            for(FilterTest test : filterTests){
                // The predicate set is chosen per test by its negative flag, so one rule can fill
                // both Conditions and Exceptions.
                predicates = (test.isNegative()) ? exceptions : conditions;
                if((Object) test instanceof AddressBookTest){
                } else if(test instanceof AddressTest){
                    AddressTest address = (AddressTest) test;
                    // The header is matched loosely. "from" must match exactly. Any header
                    // containing "to", "cc" or "bcc" adds a sent-to address, and other headers are
                    // ignored.
                    String header = address.getHeader().toLowerCase();
                    String email = address.getValue();
                    
                    if(header.equalsIgnoreCase("from")){
                         predicates.setFromAddresses(EwsResponseUtil.addToEmailAddressesArray(predicates.getFromAddresses(), email));
                    } else if(header.contains("to") || header.contains("cc") || header.contains("bcc")){
                        predicates.setSentToAddresses(EwsResponseUtil.addToEmailAddressesArray(predicates.getSentToAddresses(),email));
                    } else{
                        
                    }
                } else if(test instanceof AttachmentTest){
                    // The attachment test sets HasAttachments and then skips the rest of the loop
                    // body for this test.
                    predicates.setHasAttachments(Boolean.TRUE);
                    continue;
                } else if(test instanceof BodyTest){
                    BodyTest body = (BodyTest) test;
                    String value = body.getValue();
                    predicates.setContainsBodyStrings(EwsResponseUtil.addToArrayOfStrings(predicates.getContainsBodyStrings(), value));
                } else if((Object) test instanceof BulkTest){
                } else if((Object) test instanceof ContactRankingTest){
                } else if((Object) test instanceof ConversationTest){
                } else if((Object) test instanceof CurrentDayOfWeekTest){
                } else if((Object) test instanceof CurrentTimeTest){
                } else if(test instanceof DateTest){
                    DateTest dateTest = (DateTest) test;
                    
                    // If we already have a DateRange predicate, add the next param to it
                    RulePredicateDateRangeType withinDateRange = predicates.getWithinDateRange();
                    // Date tests share one range. An "after" test sets the start and a "before"
                    // test the end, so a rule with both yields one range with both bounds. Other
                    // comparison strings are logged and leave the range as it was.
                    RulePredicateDateRangeType dateRangePredicate;
                    
                    // If we don't have a DateRange predicate, create a new one
                    if(null == withinDateRange){
                        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
                        dateRangePredicate = typeFactory.createRulePredicateDateRangeType(); 
                    } else{
                        dateRangePredicate = withinDateRange;
                    }
                    
                    XMLGregorianCalendar gregCalDate;
                    try
                    {
                        // Test.getDate is seconds, but conversion to XMLGregorianCalendar expects milliseconds
                        gregCalDate = toXMLGregorianCalendar(dateTest.getDate() * 1000L);
                    }
                    catch (DatatypeConfigurationException e)
                    {
                        throw ServiceException.FAILURE("Error instantiating XmlGregorianCalendar", e);
                    }
                    
                    String dateComparison = dateTest.getDateComparison();
                    if("after".equalsIgnoreCase(dateComparison)){
                        dateRangePredicate.setStartDateTime(gregCalDate);
                    } else if("before".equalsIgnoreCase(dateComparison)){
                        dateRangePredicate.setEndDateTime(gregCalDate);
                    } else{
                        LorlanixLog.ews.error("Invalid date comparison string: %s in date test.", dateComparison );
                    }
                    predicates.setWithinDateRange(dateRangePredicate);
                } else if((Object) test instanceof FacebookTest){
                } else if((Object) test instanceof FlaggedTest){
                    FlaggedTest flagged = (FlaggedTest) (Object) test;
                    // FlaggedTest maps "read" to READ and "flagged" to FOLLOW_UP; other flags set
                    // nothing.
                    if(flagged.getFlag().equals("read")){
                        predicates.setFlaggedForAction(FlaggedForActionType.READ);
                    } else if(flagged.getFlag().equals("flagged")){
                        predicates.setFlaggedForAction(FlaggedForActionType.FOLLOW_UP);
                    }
                } else if(test instanceof HeaderExistsTest){
                    HeaderExistsTest headerExist = (HeaderExistsTest) test;
                    String header = headerExist.getHeader();
                    // HeaderExists replaces the header list with only this header, so with several
                    // such tests the last one remains.
                    predicates.setContainsHeaderStrings(EwsResponseUtil.setArrayOfStrings(header));
                } else if(test instanceof HeaderTest){
                    HeaderTest header = (HeaderTest) test;
                    // Header tests map by header and comparator. subject with any comparator goes
                    // to subject strings. to/cc/bcc go to sent-to addresses with "is" and to
                    // recipient strings with "contains". from goes to from addresses with "is" and
                    // to sender strings with "contains". content-type with "contains" sets
                    // IsReadReceipt, and other combinations add nothing.
                    String hdr = header.getHeaders();
                    hdr = hdr.toLowerCase();
                    String comparator = ((HeaderTest) test).getStringComparison();
                    if(hdr.equalsIgnoreCase("subject")){
                        predicates.setContainsSubjectStrings(EwsResponseUtil.addToArrayOfStrings(predicates.getContainsSubjectStrings(),
                                                                                          header.getValue()));
                     } else if((hdr.equalsIgnoreCase("to") || hdr.equalsIgnoreCase("cc") ||  hdr.equalsIgnoreCase("bcc")) && comparator.equalsIgnoreCase("is")){
                         predicates.setSentToAddresses(EwsResponseUtil.addToEmailAddressesArray(predicates.getSentToAddresses(), header.getValue()));
                     } else if(hdr.equalsIgnoreCase("from") && comparator.equalsIgnoreCase("is")){
                         predicates.setFromAddresses(EwsResponseUtil.addToEmailAddressesArray(predicates.getFromAddresses(),
                                                                                          header.getValue()));
                     } else if(hdr.equalsIgnoreCase("from") && comparator.equalsIgnoreCase("contains")){
                         predicates.setContainsSenderStrings(EwsResponseUtil.addToArrayOfStrings(predicates.getContainsSenderStrings(),
                                                                                            header.getValue()));
                     } else if((hdr.equalsIgnoreCase("to") || hdr.equalsIgnoreCase("cc") || hdr.equalsIgnoreCase("bcc")) && comparator.equalsIgnoreCase("contains")){
                         predicates.setContainsRecipientStrings(EwsResponseUtil.addToArrayOfStrings(predicates.getContainsRecipientStrings(), 
                                                                                                 header.getValue()));
                     } else if(hdr.equalsIgnoreCase("content-type") && comparator.equalsIgnoreCase("contains")){
                         predicates.setIsReadReceipt(Boolean.TRUE);
                     }
                } else if(test instanceof ImportanceTest){
                    ImportanceTest impTest = (ImportanceTest) test;
                    // Importance high and low map directly; any other value becomes NORMAL.
                    Importance imp = impTest.getImportance();
                    if(imp == Importance.high){
                        predicates.setImportance(ImportanceChoicesType.HIGH);
                    } else if(imp == Importance.low){
                        predicates.setImportance(ImportanceChoicesType.LOW);
                    } else{
                        predicates.setImportance(ImportanceChoicesType.NORMAL);
                    }
                } else if(test instanceof BodyTest){
                    BodyTest bodyTest = (BodyTest) test;
                    predicates.setContainsBodyStrings(EwsResponseUtil.addToArrayOfStrings(predicates.getContainsBodyStrings(), bodyTest.getValue()));
                } else if(test instanceof InviteTest){
                    InviteTest invite = (InviteTest) test;
                    List<String> methods = invite.getMethods();
                    // Invite methods "anyreply" and "anyrequest" set the meeting-response and
                    // meeting-request predicates; other methods are ignored.
                    for(String s : methods){
                        if(s.equalsIgnoreCase("anyreply"))
                        {
                            predicates.setIsMeetingResponse(Boolean.TRUE);
                        } else if(s.equalsIgnoreCase("anyrequest")){
                            predicates.setIsMeetingRequest(Boolean.TRUE);
                        }
                    }
                } else if((Object) test instanceof LinkedInTest){
                } else if((Object) test instanceof ListTest){
                } else if((Object) test instanceof MeTest){
                    MeTest meTest = (MeTest) (Object) test;
                    @SuppressWarnings("unused")
                    String hdr = meTest.getHeader();
                    // Every MeTest sets SentToMe, whatever header it names.
                    predicates.setSentToMe(Boolean.TRUE);
                } else if(test instanceof MimeHeaderTest){
                    MimeHeaderTest mimeHdrTest = (MimeHeaderTest) test;
                    String hdr = mimeHdrTest.getHeaders();
                    String comparator = mimeHdrTest.getStringComparison();
                    
                    hdr = hdr.toLowerCase();
                    // Only content-type with "contains" maps here, again to IsReadReceipt.
                    if(hdr.equalsIgnoreCase("content-type") && comparator.equalsIgnoreCase("contains")){
                        predicates.setIsReadReceipt(Boolean.TRUE);
                    }
                } else if(test instanceof SizeTest){
                    SizeTest sizeTest =  (SizeTest) test;
                    // A rule with both bounds holds two size tests, which fill one range.
                    RulePredicateSizeRangeType sizeRange = predicates.getWithinSizeRange() != null
                            ? predicates.getWithinSizeRange() : new RulePredicateSizeRangeType();
                    // The size string ends in a one-letter unit that is split off. "10M" gives 10
                    // * 1024 = 10240, "2048B" gives 2048 / 1024 = 2, and "1G" gives 1048576. Any
                    // other unit leaves the number as written. "under" sets the maximum and "over"
                    // the minimum of the one shared range.
                    String comparison = sizeTest.getNumberComparison();
                    String sizeVal = sizeTest.getSize();
                    String sizeUnit = sizeVal.substring(sizeVal.length() -1);
                    sizeVal = sizeVal.substring(0, sizeVal.length()-1);
                    int temp = Integer.parseInt(sizeVal);
                    if (sizeUnit.equals("B"))
                        temp = temp/1024;
                    else if (sizeUnit.equals("M"))
                        temp = temp*1024;
                    else if (sizeUnit.equals("G"))
                        temp = temp*1024*1024;
                    if(comparison.equalsIgnoreCase("under")){
                        sizeRange.setMaximumSize(temp);
                    } else if(comparison.equalsIgnoreCase("over")){
                        sizeRange.setMinimumSize(temp);
                    }
                    predicates.setWithinSizeRange(sizeRange);
                } else if((Object) test instanceof SocialcastTest){
                } else if((Object) test instanceof TrueTest){
                    TrueTest test1 = (TrueTest) (Object) test;
                } else if((Object) test instanceof TwitterTest){
                }
            }
            // Conditions and exceptions are attached even when empty.
            ruleType.setConditions(conditions);
            ruleType.setExceptions(exceptions);
            // The rule's active state becomes IsEnabled.
            ruleType.setIsEnabled(filterRule.isActive());
            ruleType.setPriority(priority);
            rules.getRule().add(ruleType);
        }
        return rules;
    }
    
    /**
     * Converts epoch milliseconds in the default zone and clears the fractional second, so the
     * serialised value has whole seconds only.
     */
    private static XMLGregorianCalendar toXMLGregorianCalendar(Long dateInMillis) throws DatatypeConfigurationException{
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(dateInMillis));
        XMLGregorianCalendar gregCalDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        gregCalDate.setFractionalSecond(null);
        return gregCalDate;
    }
    
    public static GetInboxRulesResponseType buildGetInboxRulesSuccessResponse(ArrayOfRulesType inboxRules){
        GetInboxRulesResponseType resp  = new GetInboxRulesResponseType();
        resp.setInboxRules(inboxRules);
        resp.setResponseClass(ResponseClassType.SUCCESS);
        resp.setResponseCode(ResponseCodeType.NO_ERROR);
        return resp;
    }
    
    public static UpdateInboxRulesResponseType buildUpdateInboxRulesSuccessResponse(){
        UpdateInboxRulesResponseType resp = new UpdateInboxRulesResponseType();
        resp.setResponseClass(ResponseClassType.SUCCESS);
        resp.setResponseCode(ResponseCodeType.NO_ERROR);
        return resp;
    }

    /**
     * A null code falls back to ERROR_INTERNAL_SERVER_ERROR.
     */
    public static UpdateInboxRulesResponseType buildUpdateInboxRulesFailureResponse(String message, ResponseCodeType code) {
        UpdateInboxRulesResponseType resp = new UpdateInboxRulesResponseType();
        resp.setMessageText(message);
        resp.setResponseClass(ResponseClassType.ERROR);
        if (code == null)
            resp.setResponseCode(ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
        else
            resp.setResponseCode(code);
        return resp;
    }

    /**
     * The response code is fixed at ERROR_DISTRIBUTION_LIST_MEMBER_NOT_EXIST for every failure;
     * only the text varies.
     */
    public static ExpandDLResponseMessageType buildExpandDlFailureResponse(Object object, String message) {
        ExpandDLResponseMessageType expandDlRespMsg = new ExpandDLResponseMessageType();
        expandDlRespMsg.setResponseCode(ResponseCodeType.ERROR_DISTRIBUTION_LIST_MEMBER_NOT_EXIST);
        expandDlRespMsg.setResponseClass(ResponseClassType.ERROR);
        expandDlRespMsg.setMessageText(message);
        return expandDlRespMsg;
    }

    /**
     * Each member string becomes an address whose name is the same string, in the set's iteration
     * order. The count equals the number of members, and the list is marked complete.
     */
    public static ExpandDLResponseMessageType buildExpandDlSuccessResponseMsg(Set<String> members) {
        List<EmailAddressType> dlMembersList = new ArrayList<>();
        for(String member : members) {
            EmailAddressType emailAddress = new EmailAddressType();
            emailAddress.setEmailAddress(member);
            emailAddress.setName(member);
            dlMembersList.add(emailAddress);
        }
        ExpandDLResponseMessageType expandDlRespMsg = new ExpandDLResponseMessageType();
        ArrayOfDLExpansionType dlMembers = new ArrayOfDLExpansionType();
        dlMembers.getMailbox().addAll(dlMembersList);
        dlMembers.setIncludesLastItemInRange(Boolean.TRUE);
        dlMembers.setTotalItemsInView(dlMembersList.size());
        expandDlRespMsg.setDLExpansion(dlMembers);
        expandDlRespMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        expandDlRespMsg.setResponseClass(ResponseClassType.SUCCESS);
        return expandDlRespMsg;
    }

    /**
     * Wraps the message in the factory's JAXBElement so it serialises as an
     * ExpandDLResponseMessage inside ResponseMessages.
     */
    public static ExpandDLResponseType buildExpandDlSuccessResponse(ExpandDLResponseMessageType expandDlRespMsg) {
        ExpandDLResponseType expandDlResp = new ExpandDLResponseType();
        ObjectFactory objFactory = new ObjectFactory();
        JAXBElement<ExpandDLResponseMessageType> respMsgArray =
                objFactory.createArrayOfResponseMessagesTypeExpandDLResponseMessage(expandDlRespMsg);
        ArrayOfResponseMessagesType respMsgs =
                objFactory.createArrayOfResponseMessagesType();
        respMsgs.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().add(
                respMsgArray);
        expandDlResp.setResponseMessages(respMsgs);
        return expandDlResp;
    }

    /**
     * GetRooms failure: the given code, class ERROR and text.
     */
    public static GetRoomsResponseMessageType buildGetRoomsFailureResponse(String message, ResponseCodeType code) {
        GetRoomsResponseMessageType respMsg = new GetRoomsResponseMessageType();
        respMsg.setResponseCode(code);
        respMsg.setResponseClass(ResponseClassType.ERROR);
        respMsg.setMessageText(message);
        return respMsg;

    }

    /**
     * Every entry must be a ZAttrCalendarResource, since it is cast for its location. The room
     * name is "cn, location"; cn "Room A" and location "Floor 2" give "Room A, Floor 2", and a
     * missing value appears as "null".
     */
    public static GetRoomsResponseMessageType buildGetRoomsSuccessResponse(List<NamedEntry> resources) {

        GetRoomsResponseMessageType respMsg = new GetRoomsResponseMessageType();
        respMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        respMsg.setResponseClass(ResponseClassType.SUCCESS);
        ArrayOfRoomsType roomsArray = new ArrayOfRoomsType();
        List<RoomType> roomsList = roomsArray.getRoom();
        for (NamedEntry entry : resources) {
            ZAttrCalendarResource calRes = (ZAttrCalendarResource) entry;
            RoomType roomType = new RoomType();
            EmailAddressType email = new EmailAddressType();
            email.setEmailAddress(entry.getName());
            email.setName(entry.getAttr("cn") + ", " + calRes.getCalResLocationDisplayName());
            roomType.setId(email);
            roomsList.add(roomType);
        }
        respMsg.setRooms(roomsArray);
        return respMsg;
    }

    /**
     * GetRoomLists failure: the given code, class ERROR and text.
     */
    public static GetRoomListsResponseMessageType buildGetRoomListsFailureResponse(String message,
                                                                          ResponseCodeType code) {
        GetRoomListsResponseMessageType respMsg = new GetRoomListsResponseMessageType();
        respMsg.setResponseCode(code);
        respMsg.setResponseClass(ResponseClassType.ERROR);
        respMsg.setMessageText(message);
        return respMsg;
    }

    /**
     * Room lists use the same cast and name format as rooms, but are returned as plain addresses.
     */
    public static GetRoomListsResponseMessageType buildGetRoomListsSuccessResponse(List<NamedEntry> resources) {
        GetRoomListsResponseMessageType respMsg = new GetRoomListsResponseMessageType();
        respMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        respMsg.setResponseClass(ResponseClassType.SUCCESS);
        ArrayOfEmailAddressesType roomsArray = new ArrayOfEmailAddressesType();
        List<EmailAddressType> roomsList = roomsArray.getAddress();
        for (NamedEntry entry : resources) {
            ZAttrCalendarResource calRes = (ZAttrCalendarResource) entry;
            EmailAddressType email = new EmailAddressType();
            email.setEmailAddress(entry.getName());
            email.setName(entry.getAttr("cn") + ", " + calRes.getCalResLocationDisplayName());
            roomsList.add(email);
        }
        respMsg.setRoomLists(roomsArray);
        return respMsg;
    }

    /**
     * Availability failure: one free/busy response with view type "None" that carries the error
     * message.
     */
    public static GetUserAvailabilityResponseType buildGetUserAvbltyFailureResponse(String message,
                                                                             ResponseCodeType code) {
        GetUserAvailabilityResponseType resp = new GetUserAvailabilityResponseType();
        ArrayOfFreeBusyResponse arrayFBResp = new ArrayOfFreeBusyResponse();
        List<FreeBusyResponseType> fbRespList = arrayFBResp.getFreeBusyResponse();
        FreeBusyResponseType fbRespType = new FreeBusyResponseType();
        FreeBusyView fbView = new FreeBusyView();
        fbView.getFreeBusyViewType().add("None");
        ResponseMessageType respMsg = new ResponseMessageType();
        respMsg.setMessageText(message);
        respMsg.setResponseClass(ResponseClassType.ERROR);
        respMsg.setResponseCode(code);
        fbRespType.setResponseMessage(respMsg);
        fbRespList.add(fbRespType);
        resp.setFreeBusyResponseArray(arrayFBResp);
        return resp;
    }

    /**
     * Returns one free/busy response for the requested view type. The merged string is built for
     * MERGEDONLY or "FreeBusyMerged", the detailed events for "FreeBusy" or "FreeBusyMerged", so a
     * merged-and-detailed request gets both.
     */
    public static FreeBusyResponseType buildGetUserAvbltySuccessResponse(FreeBusy fbData, ItemOperation itemOperation, EwsConstants.FreeBusyViewType fbViewType, int interval, int offset) throws LorlanixOperationException {
        ObjectFactory objFactory = new ObjectFactory();
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        FreeBusyResponseType fbRespType = objFactory.createFreeBusyResponseType();
        FreeBusyView fbView = typeFactory.createFreeBusyView();
        // add freebusyview type
        fbView.getFreeBusyViewType().add(fbViewType.getResponseType());
        if (EwsConstants.FreeBusyViewType.MERGEDONLY.equals(fbViewType) || fbViewType.getResponseType().equals("FreeBusyMerged")) {
            buildMergedViewAvailabilitySuccessResponse(fbData, offset, fbView, interval);
        }
        if (fbViewType.getResponseType().equals("FreeBusy") || fbViewType.getResponseType().equals("FreeBusyMerged")) {
            buildDetailedViewAvailabilitySuccessResponse(fbData, offset, fbView, itemOperation, typeFactory);
        }
        fbRespType.setFreeBusyView(fbView);
        ResponseMessageType respMsg = new ResponseMessageType();
        respMsg.setResponseClass(ResponseClassType.SUCCESS);
        respMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        fbRespType.setResponseMessage(respMsg);
        return fbRespType;
    }

    /**
     * Turns each non-free interval into a CalendarEvent with a busy type and start and end times
     * shifted by offset. When an item lookup is available, each free/busy instance becomes event
     * details. setCalendarEventDetails runs once per instance, so an event covering several
     * instances keeps the details of the last one.
     */
    public static void buildDetailedViewAvailabilitySuccessResponse(FreeBusy fbData, int offset, FreeBusyView fbView, ItemOperation itemOperation, com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory) throws LorlanixOperationException {
       // set calendar events
        ArrayOfCalendarEvent calEvents = typeFactory.createArrayOfCalendarEvent();
        List<CalendarEvent> calEventList = calEvents.getCalendarEvent();
        Iterator<FreeBusy.Interval> intervals = fbData.iterator();

        while (intervals.hasNext()) {
            CalendarEvent calEvent = new CalendarEvent();
            FreeBusy.Interval intl = intervals.next();
            if(intl.getStatus().equals("F"))
                continue;
            calEvent.setBusyType(CalendarUtil.mapToEws(intl.getStatus()));
            calEvent.setStartTime(EwsResponseUtil.parseTime(intl.getStart(), offset));
            calEvent.setEndTime(EwsResponseUtil.parseTime(intl.getEnd(), offset));
            // set event details
            if(itemOperation != null) {
                Iterator<FreeBusy.FBInstance> fbInst = intl.getInstances().iterator();
                while(fbInst.hasNext()) {
                    CalendarEventDetails calEventDetails = new CalendarEventDetails();
                    FreeBusy.FBInstance fbi = fbInst.next();
                    int id = fbi.getApptId();
                    calEventDetails.setID(String.valueOf(fbi.getApptId()));
                    // The appointment is fetched by id through itemOperation. Details are filled
                    // only when the result is a CalendarItem, and its default invite must then be
                    // non-null.
                    MailItem item = (MailItem) itemOperation.getItem(String.valueOf(id)).getFirst();
                    if(item instanceof CalendarItem) {
                        CalendarItem cal = (CalendarItem)item;
                        com.lorlanix.cs.mailbox.calendar.Invite inv = cal.getDefaultInviteOrNull();
                        // A class property of "PRI", in any letter case, marks the event private.
                        if(inv.getClassProp().equalsIgnoreCase("PRI"))
                            calEventDetails.setIsPrivate(Boolean.TRUE);
                        else
                            calEventDetails.setIsPrivate(Boolean.FALSE);
                        if(inv.isRecurrence())
                            calEventDetails.setIsRecurring(Boolean.TRUE);
                        else
                            calEventDetails.setIsRecurring(Boolean.FALSE);
                        calEventDetails.setLocation(inv.getLocation());
                        calEventDetails.setIsReminderSet(cal.hasAlarm());
                        // Every event with details is reported as a meeting.
                        calEventDetails.setIsMeeting(true);
                    }

                    LorlanixLog.ews.debug("FBI: " + fbi.getFreeBusy() + "," +
                            fbi.getStartTime() + "," + fbi.getEndTime() + "," + fbi.getApptId() +
                            "," + fbi.getRecurIdDt());
                    calEvent.setCalendarEventDetails(calEventDetails);
                }
            }
            calEventList.add(calEvent);
        }

        fbView.setCalendarEventArray(calEvents);
    }

    /**
     * Encodes the free/busy intervals as one digit per slot of interval minutes: F 0, T 1, B 2, O
     * 3, N 4. Leftover time shorter than a slot is carried into the next interval by moving that
     * interval's start back.
     */
    public static void buildMergedViewAvailabilitySuccessResponse(FreeBusy fbData, int offset, FreeBusyView fbView, int interval) {
        // find out merged free busy views
        Iterator<FreeBusy.Interval> intervals = fbData.iterator();
        StringBuffer merge = new StringBuffer();
        long prevOffset = 0L;
        // The slot length in milliseconds: an interval of 30 minutes gives 1,800,000.
        long intervalInMillis = interval * 60 * 1000;
        while (intervals.hasNext()) {
            FreeBusy.Interval intl = intervals.next();
            long startTime = intl.getStart();
            if (prevOffset != 0)
                startTime = startTime - prevOffset;
            long endTime = intl.getEnd();
            // With 30-minute slots, a busy interval from 0 to 4,500,000 ms yields "22" and leaves
            // 900,000 ms over. The next interval, starting at 4,500,000, is then treated as
            // starting at 3,600,000, so its first slot absorbs the leftover and takes that
            // interval's status. An unknown status advances the slot without appending a digit.
            while ((endTime - startTime) >= intervalInMillis) {
                startTime = startTime + intervalInMillis;
                if (intl.getStatus().equals("F"))
                    merge.append("0");
                else if (intl.getStatus().equals("T")) {
                    merge.append("1");
                } else if (intl.getStatus().equals("B")) {
                    merge.append("2");
                } else if (intl.getStatus().equals("O")) {
                    merge.append("3");
                } else if (intl.getStatus().equals("N")) {
                    merge.append("4");
                }
            }
            // A leftover of exactly 0 is indistinguishable from having no previous interval, so
            // the next start is then not adjusted.
            prevOffset = endTime - startTime;
        }
        fbView.setMergedFreeBusy(merge.toString());
    }

    /**
     * Builds working hours: a time zone derived from the ICalTimeZone when one is given, plus a
     * fixed Monday-to-Friday period from 480 to 1020 minutes after midnight. A null zone only
     * omits TimeZone; the period is still set.
     */
    private static WorkingHours populateWorkingHrsData(ICalTimeZone timeZone) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        WorkingHours whType = typeFactory.createWorkingHours();
        if (timeZone != null) {
            SerializableTimeZone stz = new SerializableTimeZone();
            // Offsets in milliseconds become minutes: 3,600,000 gives a bias of 60.
            stz.setBias((timeZone.getRawOffset() / 60000));
            //  daylight onset
            SerializableTimeZoneTime day = new SerializableTimeZoneTime();
            day.setBias(timeZone.getDaylightOffset() / 60000);
            if (timeZone.getDaylightOnset() != null) {
                ICalTimeZone.SimpleOnset onset = timeZone.getDaylightOnset();
                day.setDayOfWeek(EwsUtil.mapToWeekName(onset.getDayOfWeek()));
                // The time text is not zero-padded: hour 2, minute 0, second 0 gives "2:0:0".
                day.setTime(onset.getHour() + ":" + onset.getMinute() + ":" + onset.getSecond());
                day.setDayOrder((short) onset.getDayOfMonth());
                day.setMonth((short) onset.getMonth());
            }
            stz.setDaylightTime(day);
            //  standard onset
            SerializableTimeZoneTime std = new SerializableTimeZoneTime();
            std.setBias((timeZone.getStandardOffset() / 60000));
            if (timeZone.getStandardOnset() != null) {
                ICalTimeZone.SimpleOnset onset = timeZone.getStandardOnset();
                std.setDayOfWeek(EwsUtil.mapToWeekName(onset.getDayOfWeek()));
                std.setTime(onset.getHour() + ":" + onset.getMinute() + ":" + onset.getSecond());
                std.setDayOrder((short) onset.getDayOfMonth());
                std.setMonth((short) onset.getMonth());
            }
            stz.setStandardTime(std);
            whType.setTimeZone(stz);
        }
        ArrayOfWorkingPeriod aowp = typeFactory.createArrayOfWorkingPeriod();
        List<WorkingPeriod> wpList = aowp.getWorkingPeriod();
        WorkingPeriod wp = new WorkingPeriod();
        wpList.add(wp);
        wp.setStartTimeInMinutes(8 * 60);
        wp.setEndTimeInMinutes(17 * 60);
        List<DayOfWeekType> wodList = wp.getDayOfWeek();
        // set monday thru friday
        wodList.add(DayOfWeekType.MONDAY);
        wodList.add(DayOfWeekType.TUESDAY);
        wodList.add(DayOfWeekType.WEDNESDAY);
        wodList.add(DayOfWeekType.THURSDAY);
        wodList.add(DayOfWeekType.FRIDAY);
        whType.setWorkingPeriodArray(aowp);
        return whType;
    }

    /**
     * One delegate entry per ACE, each marked SUCCESS.
     */
    public static GetDelegateResponseMessageType buildGetDelegateSuccessResponse(List<LorlanixACE> aces) {
        GetDelegateResponseMessageType resp = new GetDelegateResponseMessageType();
        resp.setResponseClass(ResponseClassType.SUCCESS);
        resp.setResponseCode(ResponseCodeType.NO_ERROR);
        ArrayOfDelegateUserResponseMessageType arrayGetDelgResp = new ArrayOfDelegateUserResponseMessageType();
        List<DelegateUserResponseMessageType> getDelgRespList =
                arrayGetDelgResp.getDelegateUserResponseMessageType();
        for(LorlanixACE ace: aces) {
            DelegateUserResponseMessageType delgRespType = new DelegateUserResponseMessageType();
            UserIdType userId = new UserIdType();
            // The primary SMTP address is filled from the grantee display name. When the account
            // can be found, the display name is set from its cn; otherwise it stays unset.
            userId.setPrimarySmtpAddress(ace.getGranteeDisplayName());
            // If the account lookup throws or finds no account, the display name stays unset and
            // the delegate is still listed.
            try {
                Account delgAcct = Provisioning.getInstance().get(Key.AccountBy.id, ace.getGrantee());
                if (delgAcct != null) {
                    userId.setDisplayName(delgAcct.getAttr("cn"));
                }
            } catch (ServiceException e) {
                e.printStackTrace();
            }
            DelegateUserType delgUser = new DelegateUserType();
            delgUser.setUserId(userId);
            DelegatePermissionsType delgPermType = new DelegatePermissionsType();
            // A sendOnBehalfOf right gives EDITOR on calendar, contacts, tasks and inbox; any
            // other right gives AUTHOR on all four.
            if(ace.getRight().getDesc().equals("sendOnBehalfOf")) {
                delgPermType.setCalendarFolderPermissionLevel(DelegateFolderPermissionLevelType.EDITOR);
                delgPermType.setContactsFolderPermissionLevel(DelegateFolderPermissionLevelType.EDITOR);
                delgPermType.setTasksFolderPermissionLevel(DelegateFolderPermissionLevelType.EDITOR);
                delgPermType.setInboxFolderPermissionLevel(DelegateFolderPermissionLevelType.EDITOR);
            }
            else {
                delgPermType.setCalendarFolderPermissionLevel(DelegateFolderPermissionLevelType.AUTHOR);
                delgPermType.setContactsFolderPermissionLevel(DelegateFolderPermissionLevelType.AUTHOR);
                delgPermType.setTasksFolderPermissionLevel(DelegateFolderPermissionLevelType.AUTHOR);
                delgPermType.setInboxFolderPermissionLevel(DelegateFolderPermissionLevelType.AUTHOR);
            }
            delgUser.setDelegatePermissions(delgPermType);
            // Meeting copies and private-item viewing are reported off for every delegate.
            delgUser.setReceiveCopiesOfMeetingMessages(false);
            delgUser.setViewPrivateItems(false);
            delgRespType.setDelegateUser(delgUser);
            delgRespType.setResponseClass(ResponseClassType.SUCCESS);
            delgRespType.setResponseCode(ResponseCodeType.NO_ERROR);
            getDelgRespList.add(delgRespType);
        }
        resp.setResponseMessages(arrayGetDelgResp);
        return resp;
    }

    /**
     * The error sits on a single delegate response message inside the list; the outer message's
     * class and code stay unset.
     */
    public static GetDelegateResponseMessageType buildGetDelegateFailureResponse(String message, ResponseCodeType code) {
        GetDelegateResponseMessageType resp = new GetDelegateResponseMessageType();
        ArrayOfDelegateUserResponseMessageType arrayGetDelgResp = new ArrayOfDelegateUserResponseMessageType();
        List<DelegateUserResponseMessageType> getDelgRespList =
                arrayGetDelgResp.getDelegateUserResponseMessageType();
        DelegateUserResponseMessageType delgRespType = new DelegateUserResponseMessageType();
        delgRespType.setMessageText(message);
        delgRespType.setResponseClass(ResponseClassType.ERROR);
        delgRespType.setResponseCode(code);
        getDelgRespList.add(delgRespType);
        resp.setResponseMessages(arrayGetDelgResp);
        return resp;
    }

    /**
     * Same shape as the GetDelegate failure: the error sits on one inner message.
     */
    public static AddDelegateResponseMessageType buildAddDelegateFailureResponse(String message, ResponseCodeType code) {
        AddDelegateResponseMessageType resp = new AddDelegateResponseMessageType();
        ArrayOfDelegateUserResponseMessageType arrayGetDelgResp = new ArrayOfDelegateUserResponseMessageType();
        List<DelegateUserResponseMessageType> getDelgRespList = arrayGetDelgResp.getDelegateUserResponseMessageType();
        DelegateUserResponseMessageType delgRespType = new DelegateUserResponseMessageType();
        delgRespType.setMessageText(message);
        delgRespType.setResponseClass(ResponseClassType.ERROR);
        delgRespType.setResponseCode(code);
        getDelgRespList.add(delgRespType);
        resp.setResponseMessages(arrayGetDelgResp);
        return resp;
    }

    /**
     * Same shape as the other delegate failures, for RemoveDelegate.
     */
    public static RemoveDelegateResponseMessageType buildRemoveDelegateFailureResponse(String message, ResponseCodeType code) {
        RemoveDelegateResponseMessageType resp = new RemoveDelegateResponseMessageType();
        ArrayOfDelegateUserResponseMessageType arrayDelgResp = new ArrayOfDelegateUserResponseMessageType();
        List<DelegateUserResponseMessageType> rmvDelgRespList = arrayDelgResp.getDelegateUserResponseMessageType();
        DelegateUserResponseMessageType delgRespType = new DelegateUserResponseMessageType();
        delgRespType.setMessageText(message);
        delgRespType.setResponseClass(ResponseClassType.ERROR);
        delgRespType.setResponseCode(code);
        rmvDelgRespList.add(delgRespType);
        resp.setResponseMessages(arrayDelgResp);
        return resp;
    }

    /**
     * Same shape as the other delegate failures, for UpdateDelegate.
     */
    public static UpdateDelegateResponseMessageType buildUpdateDelegateFailureResponse(String message, ResponseCodeType code) {
        UpdateDelegateResponseMessageType resp = new UpdateDelegateResponseMessageType();
        ArrayOfDelegateUserResponseMessageType arrayDelgResp = new ArrayOfDelegateUserResponseMessageType();
        List<DelegateUserResponseMessageType> updtDelgRespList = arrayDelgResp.getDelegateUserResponseMessageType();
        DelegateUserResponseMessageType delgRespType = new DelegateUserResponseMessageType();
        delgRespType.setMessageText(message);
        delgRespType.setResponseClass(ResponseClassType.ERROR);
        delgRespType.setResponseCode(code);
        updtDelgRespList.add(delgRespType);
        resp.setResponseMessages(arrayDelgResp);
        return resp;
    }

    /**
     * The grantee name and id become display name and SID. ViewPrivateItems is true exactly when
     * bit 0x400 of the granted rights is set; rights 0x401 give true and 0x001 false.
     */
    public static DelegateUserResponseMessageType buildAddDelegateSuccessResponse (ACL.Grant grant) {
        DelegateUserResponseMessageType delgRespType = new DelegateUserResponseMessageType();
        delgRespType.setResponseClass(ResponseClassType.SUCCESS);
        delgRespType.setResponseCode(ResponseCodeType.NO_ERROR);
        UserIdType userId = new UserIdType();
        DelegateUserType delgUser = new DelegateUserType();
        delgUser.setUserId(userId);
        userId.setDisplayName(grant.getGranteeName());
        userId.setSID(grant.getGranteeId());
        short rights = grant.getGrantedRights();
        if(((rights & 0x400) == 1024)) {
            delgUser.setViewPrivateItems(true);
        } else {
            delgUser.setViewPrivateItems(false);
        }
        delgRespType.setDelegateUser(delgUser);
        return delgRespType;
    }

    /**
     * Remove success carries no delegate user.
     */
    public static DelegateUserResponseMessageType buildRemoveDelegateSuccessResponse () {
        DelegateUserResponseMessageType delgRespType = new DelegateUserResponseMessageType();
        delgRespType.setResponseClass(ResponseClassType.SUCCESS);
        delgRespType.setResponseCode(ResponseCodeType.NO_ERROR);
        return delgRespType;
    }

    /**
     * Password-expiration failure: the given code, class ERROR and text.
     */
    public static GetPasswordExpirationDateResponseMessageType buildGetPasswdExprFailureResponse(String message, ResponseCodeType code) {
        GetPasswordExpirationDateResponseMessageType resp = new GetPasswordExpirationDateResponseMessageType();
        resp.setResponseCode(code);
        resp.setResponseClass(ResponseClassType.ERROR);
        resp.setMessageText(message);
        return resp;
    }

    /**
     * ItemUtil.convToXmlGCal converts the expiration time into the XML calendar value sent to the
     * client.
     */
    public static GetPasswordExpirationDateResponseMessageType buildGetPasswdExprSuccessResponse(long passwdExpTime) {
        GetPasswordExpirationDateResponseMessageType resp = new GetPasswordExpirationDateResponseMessageType();
        resp.setResponseCode(ResponseCodeType.NO_ERROR);
        resp.setResponseClass(ResponseClassType.SUCCESS);
        resp.setPasswordExpirationDate(ItemUtil.convToXmlGCal(passwdExpTime));
        return resp;
    }

    /**
     * Standalone check that prints an XMLGregorianCalendar for the current time in several forms,
     * before and after clearing its fractional second, followed by SimpleDateFormat's default time
     * zone.
     */
    public static void main(String[] args) throws DatatypeConfigurationException {
        GregorianCalendar calendar = new GregorianCalendar();
        XMLGregorianCalendar createDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        System.out.println(createDate.getClass().getName());
        System.out.println(createDate.toString());
        System.out.println(createDate.getXMLSchemaType());
        System.out.println(createDate.toXMLFormat());
        createDate.setFractionalSecond(null);
        System.out.println(createDate.toXMLFormat());
        System.out.println((new SimpleDateFormat()).getTimeZone());
    }

    /**
     * GetEvents failure: one error message wrapped through the factory so it serialises as a
     * GetEventsResponseMessage.
     */
    public static GetEventsResponseType buildGetEventsFailureResponse(String message, ResponseCodeType code) {
        GetEventsResponseType resp = new GetEventsResponseType();
        ArrayOfResponseMessagesType arrayRespMsg = new ArrayOfResponseMessagesType();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = arrayRespMsg.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage();
        ObjectFactory objFactory = new ObjectFactory();
        GetEventsResponseMessageType respMsg = objFactory.createGetEventsResponseMessageType();
        respMsg.setMessageText(message);
        respMsg.setResponseClass(ResponseClassType.ERROR);
        respMsg.setResponseCode(code);
        respMsgList.add(objFactory.createArrayOfResponseMessagesTypeGetEventsResponseMessage(respMsg));
        resp.setResponseMessages(arrayRespMsg);
        return resp;
    }

    /**
     * Modified event for an item or folder. Ids get the owner prefix through getSharedEntityId.
     * Folders go into FolderId and other items into ItemId, and the watermark is the change date
     * as text.
     */
    public static ModifiedEventType createModifiedEventType(EwsItem mi, String ownerId) {
        ModifiedEventType modEventType =  new ModifiedEventType();
        String folderId = getSharedEntityId(mi.getFolderId(), ownerId);
        String itemId = getSharedEntityId(mi.getId(), ownerId);
        FolderIdType parentFolderIdType = new FolderIdType();
        parentFolderIdType.setId(folderId);
        modEventType.setParentFolderId(parentFolderIdType);
        if (mi.getType() == MailItem.Type.FOLDER) {
            FolderIdType fldrIdType = new FolderIdType();
            fldrIdType.setId(itemId);
            modEventType.setFolderId(fldrIdType);
        } else {
            ItemIdType itemIdType = new ItemIdType();
            itemIdType.setId(itemId);
            modEventType.setItemId(itemIdType);
        }
        modEventType.setWatermark(String.valueOf(mi.getChangeDate()));
        return modEventType;
    }

    /**
     * Created event, built the same way as the modified one.
     */
    public static BaseObjectChangedEventType createCreatedEventType(EwsItem mi, String ownerId) {
        BaseObjectChangedEventType createdEventType = new BaseObjectChangedEventType();
        String folderId = getSharedEntityId(mi.getFolderId(), ownerId);
        String itemId = getSharedEntityId(mi.getId(), ownerId);
        FolderIdType parentFolderIdType = new FolderIdType();
        parentFolderIdType.setId(folderId);
        createdEventType.setParentFolderId(parentFolderIdType);
        if (mi.getType() == MailItem.Type.FOLDER) {
            FolderIdType fldrIdType = new FolderIdType();
            fldrIdType.setId(itemId);
            createdEventType.setFolderId(fldrIdType);
        } else {
            ItemIdType itemIdType = new ItemIdType();
            itemIdType.setId(itemId);
            createdEventType.setItemId(itemIdType);
        }
        createdEventType.setWatermark(String.valueOf(mi.getChangeDate()));
        return createdEventType;
    }

    /**
     * Deleted event from a stored item, with bare ids and no owner prefix.
     */
    public static BaseObjectChangedEventType createDeletedEventType(EwsItem mi) {
        BaseObjectChangedEventType delEventType = new BaseObjectChangedEventType();
        FolderIdType parentFolderIdType = new FolderIdType();
        parentFolderIdType.setId(String.valueOf(mi.getFolderId()));
        delEventType.setParentFolderId(parentFolderIdType);
        if (mi.getType() == MailItem.Type.FOLDER) {
            FolderIdType fldrIdType = new FolderIdType();
            fldrIdType.setId(String.valueOf(mi.getId()));
            delEventType.setFolderId(fldrIdType);
        } else {
            ItemIdType itemIdType = new ItemIdType();
            itemIdType.setId(String.valueOf(mi.getId()));
            delEventType.setItemId(itemIdType);
        }
        delEventType.setWatermark(String.valueOf(mi.getChangeDate()));
        return delEventType;
    }

    /**
     * Moved event. For items, OldItemId and ItemId are the same id object. For folders, only
     * OldFolderId is set, to the folder's current id.
     */
    public static MovedCopiedEventType createMovedEventType(EwsItem mi, int maxFolderTracking, String ownerId) {
        String folderId = getSharedEntityId(mi.getFolderId(), ownerId);
        String itemId =  getSharedEntityId(mi.getId(), ownerId);
        // The old parent is the folder ItemUtil.getPrevFolderAtModseq finds one sequence before
        // the current one; sequence 42 looks up 41 in the item's previous-folder record, bounded
        // by maxFolderTracking.
        String olfFoldr = getSharedEntityId(ItemUtil.getPrevFolderAtModseq(mi.getModifiedSequence() - 1, mi.getPrevFolders(), maxFolderTracking), ownerId);
        MovedCopiedEventType movEventType = new MovedCopiedEventType();
        if (mi.getType() == MailItem.Type.FOLDER) {
            FolderIdType fldrIdType = new FolderIdType();
            fldrIdType.setId(itemId);
            movEventType.setOldFolderId(fldrIdType);
        } else {
            ItemIdType itemIdType =  new ItemIdType();
            itemIdType.setId(itemId);
            movEventType.setOldItemId(itemIdType);
            movEventType.setItemId(itemIdType);
        }
        FolderIdType parentFolderIdType = new FolderIdType();
        parentFolderIdType.setId(folderId);
        movEventType.setParentFolderId(parentFolderIdType);
        FolderIdType oldFolderIdType = new FolderIdType();
        oldFolderIdType.setId(olfFoldr);
        movEventType.setOldParentFolderId(oldFolderIdType);
        movEventType.setWatermark(String.valueOf(mi.getChangeDate()));
        return movEventType;
    }

    /**
     * Deleted event built from raw ids, with owner prefixes.
     */
    public static BaseObjectChangedEventType createDeletedEventType(int id, int folderId, String ownerId) {
        BaseObjectChangedEventType delEventType = new BaseObjectChangedEventType();
        String foldId = getSharedEntityId(folderId, ownerId);
        String itmId = getSharedEntityId(id, ownerId);
        FolderIdType parentFolderIdType = new FolderIdType();
        parentFolderIdType.setId(foldId);
        delEventType.setParentFolderId(parentFolderIdType);
        ItemIdType itemIdType = new ItemIdType();
        itemIdType.setId(itmId);
        delEventType.setItemId(itemIdType);
        // The watermark is the current time in whole seconds cast to int, so 5,000 ms gives "5";
        // the other event builders use the item's change date instead.
        String modTime = String.valueOf((int)(System.currentTimeMillis() / 1000));
        delEventType.setWatermark(modTime);
        return delEventType;
    }

    /**
     * The streaming failure also reports the connection as CLOSED.
     */
    public static GetStreamingEventsResponseType buildGetStreamingEventsFailureResponse(String message, ResponseCodeType code) {
        GetStreamingEventsResponseType resp = new GetStreamingEventsResponseType();
        ArrayOfResponseMessagesType arrayRespMsg = new ArrayOfResponseMessagesType();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = arrayRespMsg.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage();
        ObjectFactory objFactory = new ObjectFactory();
        GetStreamingEventsResponseMessageType respMsg = objFactory.createGetStreamingEventsResponseMessageType();
        respMsg.setMessageText(message);
        respMsg.setResponseClass(ResponseClassType.ERROR);
        respMsg.setResponseCode(code);
        respMsg.setConnectionStatus(ConnectionStatusType.CLOSED);
        respMsgList.add(objFactory.createArrayOfResponseMessagesTypeGetStreamingEventsResponseMessage(respMsg));
        resp.setResponseMessages(arrayRespMsg);
        return resp;
    }

    /**
     * Answers a CategoryList request on the calendar folder with the XML UserUtil.createCategory
     * builds from the tags. The message is added to the array before it is filled; the array holds
     * the same object, so the later setters still show.
     */
    public static GetUserConfigurationResponseType buildGetUserConfigurationForCatgs(List<Tag> tags, String emailAddress) {
        GetUserConfigurationResponseType resp = new GetUserConfigurationResponseType();
        ArrayOfResponseMessagesType arrayRespMsg = new ArrayOfResponseMessagesType();
        ObjectFactory objFactory = new ObjectFactory();
        GetUserConfigurationResponseMessageType userConfigResp = objFactory.createGetUserConfigurationResponseMessageType();
        userConfigResp.setResponseClass(ResponseClassType.SUCCESS);
        userConfigResp.setResponseCode(ResponseCodeType.NO_ERROR);
        arrayRespMsg.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().add(objFactory.createArrayOfResponseMessagesTypeGetUserConfigurationResponseMessage(userConfigResp));
        UserConfigurationType userConfigType = new UserConfigurationType();
        DistinguishedFolderIdType fIdType = new DistinguishedFolderIdType();
        fIdType.setId(DistinguishedFolderIdNameType.CALENDAR);
        EmailAddressType adrType = new EmailAddressType();
        adrType.setEmailAddress(emailAddress);
        UserConfigurationNameType nameType = new UserConfigurationNameType();
        nameType.setName("CategoryList");
        nameType.setDistinguishedFolderId(fIdType);
        userConfigType.setUserConfigurationName(nameType);
        userConfigResp.setUserConfiguration(userConfigType);
        String data = UserUtil.createCategory(tags);
        // The category XML declares UTF-8, so it is encoded as UTF-8.
        userConfigType.setXmlData(data.getBytes(StandardCharsets.UTF_8));
        resp.setResponseMessages(arrayRespMsg);
        return resp;
    }

    /**
     * This failure reports ERROR_INTERNAL_SERVER_ERROR and sets no message text.
     */
    public static GetUserConfigurationResponseType buildGetUserConfigFailureResponse(String message, ResponseCodeType code) {
        GetUserConfigurationResponseType resp = new GetUserConfigurationResponseType();
        ArrayOfResponseMessagesType arrayRespMsg = new ArrayOfResponseMessagesType();
        ObjectFactory objFactory = new ObjectFactory();
        GetUserConfigurationResponseMessageType userConfigResp =  objFactory.createGetUserConfigurationResponseMessageType();
        userConfigResp.setResponseClass(ResponseClassType.ERROR);
        userConfigResp.setResponseCode(ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
        arrayRespMsg.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().add(objFactory.createArrayOfResponseMessagesTypeGetUserConfigurationResponseMessage(userConfigResp));
        resp.setResponseMessages(arrayRespMsg);
        return resp;
    }

    /**
     * An update of the category list is acknowledged with a plain success message.
     */
    public static UpdateUserConfigurationResponseType buildUpdateUserConfigurationForCatgs(String emailAddress) {
        UpdateUserConfigurationResponseType resp = new UpdateUserConfigurationResponseType();
        ArrayOfResponseMessagesType arrayRespMsg = new ArrayOfResponseMessagesType();
        ObjectFactory objFactory = new ObjectFactory();
        UpdateUserConfigurationResponseMessageType msg = new UpdateUserConfigurationResponseMessageType();
        msg.setResponseClass(ResponseClassType.SUCCESS);
        msg.setResponseCode(ResponseCodeType.NO_ERROR);
        arrayRespMsg.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().add(objFactory.createArrayOfResponseMessagesTypeUpdateUserConfigurationResponseMessage(msg));
        resp.setResponseMessages(arrayRespMsg);
        return resp;
    }

    /**
     * Update failure with the given code and text, wrapped as an
     * UpdateUserConfigurationResponseMessage.
     */
    public static UpdateUserConfigurationResponseType buildUpdateUserConfigFailureResponse(String errorMsg, ResponseCodeType code) {
        UpdateUserConfigurationResponseType resp = new UpdateUserConfigurationResponseType();
        ArrayOfResponseMessagesType arrayRespMsg = new ArrayOfResponseMessagesType();
        ObjectFactory objFactory = new ObjectFactory();
        UpdateUserConfigurationResponseMessageType msg = new UpdateUserConfigurationResponseMessageType();
        msg.setResponseClass(ResponseClassType.ERROR);
        msg.setResponseCode(code);
        msg.setMessageText(errorMsg);
        arrayRespMsg.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().add(objFactory.createArrayOfResponseMessagesTypeUpdateUserConfigurationResponseMessage(msg));
        resp.setResponseMessages(arrayRespMsg);
        return resp;
    }

    // Items of a shared mailbox are addressed as "<ownerId>_<id>".
    private static String getSharedEntityId(int entityId, String ownerId) {
        // A null or empty owner gives the bare number: 42 becomes "42", or "abc_42" with owner
        // "abc".
        if(!StringUtil.isNullOrEmpty(ownerId)){
            return ownerId + "_" + String.valueOf(entityId);
        }
        return String.valueOf(entityId);
    }

    /**
     * Streaming success sets class SUCCESS and connection status OK but no response code.
     */
    public static GetStreamingEventsResponseType buildGetStreamingEventsSuccessResponse() {
        GetStreamingEventsResponseType resp = new GetStreamingEventsResponseType();
        ArrayOfResponseMessagesType arrayRespMsg = new ArrayOfResponseMessagesType();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = arrayRespMsg.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage();
        ObjectFactory objFactory = new ObjectFactory();
        GetStreamingEventsResponseMessageType respMsg = objFactory.createGetStreamingEventsResponseMessageType();
        respMsg.setResponseClass(ResponseClassType.SUCCESS);
        respMsg.setConnectionStatus(ConnectionStatusType.OK);
        respMsgList.add(objFactory.createArrayOfResponseMessagesTypeGetStreamingEventsResponseMessage(respMsg));
        resp.setResponseMessages(arrayRespMsg);
        return resp;
    }
}
