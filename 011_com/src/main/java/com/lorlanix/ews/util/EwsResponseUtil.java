/*
 * Converts mailbox-side objects (contacts, messages, invites and their recurrence rules, folders,
 * ACL rights and free/busy intervals) into the JAXB types used to build EWS responses. Every
 * method is static and keeps no shared state; most create their own schema ObjectFactory per call
 * and return a new object. The parseTime overloads are the shared time helpers: the attendee,
 * occurrence and recurrence builders all route epoch milliseconds through them. setRecurData first
 * chooses one recurrence pattern from the invite's rule and then hands off to setRecurrenceRange
 * for the end-date, numbered or no-end range. setEffectiveRights and setItemEffectiveRights test
 * the viewer, manager and admin rights predicates in that order, so the broadest matching level is
 * the one that ends up on the result.
 */
package com.lorlanix.ews.util;

import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.FolderInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.types.AbsoluteMonthlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.AbsoluteYearlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfEmailAddressesType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfFoldersType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRecipientsType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfStringsType;
import com.microsoft.schemas.exchange.services._2006.types.AttachmentIdType;
import com.microsoft.schemas.exchange.services._2006.types.AttendeeType;
import com.microsoft.schemas.exchange.services._2006.types.BaseFolderType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarFolderType;
import com.microsoft.schemas.exchange.services._2006.types.CompleteNameType;
import com.microsoft.schemas.exchange.services._2006.types.ContactsFolderType;
import com.microsoft.schemas.exchange.services._2006.types.DailyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.DayOfWeekIndexType;
import com.microsoft.schemas.exchange.services._2006.types.DayOfWeekType;
import com.microsoft.schemas.exchange.services._2006.types.DeletedOccurrenceInfoType;
import com.microsoft.schemas.exchange.services._2006.types.EffectiveRightsType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressKeyType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.EndDateRecurrenceRangeType;
import com.microsoft.schemas.exchange.services._2006.types.FileAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.FolderType;
import com.microsoft.schemas.exchange.services._2006.types.ImAddressDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.ImAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.ImAddressKeyType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.MeetingCancellationMessageType;
import com.microsoft.schemas.exchange.services._2006.types.MeetingRequestMessageType;
import com.microsoft.schemas.exchange.services._2006.types.MeetingResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;
import com.microsoft.schemas.exchange.services._2006.types.NoEndRecurrenceRangeType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfAttachmentsType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfAttendeesType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfDeletedOccurrencesType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfOccurrenceInfoType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfPropertyValuesType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfResponseObjectsType;
import com.microsoft.schemas.exchange.services._2006.types.NumberedRecurrenceRangeType;
import com.microsoft.schemas.exchange.services._2006.types.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.types.OccurrenceInfoType;
import com.microsoft.schemas.exchange.services._2006.types.PhoneNumberDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.PhoneNumberDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.PhoneNumberKeyType;
import com.microsoft.schemas.exchange.services._2006.types.PhysicalAddressDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.PhysicalAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.PhysicalAddressKeyType;
import com.microsoft.schemas.exchange.services._2006.types.RecurrenceType;
import com.microsoft.schemas.exchange.services._2006.types.RelativeMonthlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.RelativeYearlyRecurrencePatternType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.SingleRecipientType;
import com.microsoft.schemas.exchange.services._2006.types.TargetFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.TaskRecurrenceType;
import com.microsoft.schemas.exchange.services._2006.types.TasksFolderType;
import com.microsoft.schemas.exchange.services._2006.types.WeeklyRecurrencePatternType;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.WellKnownTimeZones;
import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZWeekDay;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.fb.FreeBusy.Interval;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.CalendarItem.ReplyInfo;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.Contact.Attachment;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.Recurrence.IRecurrence;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mailbox.calendar.ZRecur;
import com.lorlanix.cs.mailbox.calendar.ZRecur.Frequency;
import com.lorlanix.cs.mailbox.calendar.ZRecur.ZWeekDayNum;
import com.lorlanix.zimbrasync.util.SyncUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.mail.internet.InternetAddress;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This class contains methods that are required for creating EWS type object from ZCS type object.
 */
public final class EwsResponseUtil
{
	/**
	 * Copies each tag string, in order, into an EWS string array; a null tag array yields null
	 * rather than an empty array, so callers can leave the categories element out.
	 */
	public static ArrayOfStringsType createTagRespObj(String[] tags)
	{
		// An empty, non-null array still reaches this branch and returns an empty
		// ArrayOfStringsType, not null.
		if (tags != null)
		{
			ObjectFactory typeFactory = new ObjectFactory();
			ArrayOfStringsType categories = typeFactory.createArrayOfStringsType();

			for (String tag : tags)
			{
				categories.getString().add(tag);
			}
			return categories;
		}
		return null;
	}
	
	/**
	 * Builds one FileAttachmentType per contact attachment and returns null when the contact
	 * reports no attachment list; an empty list gives an empty container. The attachment id joins
	 * the contact id and attachment name with underscores, prefixed by ownerId and another
	 * underscore when an owner is given, e.g. contact 42 with attachment "image" becomes
	 * "42_image" or "owner_42_image".
	 */
	public static NonEmptyArrayOfAttachmentsType populateWithContactAttachmentData(Contact zContact, String ownerId) throws IOException
	{
		List<Attachment> contactAttachments = zContact.getAttachments();
        if (contactAttachments != null)
        {
            NonEmptyArrayOfAttachmentsType attachmentList = new NonEmptyArrayOfAttachmentsType();
            for(Contact.Attachment atm : contactAttachments)
            {
                FileAttachmentType attachType = new FileAttachmentType();
                AttachmentIdType idType = new AttachmentIdType();
                // StringUtil.isNullOrEmpty treats both null and "" as no owner, so an empty owner
                // id never produces a leading underscore.
                if(StringUtil.isNullOrEmpty(ownerId)) {
                    idType.setId(zContact.getId() + "_" + atm.getName());
                } else {
                    idType.setId(ownerId + "_" + zContact.getId() + "_" + atm.getName());
                }
                attachType.setAttachmentId(idType);
                // Every attachment gets this same fixed display name, whatever its stored name;
                // only the id carries the stored name.
                attachType.setName("ContactPicture.jpg");
                attachmentList.getItemAttachmentOrFileAttachment().add(attachType);
            }
            return attachmentList;
        }
        return null;		
	}
	
	/**
	 * Maps the contact's name attributes one to one onto CompleteNameType; any attribute the
	 * contact lacks is passed through as whatever get returns for it, so the matching EWS field is
	 * left as that value.
	 */
	public static CompleteNameType setCompleteName(Contact zContact)
	{
		CompleteNameType completeNameType = new CompleteNameType ();
		completeNameType.setFirstName(zContact.get(ContactConstants.A_firstName));
		completeNameType.setLastName(zContact.get(ContactConstants.A_lastName));
		completeNameType.setFullName(zContact.get(ContactConstants.A_fullName));
		completeNameType.setInitials(zContact.get(ContactConstants.A_initials));
		completeNameType.setMiddleName(zContact.get(ContactConstants.A_middleName));
		completeNameType.setNickname(zContact.get(ContactConstants.A_nickname));
		completeNameType.setSuffix(zContact.get(ContactConstants.A_nameSuffix));
		// The EWS Title field is filled from the contact's name prefix attribute, not from a job
		// title.
		completeNameType.setTitle(zContact.get(ContactConstants.A_namePrefix));

		return completeNameType;
	}
	
	/**
	 * Emits up to three email entries keyed EMAIL_ADDRESS_1..3, each only when the matching
	 * contact attribute is present, so a contact with only a second address yields a single
	 * EMAIL_ADDRESS_2 entry and a contact with none yields an empty dictionary.
	 */
	public static EmailAddressDictionaryType fillWithEmailAddrs(Contact zContact) {
		ObjectFactory typeFactory = new ObjectFactory ();
		EmailAddressDictionaryType emailAddrType = typeFactory.createEmailAddressDictionaryType();

		// The first entry object is created before its check; when the first address is absent it
		// is simply never added, and later entries each get a fresh object so no entry is shared
		// or overwritten.
		EmailAddressDictionaryEntryType entryType = typeFactory.createEmailAddressDictionaryEntryType();
		if (zContact.get(ContactConstants.A_email) != null) {
			entryType.setKey(EmailAddressKeyType.EMAIL_ADDRESS_1);
			entryType.setValue(zContact.get(ContactConstants.A_email));
			emailAddrType.getEntry().add(entryType);
		}

		if (zContact.get(ContactConstants.A_email2) != null) {
			entryType = typeFactory.createEmailAddressDictionaryEntryType();
			entryType.setKey(EmailAddressKeyType.EMAIL_ADDRESS_2);
			entryType.setValue(zContact.get(ContactConstants.A_email2));
			emailAddrType.getEntry().add(entryType);
		}

		if (zContact.get(ContactConstants.A_email3) != null) {
			entryType = typeFactory.createEmailAddressDictionaryEntryType();
			entryType.setKey(EmailAddressKeyType.EMAIL_ADDRESS_3);
			entryType.setValue(zContact.get(ContactConstants.A_email3));
			emailAddrType.getEntry().add(entryType);
		}
		
		return emailAddrType;
	}
	
	/**
	 * Always adds exactly three entries, BUSINESS, HOME and OTHER, in that order, even when every
	 * field of an address is absent; each field is copied straight from the matching work, home or
	 * other contact attribute.
	 */
	public static PhysicalAddressDictionaryType fillWithPhysicalAddrInfos(Contact zContact) {
		ObjectFactory typeFactory = new ObjectFactory();
		PhysicalAddressDictionaryType addrType = typeFactory.createPhysicalAddressDictionaryType();

		// Each dictionary entry is a new object; reusing one instance across keys would make all
		// three list positions point at the last address written.
		PhysicalAddressDictionaryEntryType entry = typeFactory.createPhysicalAddressDictionaryEntryType();
		entry.setKey(PhysicalAddressKeyType.BUSINESS);
		entry.setCity(zContact.get(ContactConstants.A_workCity));
		entry.setCountryOrRegion(zContact.get(ContactConstants.A_workCountry));
		entry.setPostalCode(zContact.get(ContactConstants.A_workPostalCode));
		entry.setState(zContact.get(ContactConstants.A_workState));
		entry.setStreet(zContact.get(ContactConstants.A_workStreet));
		addrType.getEntry().add(entry);

		entry = typeFactory.createPhysicalAddressDictionaryEntryType();
		entry.setKey(PhysicalAddressKeyType.HOME);
		entry.setCity(zContact.get(ContactConstants.A_homeCity));
		entry.setCountryOrRegion(zContact.get(ContactConstants.A_homeCountry));
		entry.setPostalCode(zContact.get(ContactConstants.A_homePostalCode));
		entry.setState(zContact.get(ContactConstants.A_homeState));
		entry.setStreet(zContact.get(ContactConstants.A_homeStreet));
		addrType.getEntry().add(entry);

		entry = typeFactory.createPhysicalAddressDictionaryEntryType();
		entry.setKey(PhysicalAddressKeyType.OTHER);
		entry.setCity(zContact.get(ContactConstants.A_otherCity));
		entry.setCountryOrRegion(zContact.get(ContactConstants.A_otherCountry));
		entry.setPostalCode(zContact.get(ContactConstants.A_otherPostalCode));
		entry.setState(zContact.get(ContactConstants.A_otherState));
		entry.setStreet(zContact.get(ContactConstants.A_otherStreet));
		addrType.getEntry().add(entry);
		
		return addrType;
	}
	
	/**
	 * Same pattern as the email dictionary: up to three IM entries keyed IM_ADDRESS_1..3, each
	 * added only when the attribute exists, with a new entry object per key.
	 */
	public static ImAddressDictionaryType fillWithImAddrInfos(Contact zContact) {
		ObjectFactory typeFactory = new ObjectFactory();
		ImAddressDictionaryType imAddrDictType = typeFactory.createImAddressDictionaryType();
		ImAddressDictionaryEntryType imAddrDictEntryType = null;
				
		if (zContact.get(ContactConstants.A_imAddress1) != null) {
			imAddrDictEntryType = typeFactory.createImAddressDictionaryEntryType();
			imAddrDictEntryType.setKey(ImAddressKeyType.IM_ADDRESS_1);
			imAddrDictEntryType.setValue(zContact.get(ContactConstants.A_imAddress1));
			imAddrDictType.getEntry().add(imAddrDictEntryType);
		}

		if (zContact.get(ContactConstants.A_imAddress2) != null) {
			imAddrDictEntryType = typeFactory.createImAddressDictionaryEntryType();
			imAddrDictEntryType.setKey(ImAddressKeyType.IM_ADDRESS_2);
			imAddrDictEntryType.setValue(zContact.get(ContactConstants.A_imAddress2));
			imAddrDictType.getEntry().add(imAddrDictEntryType);
		}

		if (zContact.get(ContactConstants.A_imAddress3) != null) {
			imAddrDictEntryType = typeFactory.createImAddressDictionaryEntryType();
			imAddrDictEntryType.setKey(ImAddressKeyType.IM_ADDRESS_3);
			imAddrDictEntryType.setValue(zContact.get(ContactConstants.A_imAddress3));
			imAddrDictType.getEntry().add(imAddrDictEntryType);
		}
		
		return imAddrDictType;
	}
		
	/**
	 * Adds one phone entry per present contact attribute in the fixed order below; absent
	 * attributes add nothing, so the dictionary size ranges from zero to fifteen.
	 */
	public static PhoneNumberDictionaryType fillWithContactPhoneNumbers(Contact zContact) {
		ObjectFactory typeFactory = new ObjectFactory ();
		PhoneNumberDictionaryType phNoType = typeFactory.createPhoneNumberDictionaryType();
		
		setIfNotNull(zContact, ContactConstants.A_workPhone, PhoneNumberKeyType.BUSINESS_PHONE, phNoType);
		setIfNotNull(zContact, ContactConstants.A_workPhone2, PhoneNumberKeyType.BUSINESS_PHONE_2, phNoType);
		setIfNotNull(zContact, ContactConstants.A_workFax, PhoneNumberKeyType.BUSINESS_FAX, phNoType);
		setIfNotNull(zContact, ContactConstants.A_companyPhone, PhoneNumberKeyType.COMPANY_MAIN_PHONE, phNoType); 
		setIfNotNull(zContact, ContactConstants.A_assistantPhone, PhoneNumberKeyType.ASSISTANT_PHONE, phNoType);
		setIfNotNull(zContact, ContactConstants.A_homePhone, PhoneNumberKeyType.HOME_PHONE, phNoType);
		setIfNotNull(zContact, ContactConstants.A_homePhone2, PhoneNumberKeyType.HOME_PHONE_2, phNoType);
		setIfNotNull(zContact, ContactConstants.A_homeFax, PhoneNumberKeyType.HOME_FAX, phNoType);
		setIfNotNull(zContact, ContactConstants.A_otherPhone, PhoneNumberKeyType.OTHER_TELEPHONE, phNoType);
		setIfNotNull(zContact, ContactConstants.A_otherFax, PhoneNumberKeyType.OTHER_FAX, phNoType);
		setIfNotNull(zContact, ContactConstants.A_callbackPhone, PhoneNumberKeyType.CALLBACK, phNoType); 
		setIfNotNull(zContact, ContactConstants.A_pager, PhoneNumberKeyType.PAGER, phNoType);
		setIfNotNull(zContact, ContactConstants.A_carPhone, PhoneNumberKeyType.CAR_PHONE, phNoType);
		setIfNotNull(zContact, ContactConstants.A_mobilePhone, PhoneNumberKeyType.MOBILE_PHONE, phNoType);
		// The work phone attribute is read a second time here, so a contact with a work phone gets
		// two entries carrying the same number, one keyed BUSINESS_PHONE and one keyed
		// PRIMARY_PHONE.
		setIfNotNull(zContact, ContactConstants.A_workPhone, PhoneNumberKeyType.PRIMARY_PHONE, phNoType); 

		return phNoType;
	}
	
	/**
	 * Reads one contact attribute and appends a keyed phone entry only when the value is non-null;
	 * an empty string is non-null and is therefore still added.
	 */
	private static void setIfNotNull(Contact zContact, String zKey, PhoneNumberKeyType keyType, PhoneNumberDictionaryType phNoType) {
		PhoneNumberDictionaryEntryType entry = new PhoneNumberDictionaryEntryType();
		String value = zContact.get(zKey);
		if (value != null){
			entry.setKey(keyType);
			entry.setValue(value);
			phNoType.getEntry().add(entry);
		}
	}
	
	/**
	 * Turns each address into an EWS mailbox with the address, the personal display name (possibly
	 * null when the address has none) and routing type SMTP, preserving the input order.
	 */
	public static ArrayOfRecipientsType setRecipientEmailAddress(ObjectFactory typeFactory, InternetAddress[] toRecipients)
	{
		ArrayOfRecipientsType recipients = typeFactory.createArrayOfRecipientsType();
		for (InternetAddress ia : toRecipients)
		{
			EmailAddressType eat = new EmailAddressType();
			eat.setEmailAddress(ia.getAddress());
			eat.setName(ia.getPersonal());
			// Every recipient is labelled SMTP regardless of what kind of address the
			// InternetAddress holds.
			eat.setRoutingType("SMTP");
			recipients.getMailbox().add(eat);
		}
		return recipients;
	}
	
	/**
	 * Splits a comma-separated value into an EWS string array without trimming. String.split drops
	 * trailing empty segments but keeps inner ones, so "a,,b" gives ["a","","b"], "a,b," gives
	 * ["a","b"] and "" gives [""].
	 */
	public static ArrayOfStringsType setArrayOfStrings(String value)
	{
		// A null value throws NullPointerException here; callers must pass a non-null string.
		String[] temp = value.split(",");
		List<String> imAddrList = new ArrayList<String>();
		for(String im : temp)
		{
			imAddrList.add(im);
		}

		ObjectFactory typeFactory = new ObjectFactory();
		ArrayOfStringsType propertyTypes = typeFactory.createArrayOfStringsType();
		propertyTypes.getString().addAll(imAddrList);
		
		return propertyTypes;
	}
	
	/**
	 * Like setArrayOfStrings but appends the split values to an existing array, creating a new one
	 * only when propertyTypes is null; the returned object is the same instance that was passed in
	 * whenever one was passed.
	 */
	public static ArrayOfStringsType addToArrayOfStrings(ArrayOfStringsType propertyTypes, String value) {
		String[] temp = value.split(",");
		List<String> imAddrList = new ArrayList<String>();
		for (String im : temp) {
			imAddrList.add(im);
		}

		ObjectFactory typeFactory = new ObjectFactory();
		// Because the caller's array is mutated in place, calling this twice with the same value
		// appends the values twice; duplicates are not filtered.
		propertyTypes = (propertyTypes == null) ? typeFactory.createArrayOfStringsType() : propertyTypes;
		propertyTypes.getString().addAll(imAddrList);
		return propertyTypes;
	}
	
	/**
	 * Splits a comma-separated value into an EWS property-value array, dropping empty segments, so
	 * "a,,b" yields ["a","b"] and ",," yields an empty array.
	 */
	public static NonEmptyArrayOfPropertyValuesType setArrayOfPropertyValuesType(String value)
	{		
		String[] temp = value.split(",");
		List<String> valList = new ArrayList<String>();
		for(String val : temp)
		{
			// Skipping empty segments here is what distinguishes this method from
			// setArrayOfStrings, which keeps inner empty strings.
			if(StringUtil.isNullOrEmpty(val))
			{
				continue;
			}
			valList.add(val);
		}
		ObjectFactory typeFactory = new ObjectFactory();
		ArrayOfStringsType propertyTypes = typeFactory.createArrayOfStringsType();
		//Add to the Strings String List which is part of ArrayOfStrings Type
		propertyTypes.getString().addAll(valList);

		//Add the values to the property values array
		NonEmptyArrayOfPropertyValuesType propValues = typeFactory.createNonEmptyArrayOfPropertyValuesType();
		// Only the filtered list is returned, inside the property-values container.
		propValues.getValue().addAll(valList);
		return propValues;
	}

	/**
	 * Method to parse the time as per GMT.
	 * @param timeInMillis time in millisecond.
	 * @return XMLGregorianCalendar time in GMT
	 */
	public static XMLGregorianCalendar parseTime(long timeInMillis) {
		// Delegates with unsetTimeZone true, so the result has no time zone and no milliseconds
		// but still shows the wall-clock time in GMT.
		return parseTime(timeInMillis, true);
	}
	
	/**
	 * Renders epoch milliseconds as an XML calendar in GMT; when unsetTimeZone is true the zone
	 * offset and milliseconds are removed so the value serialises without the trailing zone and
	 * fractional seconds. Returns null if no DatatypeFactory can be created.
	 */
	public static XMLGregorianCalendar parseTime(long timeInMillis, boolean unsetTimeZone) {
		GregorianCalendar gCal = new GregorianCalendar();
		// The calendar zone is fixed to GMT before the instant is set, so the field values are GMT
		// wall-clock values regardless of the server's default zone.
		gCal.setTimeZone(TimeZone.getTimeZone("GMT"));

		gCal.setTimeInMillis(timeInMillis);
		XMLGregorianCalendar end = null;

		try {
			end = DatatypeFactory.newInstance().newXMLGregorianCalendar(gCal);
			// Clearing the zone only drops the offset; the hour and minute fields stay in GMT and
			// are not shifted to any other zone.
			if(unsetTimeZone) {
				end.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
				end.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
			}
		} catch (DatatypeConfigurationException e) {
			// On failure the exception is logged and null is returned, so callers that dereference
			// the result must be prepared for null.
			LorlanixLog.ews.info("Error creating XMLGregorianCalendar. "
					+ LogUtil.getStackTrace(e));
		}

		// Null only when the DatatypeFactory could not be created.
		return end;
	}
	
	/**
	 * Method to parse the time as per specified Timezone.
	 * @param timeInMillis time in millisecond.
	 * @param tzId lorlanix time zone id.
	 * @return XMLGregorianCalendar time in specified timezone
	 */
	public static XMLGregorianCalendar parseTime(long timeInMillis, String tzId) {
		// Produces a date-only XML calendar in the named zone: the day is computed in tzId and
		// then the hour, minute and second are cleared, while the zone offset remains. For
		// example, an instant at 23:30 GMT rendered in a zone two hours ahead falls on the next
		// calendar day.
		GregorianCalendar gCal = new GregorianCalendar();
		
		// A null or empty zone id falls back to GMT; TimeZone.getTimeZone also returns GMT for ids
		// it does not recognise, so an unknown name gives the same result as an empty one.
		if(StringUtil.isNullOrEmpty(tzId)) tzId = "GMT";
		
		// The zone must be set before the instant so that the date fields are computed in that
		// zone.
		gCal.setTimeZone(TimeZone.getTimeZone(tzId));
		gCal.setTimeInMillis(timeInMillis);
		
		XMLGregorianCalendar end = null;

		try {
			end = DatatypeFactory.newInstance().newXMLGregorianCalendar(gCal);
			// Only the time-of-day fields are cleared; the zone offset and any milliseconds are
			// left on the value.
			end.setTime(DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED);
		} catch (DatatypeConfigurationException e) {
			LorlanixLog.ews.info("Error creating XMLGregorianCalendar. ", e.getMessage());
		}

		return end;
	}

	/**
	 * Method to parse the time as per specified TimeZone offset.
	 * @param timeInMillis time in millisecond.
	 * @param offset TimeZone offset in minutes
	 * @return XMLGregorianCalendar time in a zone with the given offset, without time zone information
	 */
	public static XMLGregorianCalendar parseTime(long timeInMillis, int offset) {
		GregorianCalendar gCal = new GregorianCalendar();
		// The offset is given in minutes and TimeZone works in milliseconds, so it is scaled by 60
		// 000 (e.g. 330 minutes becomes 19 800 000 ms) and the first zone id that has that raw
		// offset is used.
		String[] tzs = TimeZone.getAvailableIDs(offset*60*1000);
		if(tzs!=null && tzs.length > 0) {
			// When no zone id has that raw offset the calendar keeps the JVM default zone, so the
			// wall-clock fields then follow the server's zone rather than the offset.
			gCal.setTimeZone(TimeZone.getTimeZone(tzs[0]));
		}
		gCal.setTimeInMillis(timeInMillis);
		XMLGregorianCalendar end = null;

		try {
			end = DatatypeFactory.newInstance().newXMLGregorianCalendar(gCal);
			end.setTimezone(offset);
			end.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
			end.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
		} catch (DatatypeConfigurationException e) {
			LorlanixLog.ews.info("Error creating XMLGregorianCalendar. "
					+ e.getMessage());
		}

		return end;
	}

	/**
	 * Method to parse the time as per GMT, but includes the time zone
	 * information as well which the previous method don't do.
	 *
	 * @param timeInMillis time in millisecond.
	 * @return XMLGregorianCalendar time in GMT
	 */
	public static XMLGregorianCalendar parseTimeGmt(long timeInMillis) throws DatatypeConfigurationException {
		// Unlike the parseTime overloads, keeps the zone offset and milliseconds on the result and
		// lets DatatypeConfigurationException propagate instead of returning null.
		GregorianCalendar gCal = new GregorianCalendar();
		// "Z" is not a standard Java zone id; TimeZone.getTimeZone returns GMT for unrecognised
		// ids, so this resolves to GMT.
		gCal.setTimeZone(TimeZone.getTimeZone("Z"));
		gCal.setTimeInMillis(timeInMillis);
		XMLGregorianCalendar end = DatatypeFactory.newInstance().newXMLGregorianCalendar(gCal);
		return end;
	}

	/**
	 * Returns the invite organizer as an EWS single recipient with address and common name, or
	 * null when the invite has no organizer so the caller can omit the element.
	 */
	public static SingleRecipientType createSingleRecipient(Invite details) {
				
		ZOrganizer organizer = details.getOrganizer();
		SingleRecipientType sr = null;

		if (organizer != null){
			sr = new SingleRecipientType();
			EmailAddressType email = new EmailAddressType();
			email.setEmailAddress(organizer.getAddress());
			email.setName(organizer.getCn());

			sr.setMailbox(email);
		}

		return sr;
	}

	public static NonEmptyArrayOfResponseObjectsType createResonseObjs(List<ReplyInfo> allReplies) {

		ObjectFactory typeFactory = new ObjectFactory();
		NonEmptyArrayOfResponseObjectsType responses = typeFactory.createNonEmptyArrayOfResponseObjectsType();

		return responses;
	}

	/**
	 *
	 * @param list
	 * @param isForReqAttendee
	 * @return NonEmptyArrayOfAttendeesType of required or optional attendees in the appointment.
	 * @throws DatatypeConfigurationException
	 */
	public static NonEmptyArrayOfAttendeesType populateWithAttendeeData(List<CalendarItem.ReplyInfo> list, boolean isForReqAttendee) throws DatatypeConfigurationException
	{
		ObjectFactory typeFactory = new ObjectFactory();
		NonEmptyArrayOfAttendeesType attendeeArray = typeFactory.createNonEmptyArrayOfAttendeesType();

		List<AttendeeType> attendeeList = new ArrayList<AttendeeType>();
		// Builds an EWS attendee for every reply, then keeps it only when the role fits the
		// requested kind: roles containing "REQ" for required, roles containing "OPT" for
		// optional. A role matching neither is dropped from both lists.
		for (CalendarItem.ReplyInfo replyInfo : list)
		{
			ZAttendee zA = replyInfo.getAttendee();

			AttendeeType a = typeFactory.createAttendeeType();
			EmailAddressType email = new EmailAddressType();
			email.setEmailAddress(zA.getAddress());
			email.setName(zA.getCn());
			a.setMailbox(email);
			a.setResponseType(CalendarUtil.mapToEwsMyResponseType(zA.getPartStat()));
			// The last response time comes from the reply's DTSTAMP, rendered in GMT without zone
			// or milliseconds by parseTime.
			a.setLastResponseTime(parseTime(replyInfo.getDtStamp()));

			String role = zA.getRole();
			// The role is matched by substring, not equality, so any role text containing "REQ"
			// counts as required; compare with addAttendeeData, which requires an exact match.
			if (isForReqAttendee && role.contains("REQ"))
			{
				attendeeList.add(a);
			}
			if (!isForReqAttendee && role.contains("OPT"))
			{
				attendeeList.add(a);
			}
		}

		attendeeArray.getAttendee().addAll(attendeeList);

		return attendeeArray;
	}

	/**
	 * Collects only attendees whose role text contains "CUTYPE=RES", copying address, name,
	 * response type and last response time in the same way as populateWithAttendeeData.
	 */
	public static NonEmptyArrayOfAttendeesType populateWithResourceData(List<CalendarItem.ReplyInfo> allReplies, boolean isForResource) throws DatatypeConfigurationException
	{
		ObjectFactory typeFactory = new ObjectFactory();
		NonEmptyArrayOfAttendeesType attendeeArray = typeFactory.createNonEmptyArrayOfAttendeesType();

		List<AttendeeType> attendeeList = new ArrayList<AttendeeType>();
		for (CalendarItem.ReplyInfo replyInfo : allReplies)
		{
			ZAttendee zA = replyInfo.getAttendee();
			String role = zA.getRole();

			// Replies whose role lacks this marker are skipped before any EWS object is built for
			// them.
			if (role.contains("CUTYPE=RES"))
			{
				AttendeeType a = typeFactory.createAttendeeType();
				EmailAddressType email = new EmailAddressType();
				email.setEmailAddress(zA.getAddress());
				email.setName(zA.getCn());
				a.setMailbox(email);
				a.setResponseType(CalendarUtil.mapToEwsMyResponseType(zA.getPartStat()));
				a.setLastResponseTime(parseTime(replyInfo.getDtStamp()));
				attendeeList.add(a);
			}
		}
		attendeeArray.getAttendee().addAll(attendeeList);
		return attendeeArray;
	}

	/**
	 * Copies the parsed date-time's calendar and switches the copy to GMT; the instant is
	 * unchanged, only the field values are recomputed, and the zone offset and milliseconds are
	 * kept on the result.
	 */
	public static XMLGregorianCalendar parseTime(ParsedDateTime dtTime, boolean isAllDay) throws DatatypeConfigurationException {
		GregorianCalendar apptTime = dtTime.getCalendarCopy();
		// Working on a copy means the invite's own ParsedDateTime keeps its original zone.
		apptTime.setTimeZone(TimeZone.getTimeZone("GMT"));
		XMLGregorianCalendar xmlTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(apptTime);
		return xmlTime;
	}

	/**
	 * Derives the EWS item class string from the first calendar item attached to the message:
	 * REQUEST, REPLY and CANCEL methods map to meeting classes and everything else stays
	 * "IPM.Note".
	 */
	public static String getEwsItemClass(Message zMsg) {
		String ewsItemClass = "IPM.Note";
		if(zMsg.getCalendarItemInfoIterator()!=null &&
				zMsg.getCalendarItemInfoIterator().hasNext()){
			// Only the first calendar item info is examined; a message carrying several is
			// classified by that one alone.
			Message.CalendarItemInfo calInfo = zMsg.getCalendarItemInfoIterator().next();
			if(calInfo.getInvite()==null || calInfo.getInvite().getMethod()==null) return ewsItemClass;
			String method = calInfo.getInvite().getMethod();
			if(method.equals(ICalTok.REQUEST.toString())) {
				//message type would be meeting request
				ewsItemClass = "IPM.Schedule.Meeting.Request";
			} else if(method.equals(ICalTok.REPLY.toString())) {
				// Reply outcome is inferred from subject text: "Accept:" gives positive,
				// "Decline:" gives negative, and any subject containing "Tentative" gives
				// tentative. A reply subject matching none of them keeps the plain "IPM.Note"
				// class.
				String subj = zMsg.getSubject();
				if(subj.contains("Accept:")) {
					ewsItemClass = "IPM.Schedule.Meeting.Resp.Pos";
				} else if (subj.contains("Decline:")) {
					ewsItemClass = "IPM.Schedule.Meeting.Resp.Neg";
				} else if (subj.contains("Tentative")) {
					ewsItemClass = "IPM.Schedule.Meeting.Resp.Ten";
				}
			} else if(method.equals(ICalTok.CANCEL.toString())) {
				//message type is meeting cancel
				ewsItemClass = "IPM.Schedule.Meeting.Canceled";
			} else {
				LorlanixLog.ews.debug(method+" is not supported for mesage type.");
			}
		}
		return ewsItemClass;
	}

	/**
	 * Same decision as getEwsItemClass, but returns an empty instance of the matching MessageType
	 * subclass instead of a class string; a message with no usable invite gets a plain
	 * MessageType.
	 */
	public static MessageType getEwsMsgClass(Message zMsg) {
		MessageType msgType = new MessageType();
		if(zMsg.getCalendarItemInfoIterator()!=null &&
				zMsg.getCalendarItemInfoIterator().hasNext()){
			Message.CalendarItemInfo calInfo = zMsg.getCalendarItemInfoIterator().next();
			if(calInfo.getInvite()==null || calInfo.getInvite().getMethod()==null) return msgType;
			String method = calInfo.getInvite().getMethod();
			if(method.equals(ICalTok.REQUEST.toString())) {
				//message type would be meeting request
				msgType = new MeetingRequestMessageType();
			} else if(method.equals(ICalTok.REPLY.toString())) {
				// Unlike getEwsItemClass, the subject is not inspected, so every REPLY maps to the
				// same response type whether it accepts, declines or is tentative.
				msgType = new MeetingResponseMessageType();
			} else if(method.equals(ICalTok.CANCEL.toString())) {
				//message type is meeting cancel
				msgType = new MeetingCancellationMessageType();
			} else {
				LorlanixLog.ews.debug(method+" is not supported for mesage type.");
			}
		}
		return msgType;
	}

	/**
	 * Sets recurrence data based on the recurrence type of the appointment
	 * @param recur
	 * @param inv
	 * @param recurType
	 * @param taskRecurType
	 * @param tzId
	 * @throws DatatypeConfigurationException
	 */
	public static void setRecurData(IRecurrence recur, Invite inv, RecurrenceType recurType, TaskRecurrenceType taskRecurType, String tzId) throws DatatypeConfigurationException{
        // Delegates with nativeMacClient false, so an end date built for the range keeps its zone
        // offset.
        setRecurData(recur, inv, recurType, taskRecurType, tzId, false);
	}

    /**
     * Sets recurrence data based on the recurrence type of the appointment
     * @param recur
     * @param inv
     * @param recurType
     * @param taskRecurType
     * @param tzId
     * @param nativeMacClient indicates whether the request was sent from native mac outlook
     * @throws DatatypeConfigurationException
     */
    public static void setRecurData(IRecurrence recur, Invite inv, RecurrenceType recurType, TaskRecurrenceType taskRecurType, String tzId, boolean nativeMacClient)
            throws DatatypeConfigurationException {

        WeeklyRecurrencePatternType wklyRecur = null;
        RelativeMonthlyRecurrencePatternType relMonthlyRecur = null;
        AbsoluteMonthlyRecurrencePatternType absMonthlyRecur = null;
        AbsoluteYearlyRecurrencePatternType absRecurType = null;
        RelativeYearlyRecurrencePatternType relRecurType = null;

        // Fills exactly one recurrence pattern on whichever target is non-null, recurType taking
        // precedence over taskRecurType, then sets the range; at least one of the two must be
        // non-null. When the invite has no rule nothing is set on either target.
        ZRecur zRecur = SyncUtil.getRecur(inv);
        int interval = (zRecur != null) ? zRecur.getInterval() : 0;
        //Default the interval to 1 when none is set
        if (interval == 0) {
            // A missing or zero interval becomes 1, so a rule with no INTERVAL is written as every
            // 1 day, week or month.
            interval = 1;
        }

        int count = (zRecur != null) ? zRecur.getCount() : 0;

        if (zRecur != null) {
            // WEEKLY maps straight onto a weekly pattern: each BYDAY weekday becomes one EWS day,
            // and the week start is always written as Sunday.
            if (zRecur.getFrequency() == Frequency.WEEKLY) {
                wklyRecur = new WeeklyRecurrencePatternType();
                wklyRecur.setInterval(interval);
                wklyRecur.setFirstDayOfWeek(DayOfWeekType.SUNDAY);
                //Sets week days from rrule information.
                List<ZWeekDayNum> xList = zRecur.getByDayList();
                for (ZWeekDayNum x : xList) {
                    DayOfWeekType dowType = CalendarUtil.mapToWeekName(x.mDay);
                    wklyRecur.getDaysOfWeek().add(dowType);
                }

                if(recurType != null) {
                	recurType.setWeeklyRecurrence(wklyRecur);
                } else {
                	taskRecurType.setWeeklyRecurrence(wklyRecur);
                }

            } else if (zRecur.getFrequency() == Frequency.DAILY ||
                    zRecur.getFrequency() == Frequency.HOURLY ||
                    zRecur.getFrequency() == Frequency.MINUTELY ||
                    zRecur.getFrequency() == Frequency.SECONDLY) {

                // Check if there are daysOfWeek
                if (zRecur.getByDayList().size() != 0) {
                    // A daily-or-finer rule that also lists BYDAY weekdays is written as a weekly
                    // pattern with those days, since the EWS daily pattern has no weekday list;
                    // without BYDAY it becomes a plain daily pattern with the interval.
                    wklyRecur = new WeeklyRecurrencePatternType();
                    wklyRecur.setInterval(interval);
                    List<ZWeekDayNum> xList = zRecur.getByDayList();
                    wklyRecur.setFirstDayOfWeek(DayOfWeekType.SUNDAY);
                    for (ZWeekDayNum x : xList) {
                        DayOfWeekType dowType = CalendarUtil.mapToWeekName(x.mDay);
                        wklyRecur.getDaysOfWeek().add(dowType);
                    }

                    if (count != 0) count = count / (wklyRecur.getDaysOfWeek().size());
                    if(recurType != null) {
                    	recurType.setWeeklyRecurrence(wklyRecur);
                    } else {
                    	taskRecurType.setWeeklyRecurrence(wklyRecur);
                    }
                } else {
                	// Hourly, minutely and secondly rules also land here and are expressed as
                	// daily recurrences with the same interval.
                	DailyRecurrencePatternType dailyRecur = new DailyRecurrencePatternType();
                	dailyRecur.setInterval(interval);
                	if(recurType != null) {
                		recurType.setDailyRecurrence(dailyRecur);
                	} else {
                		taskRecurType.setDailyRecurrence(dailyRecur);
                	}
                }
            } else if (zRecur.getFrequency() == Frequency.MONTHLY) {
                // MONTHLY without BYMONTHDAY becomes a relative pattern (for example "second
                // Tuesday"); with BYMONTHDAY it becomes an absolute day-of-month pattern.
                if (zRecur.getByMonthDayList().size() == 0) {
                	relMonthlyRecur = new RelativeMonthlyRecurrencePatternType();
                    relMonthlyRecur.setInterval(interval);
                    // With BYSETPOS, its first value gives the week index and the BYDAY set is
                    // collapsed: two days including Saturday or Sunday become WEEKEND_DAY, five
                    // days become WEEKDAY, seven become DAY, and any other count uses only the
                    // first listed weekday.
                    if (zRecur.getBySetPosList().size() != 0) {
                        DayOfWeekIndexType dayOfWeek = CalendarUtil.mapToWeekDayIndex(zRecur.getBySetPosList().get(0));
                        relMonthlyRecur.setDayOfWeekIndex(dayOfWeek);
                        //For exchange datas must be WeekendDay,Day,Weekday
                        List<String> dayList = CalendarUtil.getDayNameList(zRecur.getByDayList());
                        // Example: BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1 has five days and is written
                        // as the last WEEKDAY of the month.
                        if (dayList.size() == 2 && (dayList.contains(ZWeekDay.SA.name()) || dayList.contains(ZWeekDay.SU.name()))) {
                            relMonthlyRecur.setDaysOfWeek(DayOfWeekType.WEEKEND_DAY);
                        } else if (dayList.size() == 5) {
                            relMonthlyRecur.setDaysOfWeek(DayOfWeekType.WEEKDAY);
                        } else if (dayList.size() == 7) {
                            relMonthlyRecur.setDaysOfWeek(DayOfWeekType.DAY);
                        } else {
                            relMonthlyRecur.setDaysOfWeek(CalendarUtil.mapToWeekName(zRecur.getByDayList().get(0).mDay));
                        }
                    }
                    //Additional handling because it doesn't have setpos data
                    if (zRecur.getBySetPosList().size() == 0 && zRecur.getByDayList().size() != 0) {

                        // Without BYSETPOS the position comes from the ordinal on the first BYDAY
                        // entry, so BYDAY=2TU gives index 2 and Tuesday; further BYDAY entries are
                        // ignored.
                        ZWeekDayNum x = zRecur.getByDayList().get(0);
                        int index = x.mOrdinal;
                        DayOfWeekType dowType = CalendarUtil.mapToWeekName(x.mDay);

                        relMonthlyRecur.setDayOfWeekIndex(CalendarUtil.mapToWeekDayIndex(index));
                        relMonthlyRecur.setDaysOfWeek(dowType);
                    }
                    if(recurType != null) {
                    	recurType.setRelativeMonthlyRecurrence(relMonthlyRecur);
                    } else {
                    	taskRecurType.setRelativeMonthlyRecurrence(relMonthlyRecur);
                    }
                } else {
                	// Absolute monthly uses only the first BYMONTHDAY value, so BYMONTHDAY=1,15 is
                	// written as day 1 alone.
                	absMonthlyRecur = new AbsoluteMonthlyRecurrencePatternType();

                    absMonthlyRecur.setInterval(interval);

                    int dayOfMonth = zRecur.getByMonthDayList().get(0);

                    absMonthlyRecur.setDayOfMonth(dayOfMonth);
                    if(recurType != null) {
                    	recurType.setAbsoluteMonthlyRecurrence(absMonthlyRecur);
                    } else {
                       	taskRecurType.setAbsoluteMonthlyRecurrence(absMonthlyRecur);
                    }
                }
            } else if (zRecur.getFrequency() == Frequency.YEARLY) {
                // YEARLY without BYSETPOS is written as an absolute yearly pattern whose day and
                // month come from the invite's start time, not from the rule.
                if (zRecur.getBySetPosList().size() == 0) {
                	absRecurType = new AbsoluteYearlyRecurrencePatternType();
                    // The start calendar is a copy, so reading its fields leaves the invite
                    // untouched.
                    java.util.Calendar cal = inv.getStartTime().getCalendarCopy();
                    absRecurType.setDayOfMonth(cal.get(java.util.Calendar.DATE));
                    // java.util.Calendar months are 0-based, hence the +1 before mapping; a start
                    // in March reads 2 and maps as month 3.
                    absRecurType.setMonth(CalendarUtil.mapToMonthName(cal.get(java.util.Calendar.MONTH) + 1));
                    if(recurType != null) {
                    	recurType.setAbsoluteYearlyRecurrence(absRecurType);
                    } else {
                    	taskRecurType.setAbsoluteYearlyRecurrence(absRecurType);
                    }
                } else {
                	// YEARLY with BYSETPOS becomes a relative yearly pattern using the same
                	// weekday collapsing as the monthly case, plus the first BYMONTH value as the
                	// month.
                	relRecurType = new RelativeYearlyRecurrencePatternType();
                    if (zRecur.getBySetPosList().size() != 0) {
                        DayOfWeekIndexType dayOfWeek = CalendarUtil.mapToWeekDayIndex(zRecur.getBySetPosList().get(0));
                        relRecurType.setDayOfWeekIndex(dayOfWeek);

                        //For exchange datas must be WeekendDay,Day,Weekday
                        List<String> dayList = CalendarUtil.getDayNameList(zRecur.getByDayList());
                        if (dayList.size() == 2 && (dayList.contains(ZWeekDay.SA.name()) || dayList.contains(ZWeekDay.SU.name()))) {
                            relRecurType.setDaysOfWeek(DayOfWeekType.WEEKEND_DAY);
                        } else if (dayList.size() == 5) {
                            relRecurType.setDaysOfWeek(DayOfWeekType.WEEKDAY);
                        } else if (dayList.size() == 7) {
                            relRecurType.setDaysOfWeek(DayOfWeekType.DAY);
                        } else {
                            relRecurType.setDaysOfWeek(CalendarUtil.mapToWeekName(zRecur.getByDayList().get(0).mDay));
                        }
                        List<Integer> monthList = zRecur.getByMonthList();
                        // The rule must carry at least one BYMONTH value here; an empty list makes
                        // get(0) throw IndexOutOfBoundsException.
                        relRecurType.setMonth(CalendarUtil.mapToMonthName(monthList.get(0)));
                    }

                    //Additional handling because it doesn't have setpos data
                    if (zRecur.getBySetPosList().size() == 0 && zRecur.getByDayList().size() != 0) {
                        ZWeekDayNum x = zRecur.getByDayList().get(0);
                        int index = x.mOrdinal;
                        DayOfWeekType dowType = CalendarUtil.mapToWeekName(x.mDay);
                        relRecurType.setDayOfWeekIndex(CalendarUtil.mapToWeekDayIndex(index));
                        relRecurType.setDaysOfWeek(dowType);
                        List<Integer> monthList = zRecur.getByMonthList();
                        relRecurType.setMonth(CalendarUtil.mapToMonthName(monthList.get(0)));
                    }

                    if(recurType != null) {
                    	recurType.setRelativeYearlyRecurrence(relRecurType);
                    } else {
                    	taskRecurType.setRelativeYearlyRecurrence(relRecurType);
                    }
                }
            }

            // The range is added only after a pattern has been chosen and only when a rule exists;
            // the same target selection as above is passed on so range and pattern end up on the
            // same object.
            if (recurType != null) {
            	setRecurrenceRange(recurType, null, zRecur, inv, tzId, nativeMacClient);
            } else {
            	setRecurrenceRange(null, taskRecurType, zRecur, inv, tzId, nativeMacClient);
            }
        }
    }

	/**
	 * Builds one occurrence entry per modified instance, with start and end in GMT and the same
	 * originalStart on every entry. The item id is "calItemId-N", prefixed by "ownerId_" when an
	 * owner is given, where N is normally the invite's mail item id.
	 */
	public static NonEmptyArrayOfOccurrenceInfoType createModInviteData(List<Invite> modInvites, int calItemId, long originalStart, String ownerId, List<Date> instances) throws DatatypeConfigurationException{
		ObjectFactory typeFactory = new ObjectFactory();
		NonEmptyArrayOfOccurrenceInfoType occurInfoType = typeFactory.createNonEmptyArrayOfOccurrenceInfoType();
		List<OccurrenceInfoType> occurenceList = new ArrayList<OccurrenceInfoType>();

		for (Invite inv:modInvites) {
			OccurrenceInfoType occurInfo = new OccurrenceInfoType();
			// parseTime with no flag drops zone and milliseconds, so these times are GMT
			// wall-clock values.
			occurInfo.setEnd(parseTime(inv.getEndTime().getCalendarCopy().getTimeInMillis()));
			occurInfo.setStart(parseTime(inv.getStartTime().getCalendarCopy().getTimeInMillis()));
			occurInfo.setOriginalStart(parseTime(originalStart));
			ItemIdType itemId = new ItemIdType();
			int uniqueId = inv.getMailItemId();
			// When an instance list is given and the invite has a recurrence id, N becomes the
			// 1-based position of that recurrence date in the list: a match at index 2 with
			// calItemId 257 gives "257-3", or "abc_257-3" for owner "abc".
			if(instances != null && inv.getRecurId() != null) {
				uniqueId = instances.indexOf(inv.getRecurId().getDt().getDate())+1;
			}
			// indexOf returns -1 when the date is absent from the list, which makes N 0; such
			// invites, and any with mail item id 0, are left out of the result.
			if(uniqueId==0) continue;
			// Only null counts as no owner here; an empty ownerId still produces a leading
			// underscore, unlike populateWithContactAttachmentData.
			if(ownerId==null) {
				itemId.setId(calItemId+"-"+uniqueId);
			} else {
				itemId.setId(ownerId+"_"+calItemId+"-"+uniqueId);
			}
			occurInfo.setItemId(itemId);
			occurenceList.add(occurInfo);
		}

		occurInfoType.getOccurrence().addAll(occurenceList);
		return occurInfoType;
	}

	/**
	 * Creates Deleted occurrences info type for the appointment
	 * @param delInvites list of deleted invites
	 * @return deleted occurrences
	 * @throws DatatypeConfigurationException
	 */
	public static NonEmptyArrayOfDeletedOccurrencesType createDelInviteData(List<Invite> delInvites, Invite defaultInviteOrNull) throws DatatypeConfigurationException{
		// Lists one deleted occurrence per invite, carrying only its start time.
		ObjectFactory typeFactory = new ObjectFactory();
		NonEmptyArrayOfDeletedOccurrencesType delOccurType = typeFactory.createNonEmptyArrayOfDeletedOccurrencesType();
		List<DeletedOccurrenceInfoType> occurenceList = new ArrayList<DeletedOccurrenceInfoType>();

		for (Invite inv:delInvites) {
			DeletedOccurrenceInfoType delOccur = new DeletedOccurrenceInfoType();
			// Passing false keeps the GMT zone offset and milliseconds on the start, unlike the
			// modified-occurrence times, which drop them.
			delOccur.setStart(parseTime(inv.getStartTime().getCalendarCopy().getTimeInMillis(), false));
			occurenceList.add(delOccur);
		}

		delOccurType.getDeletedOccurrence().addAll(occurenceList);
		return delOccurType;
	}

	/**
	 * Creates array of required or optional attendees
	 * @param attendees attendees list
	 * @param isRequired indicates whether attendee is optional/required
	 * @return array of attendees
	 */
	public static NonEmptyArrayOfAttendeesType addAttendeeData(List<ZAttendee> attendees, boolean isRequired) {

		// Like populateWithAttendeeData, but it works on bare attendees, sets no last response
		// time and matches roles by exact equality.
		ObjectFactory typeFactory = new ObjectFactory();
		NonEmptyArrayOfAttendeesType attendeeArray = typeFactory.createNonEmptyArrayOfAttendeesType();

		List<AttendeeType> attendeeList = new ArrayList<AttendeeType>();
		// Each attendee is mapped in input order; the EWS object is built before the role test, so
		// one that fails the test is just discarded.
		for (ZAttendee zA : attendees)
		{
			AttendeeType a = typeFactory.createAttendeeType();
			EmailAddressType email = new EmailAddressType();
			email.setEmailAddress(zA.getAddress());
			email.setName(zA.getCn());
			a.setMailbox(email);
			a.setResponseType(CalendarUtil.mapToEwsMyResponseType(zA.getPartStat()));
			// A role of exactly "REQ" goes to the required list and exactly "OPT" to the optional
			// list; any other role value, such as "CHAIR", lands in neither.
			if(zA.hasRole()) {
				if(isRequired && zA.getRole().equals("REQ")) {
					attendeeList.add(a);
				} else if(!isRequired && zA.getRole().equals("OPT")) {
					attendeeList.add(a);
				}
			} else {
				// An attendee with no role at all is counted as optional, so it shows up only when
				// isRequired is false.
				if(!isRequired) {
					attendeeList.add(a);
				}
			}
		}
		attendeeArray.getAttendee().addAll(attendeeList);

		return attendeeArray;
	}

    /**
     * Sets the end date, numbered or no-end recurrence range on the recurrence type.
     * @param recurType
     * @param taskRecurType
     * @param zRecur
     * @param inv
     * @param tzId
     * @param nativeMacClient
     */
	private static void setRecurrenceRange(RecurrenceType recurType, TaskRecurrenceType taskRecurType, ZRecur zRecur, Invite inv, String tzId, boolean nativeMacClient) {
		// The range start defaults to the invite start in GMT without zone; exactly one of the
		// three range kinds is then set on whichever target is non-null.
		XMLGregorianCalendar startTime = parseTime(inv.getStartTime().getCalendarCopy().getTimeInMillis());
		// For all-day events the start is converted to tzId and keeps its zone offset, so the date
		// is read in that zone rather than in GMT.
		if(inv.isAllDayEvent()) {
			ParsedDateTime pd = inv.getStartTime();
			ICalTimeZone zTzId = WellKnownTimeZones.getTimeZoneById(tzId);
			// toTimeZone is applied to the ParsedDateTime returned by inv.getStartTime();
			// getCalendarCopy is then called on it to build the start date.
			pd.toTimeZone(zTzId);
			try {
				// If the conversion fails the error is logged and the GMT start computed above is
				// kept.
				startTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(pd.getCalendarCopy());
			} catch (DatatypeConfigurationException e) {
				LorlanixLog.ews.info("Error creating XMLGregorianCalendar. "+ e.getMessage());
				if (LorlanixLog.ews.isDebugEnabled())
					LorlanixLog.ews.debug("Error creating XMLGregorianCalendar. ",e);
			}
		}
		if (LorlanixLog.ews.isDebugEnabled())
			LorlanixLog.ews.debug("Appointment start time : "+startTime);
		// UNTIL is checked before COUNT, so a rule carrying both is written as an end-date range.
		if (zRecur.getUntil() != null) {
			EndDateRecurrenceRangeType endRecurType = new EndDateRecurrenceRangeType();
			endRecurType.setStartDate(startTime);
			String endTimeTZ = null;
			// The end date's zone name comes from the well-known zone for tzId, preferring its
			// standard name and falling back to the display name; with no tzId or an unknown id it
			// stays null and parseTime then uses GMT.
			if(!StringUtil.isNullOrEmpty(tzId)) {
				ICalTimeZone icalTZ = WellKnownTimeZones.getTimeZoneById(tzId);
				if(icalTZ != null) {
					endTimeTZ = icalTZ.getStandardTzname() != null ? icalTZ.getStandardTzname() : icalTZ.getDisplayName();
				}
			}
			// The end date is date-only with a zone offset: the time of day is cleared by
			// parseTime(long, String).
			XMLGregorianCalendar endDateCal = parseTime(zRecur.getUntil().getDate().getTime(), endTimeTZ);
            // For native Mac clients the offset is removed as well, leaving a bare date.
            if(nativeMacClient) {
                endDateCal.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
            }
			endRecurType.setEndDate(endDateCal);
			if(recurType != null) {
				recurType.setEndDateRecurrence(endRecurType);
			} else {
				taskRecurType.setEndDateRecurrence(endRecurType);
			}
		} else if (zRecur.getCount()!=0){
			NumberedRecurrenceRangeType numbRecurType = new NumberedRecurrenceRangeType();
			numbRecurType.setNumberOfOccurrences(zRecur.getCount());
			numbRecurType.setStartDate(startTime);
			if(recurType != null) {
				recurType.setNumberedRecurrence(numbRecurType);
			} else {
				taskRecurType.setNumberedRecurrence(numbRecurType);
			}
		} else {
			// With neither UNTIL nor COUNT the recurrence has no end and only the start date is
			// written.
			NoEndRecurrenceRangeType noEndRecurType = new NoEndRecurrenceRangeType();
			noEndRecurType.setStartDate(startTime);
			if(recurType != null) {
				recurType.setNoEndRecurrence(noEndRecurType);
			} else {
				taskRecurType.setNoEndRecurrence(noEndRecurType);
			}
		}
	}

	/**
	 * Creates Folder Operation response for Folder Operations.
	 * @param folderId id of the folder.
	 * @param ownerId owner of the folder, null in case of self owned folder.
	 * @param changeKey change key for the folder.
	 * @return FolderInfoResponseMessageType instance.
	 */
	public static FolderInfoResponseMessageType createFoldrOprSuccessResponse(String folderId, String ownerId, String changeKey) {
		// Delegates with a null item type, so the response carries a plain FolderType.
		return createFoldrOprSuccessResponse(folderId, ownerId, changeKey, null);
	}

	/**
	 * Creates Folder Operation response for Folder Operations.
	 * @param folderId id of the folder.
	 * @param ownerId owner of the folder, null in case of self owned folder.
	 * @param changeKey change key for the folder.
	 * @return FolderInfoResponseMessageType instance.
	 */
	public static FolderInfoResponseMessageType createFoldrOprSuccessResponse(String folderId, String ownerId, String changeKey, MailItem.Type type) {
		// Picks the folder subclass from the item type: contacts, calendar and tasks get their
		// specific types, and every other type, including null, gets FolderType.
		BaseFolderType folderType;
		if(type == MailItem.Type.CONTACT) {
			folderType = new ContactsFolderType();
		} else if(type == MailItem.Type.APPOINTMENT) {
			folderType = new CalendarFolderType();
		} else if(type == MailItem.Type.TASK) {
			folderType = new TasksFolderType();
		} else {
			folderType = new FolderType();
		}

		FolderIdType folderIdType = new FolderIdType();
		// The folder id is prefixed with "ownerId_" for folders owned by someone else, e.g. owner
		// "abc" and folder "12" give "abc_12".
		if(ownerId == null) {
			folderIdType.setId(folderId);
		} else {
			folderIdType.setId(ownerId+"_"+folderId);
		}

		folderIdType.setChangeKey(changeKey);
		folderType.setFolderId(folderIdType);

		com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory objFactory
			= new com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory();
		FolderInfoResponseMessageType folderResponseMessage = objFactory.createFolderInfoResponseMessageType();

		ObjectFactory  typeFactory = new ObjectFactory();
		ArrayOfFoldersType folderTypes = typeFactory.createArrayOfFoldersType();
		List<BaseFolderType> folders = folderTypes.getFolderOrCalendarFolderOrContactsFolder();
		folders.add(folderType);
		folderResponseMessage.setFolders(folderTypes);
		// The response is always marked successful with NO_ERROR; the method does no checking of
		// its own.
		folderResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
		folderResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
		return folderResponseMessage;
	}

	/**
	 * Creates Target Folder Info instance for the folder with the given path.
	 * @param folderName folder name.
	 * @param folderList list of folders.
	 * @return TargetFolderIdType instance.
	 */
	public static TargetFolderIdType createTargetFolderIdType(String folderName, List<Folder> folderList) {
		// Paths are compared with a leading slash, so "Inbox" and "/Inbox" look up the same
		// folder.
		if(!folderName.startsWith("/")) folderName = "/"+folderName;
		TargetFolderIdType targetFldr = new TargetFolderIdType();
		FolderIdType fldrId = new FolderIdType();

		Folder zFolder = null;
		for (Folder folder: folderList) {
			String temp = folder.getPath();
			// Matching is case-insensitive and the first matching folder wins.
			if (temp.equalsIgnoreCase(folderName)) {
				zFolder = folder;
				break;
			}
		}

		// When no folder matches, the returned TargetFolderIdType has no folder id set.
		if (zFolder != null)
		{
			fldrId.setId(String.valueOf(zFolder.getId()));
			fldrId.setChangeKey(String.valueOf(zFolder.getModifiedSequence()));
			targetFldr.setFolderId(fldrId);
		}
		// The change key is the folder's modified sequence rendered as a string.
		return targetFldr;
	}

	/**
	 * Adds email address to the email addresses array
	 * @param emailAddrArray
	 * @param address
	 * @return
	 */
	public static ArrayOfEmailAddressesType addToEmailAddressesArray(ArrayOfEmailAddressesType emailAddrArray, String address) {
		ObjectFactory typeFactory = new ObjectFactory();
		// Creates the array on first use and appends to the given one otherwise, so callers can
		// chain calls starting from null; only the address is set, with no name or routing type.
		emailAddrArray = (null==emailAddrArray) ? typeFactory.createArrayOfEmailAddressesType() : emailAddrArray;
		EmailAddressType emailAddrType = new EmailAddressType();
		emailAddrType.setEmailAddress(address);
		emailAddrArray.getAddress().add(emailAddrType);
		return emailAddrArray;
	}

	/**
	 * Merges free busy data between a given start and end time.
	 * @param intervals freebusy interval iterator.
	 * @param interval freebusy interval time.
	 * @return complete freebusy data as a string.
	 */
	public static String getMergedFreeBusyData(Iterator<Interval> intervals, int interval) {
		// Encodes each free/busy interval as one digit per slot of interval minutes: F is 0, T is
		// 1, B is 2, O is 3, and N or any other status is 4. The digits from all intervals are
		// concatenated in iterator order.
		StringBuilder mergedFBData = new StringBuilder();
		while(intervals.hasNext()) {
			Interval intl = intervals.next();
			String status = intl.getStatus();
			long start = intl.getStart();
			long end = intl.getEnd();
			//Calculate free busy span for a slot between start and end time.
			int span = (int)((end-start)/1000)/60;
			// The span is the interval length in whole minutes. At least one digit is written for
			// any non-zero span, then one more for every further full slot: a 90-minute interval
			// with 30-minute slots writes three digits (90, 60, 30, then 0 stops), while 45
			// minutes writes one digit (45, then 15 stops).
			while(span!=0){
				// Switching on a String needs a non-null status; a null status throws
				// NullPointerException.
				switch(status) {
				case "F":
					mergedFBData.append(0);
					break;
				case "T":
					mergedFBData.append(1);
					break;
				case "B":
					mergedFBData.append(2);
					break;
				case "O":
					mergedFBData.append(3);
					break;
				case "N":
					mergedFBData.append(4);
					break;
				default:
					mergedFBData.append(4);
					break;
				}
				// Stopping once the remainder is smaller than one slot drops partial trailing
				// slots, so a 45-minute busy interval counts as one 30-minute slot, not two.
				span = span - interval;
				if(span < interval)
					break;
			}
		}
		return mergedFBData.toString();
	}

	/**
	 * Sets the effective rights of the given account on the ACL.
	 * @param acl
	 * @param effRightsType
	 * @param accountId
	 */
	public static void setEffectiveRights(ACL acl, EffectiveRightsType effRightsType, String accountId) {
		// With no ACL the caller gets read-only rights; every other flag is false.
		if(acl == null) {
			effRightsType.setCreateAssociated(Boolean.FALSE);
			effRightsType.setCreateContents(Boolean.FALSE);
			effRightsType.setCreateHierarchy(Boolean.FALSE);
			effRightsType.setDelete(Boolean.FALSE);
			effRightsType.setModify(Boolean.FALSE);
			effRightsType.setRead(Boolean.TRUE);
			return;
		}
		// Rights start at 0, so if the account lookup throws, the result falls through to the
		// all-false case.
		short rights = 0;
		try {
			// The rights are looked up for the account with the given id.
			Account authAcct = Provisioning.getInstance().get(Key.AccountBy.id, accountId);
			rights = acl.getGrantedRights(authAcct);
		} catch (ServiceException e) {
			LorlanixLog.ews.info("Unable to fetch rights for: %s ",accountId,e);
		}
		// The checks below are not exclusive: an admin mask also passes the viewer and manager
		// tests, so the later blocks overwrite the earlier ones and the broadest level wins.
		if(rights == 0) {
			effRightsType.setCreateAssociated(Boolean.FALSE);
			effRightsType.setCreateContents(Boolean.FALSE);
			effRightsType.setCreateHierarchy(Boolean.FALSE);
			effRightsType.setDelete(Boolean.FALSE);
			effRightsType.setModify(Boolean.FALSE);
			effRightsType.setRead(Boolean.FALSE);
		}
		//Viewer Rights
		if(hasViewerRights(rights)) {
			// A mask with the read bit but lacking any manager bit ends here as read-only. A
			// non-zero mask without the read bit matches none of the blocks and leaves the flags
			// as the caller set them.
			effRightsType.setCreateAssociated(Boolean.FALSE);
			effRightsType.setCreateContents(Boolean.FALSE);
			effRightsType.setCreateHierarchy(Boolean.FALSE);
			effRightsType.setDelete(Boolean.FALSE);
			effRightsType.setModify(Boolean.FALSE);
			effRightsType.setRead(Boolean.TRUE);
		}
		//Manager Rights
		if(hasManagerRights(rights)) {
			// At folder level the manager mask grants create contents and create hierarchy but
			// leaves delete and modify false, unlike setItemEffectiveRights.
			effRightsType.setCreateAssociated(Boolean.FALSE);
			effRightsType.setCreateContents(Boolean.TRUE);
			effRightsType.setCreateHierarchy(Boolean.TRUE);
			effRightsType.setDelete(Boolean.FALSE);
			effRightsType.setModify(Boolean.FALSE);
			effRightsType.setRead(Boolean.TRUE);
		}
		// Admin requires all six bits and turns every flag on.
		if(hasAdminRights(rights)) {
			effRightsType.setCreateAssociated(Boolean.TRUE);
			effRightsType.setCreateContents(Boolean.TRUE);
			effRightsType.setCreateHierarchy(Boolean.TRUE);
			effRightsType.setDelete(Boolean.TRUE);
			effRightsType.setModify(Boolean.TRUE);
			effRightsType.setRead(Boolean.TRUE);
		}
	}

	/**
	 * Sets item effective rights based on the given effective rights.
	 * @param effectiveRights effective rights of the user
	 * @return EffectiveRightsType instance
	 */
	public static EffectiveRightsType setItemEffectiveRights(short effectiveRights) {
		// Item-level counterpart of setEffectiveRights, starting from a fresh object. A non-zero
		// mask without the read bit matches no block, so its flags stay unset rather than false.
		EffectiveRightsType effRightsType = new EffectiveRightsType();

		// A zero mask sets every flag, read included, to false.
		if(effectiveRights == 0) {
			effRightsType.setCreateAssociated(Boolean.FALSE);
			effRightsType.setCreateContents(Boolean.FALSE);
			effRightsType.setCreateHierarchy(Boolean.FALSE);
			effRightsType.setDelete(Boolean.FALSE);
			effRightsType.setModify(Boolean.FALSE);
			effRightsType.setRead(Boolean.FALSE);
		}

		//Viewer Rights
		if(hasViewerRights(effectiveRights)) {
			effRightsType.setCreateAssociated(Boolean.FALSE);
			effRightsType.setCreateContents(Boolean.FALSE);
			effRightsType.setCreateHierarchy(Boolean.FALSE);
			effRightsType.setDelete(Boolean.FALSE);
			effRightsType.setModify(Boolean.FALSE);
			effRightsType.setRead(Boolean.TRUE);
		}

		//Manager Rights
		if(hasManagerRights(effectiveRights)) {
			// At item level manager rights include delete and modify, unlike the folder-level
			// mapping.
			effRightsType.setCreateAssociated(Boolean.FALSE);
			effRightsType.setCreateContents(Boolean.TRUE);
			effRightsType.setCreateHierarchy(Boolean.TRUE);
			effRightsType.setDelete(Boolean.TRUE);
			effRightsType.setModify(Boolean.TRUE);
			effRightsType.setRead(Boolean.TRUE);
		}
		// Admin adds only create-associated on top of the item-level manager flags.
		if(hasAdminRights(effectiveRights)) {
			effRightsType.setCreateAssociated(Boolean.TRUE);
			effRightsType.setCreateContents(Boolean.TRUE);
			effRightsType.setCreateHierarchy(Boolean.TRUE);
			effRightsType.setDelete(Boolean.TRUE);
			effRightsType.setModify(Boolean.TRUE);
			effRightsType.setRead(Boolean.TRUE);
		}
		return effRightsType;
	}

	/**
	 * Generates Update Folder response.
	 * @param objFactory
	 * @param getFolderResponseMessageList get folder response list
	 * @param response
	 * @return
	 */
	public static UpdateFolderResponseType createUpdateFolderResponse(com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory objFactory, List<JAXBElement<? extends ResponseMessageType>> getFolderResponseMessageList, FolderInfoResponseMessageType response) {
		// The new response is appended to the caller's list before it is copied, so the caller's
		// list grows by one with each call.
		getFolderResponseMessageList.add(objFactory.createArrayOfResponseMessagesTypeUpdateFolderResponseMessage(response));
		ArrayOfResponseMessagesType folderResponses = new ArrayOfResponseMessagesType();
		folderResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(getFolderResponseMessageList);
		UpdateFolderResponseType updateFolderResult = new UpdateFolderResponseType();
		updateFolderResult.setResponseMessages(folderResponses);
		return updateFolderResult;
	}

	/**
	 * Check for viewer rights i.e. Read.
	 * @param rights bit mask showing user rights.
	 * @return true if user has read permission, false otherwise.
	 */
	public static boolean hasViewerRights(short rights) {
		// Viewer means only that the read bit is set; other bits are ignored.
		if((rights&ACL.RIGHT_READ)!=0) {
			return true;
		}
		return false;
	}

	/**
	 * Check for manager rights i.e. Read,Write,Insert,Delete,Action.
	 * @param rights bit mask showing user rights.
	 * @return true if user has read, write, insert, delete, action permission, false otherwise.
	 */
	public static boolean hasManagerRights(short rights) {
		// All five bits must be set; missing any one, for example delete, fails the test even when
		// admin is present.
		if((rights&ACL.RIGHT_READ)!=0 && (rights&ACL.RIGHT_WRITE)!=0 &&
				(rights&ACL.RIGHT_INSERT)!=0 && (rights&ACL.RIGHT_DELETE)!=0 && (rights&ACL.RIGHT_ACTION)!=0) {
			return true;
		}
		return false;
	}

	/**
	 * Check for admin rights i.e. Read,Write,Insert,Delete,Action,Admin.
	 * @param rights bit mask showing user rights.
	 * @return true if user has read, write, insert, delete, action, admin permission, false otherwise.
	 */
	public static boolean hasAdminRights(short rights) {
		// Adds the admin bit to the five manager bits, so any mask that passes this test also
		// passes hasManagerRights and hasViewerRights.
		if((rights&ACL.RIGHT_READ)!=0 && (rights&ACL.RIGHT_WRITE)!=0 &&
				(rights&ACL.RIGHT_INSERT)!=0 && (rights&ACL.RIGHT_DELETE)!=0 &&
				(rights&ACL.RIGHT_ACTION)!=0 && (rights&ACL.RIGHT_ADMIN)!=0) {
			return true;
		}
		return false;
	}
}
