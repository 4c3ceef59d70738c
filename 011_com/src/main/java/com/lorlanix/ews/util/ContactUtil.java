/*
 * Converts contact data between the server's Contact store and EWS contact objects. The store side
 * is a string attribute map plus a multimap of extra named values; the EWS side is ContactItemType
 * and ExtendedPropertyType. Outgoing, setContactFieldUri, setContactExtendedField and
 * setContactField fill the response one requested field at a time. Incoming,
 * getLorlanixContactAttrKey and populateContactFields map each field name to a store key. The
 * file-as helpers convert between numeric "code:text" values and mapping names. Certificates gain
 * a 12-byte header and 16-byte trailer in convertToOutlookFormat, which removeExtraBytesFromCert
 * strips again. The only shared state is read-only constants.
 */
package com.lorlanix.ews.util;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfStringsType;
import com.microsoft.schemas.exchange.services._2006.types.AttachmentIdType;
import com.microsoft.schemas.exchange.services._2006.types.BodyType;
import com.microsoft.schemas.exchange.services._2006.types.BodyTypeType;
import com.microsoft.schemas.exchange.services._2006.types.CompleteNameType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.EffectiveRightsType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressKeyType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.FileAsMappingType;
import com.microsoft.schemas.exchange.services._2006.types.FileAttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.ImAddressDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.ImAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.ImAddressKeyType;
import com.microsoft.schemas.exchange.services._2006.types.MapiPropertyTypeType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfAttachmentsType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfPropertyValuesType;
import com.microsoft.schemas.exchange.services._2006.types.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PhoneNumberDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.PhoneNumberDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.PhoneNumberKeyType;
import com.microsoft.schemas.exchange.services._2006.types.PhysicalAddressDictionaryEntryType;
import com.microsoft.schemas.exchange.services._2006.types.PhysicalAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.PhysicalAddressIndexType;
import com.microsoft.schemas.exchange.services._2006.types.PhysicalAddressKeyType;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.VCardParamsAndValue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility class for {@link Contact}
 */
public final class ContactUtil {

    /**
     * Only this array's length is used: removeExtraBytesFromCert drops 12 bytes from the front of
     * a decoded certificate. That is also the number of header bytes convertToOutlookFormat writes
     * before the certificate data: 1 + 2 + 2 + 4 + 3.
     */
    private static final byte start[] = new byte[] {
            0x01, 0x00, 0x08, 0x00, 0x01, 0x00, 0x00, 0x00, 0x03, 0x00, 0x02, 0x03
        };

    /**
     * Only this array's length is used: removeExtraBytesFromCert drops 16 bytes from the end of a
     * decoded certificate. That equals the trailer convertToOutlookFormat writes after the
     * certificate: 2 + 1 + 2 + 4 + 2 + 2, then three zero bytes.
     */
    private static final byte end[] = new byte[] {
            0x20, 0x00, 0x08, 0x00, 0x07, 0x00, 0x00, 0x00, 0x06, 0x00, 0x08, 0x00, 0x01, 0x00, 0x00, 0x00
        };

    /**
     * These header constants are written in declaration order by convertToOutlookFormat,
     * big-endian through DataOutputStream. Each write call matches the declared type: writeByte
     * gives one byte, writeShort two and writeInt four. Changing a type or write call changes the
     * header length, so it would no longer equal start.length.
     */
    private static final byte propVerTag = 1;
    private static final short propVerLength = 8;
    private static final short propVerData = 1;
    private static final int keyExchgCertTag = 3;
    /**
     * The six trailer constants, followed by three zero bytes, add up to the 16 bytes that must
     * stay equal to end.length for removeExtraBytesFromCert to cut at the right place.
     */
    private static final short defaultTag = 0x20;
    private static final byte defaultTagL = 8;
    private static final short defaultTagV = 7;
    private static final int encryptTag = 6;
    private static final short encryptTagL = 8;
    private static final short encryptTagV = 1;

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private ContactUtil() {

    }

    /**
     * Translates an EWS field URI or extended-property name into the key the contact store uses,
     * or null when no case matches. The miss is logged at info level. Matching is exact and
     * case-sensitive, so "0X3A50" gives A_homeURL but "0x3a50" gives null. Several inputs share a
     * key: FileAs and FileAsMapping give A_fileAs, DisplayName and CompleteName give A_fullName,
     * and EmailAddress1 and DefaultEmailAddress give A_email. A null argument throws
     * NullPointerException from the string switch.
     */
    public static String getLorlanixContactAttrKey(String fieldUri) {
        String key = null;
        switch (fieldUri) {
            case "contacts:Birthday":
                key = ContactConstants.A_birthday;
                break;
            case "contacts:WeddingAnniversary":
                key = ContactConstants.A_anniversary;
                break;
            case "contacts:Manager":
                key = ContactConstants.A_otherMgrName;
                break;
            case "contacts:AssistantName":
                key = ContactConstants.A_otherAsstName;
                break;
            case "contacts:BusinessHomePage":
                key = ContactConstants.A_workURL;
                break;
            case "contacts:FileAsMapping":
            case "contacts:FileAs":
                key = ContactConstants.A_fileAs;
                break;
            case "contacts:DisplayName":
            case "contacts:CompleteName":
                key = ContactConstants.A_fullName;
                break;
            case "contacts:CompanyName":
                key = ContactConstants.A_company;
                break;
            case "contacts:Department":
                key = ContactConstants.A_department;
                break;
            case "contacts:JobTitle":
                key = ContactConstants.A_jobTitle;
                break;
            case "contacts:OfficeLocation":
                key = ContactConstants.A_office;
                break;
            case "contacts:EmailAddress:EmailAddress1":
                key = ContactConstants.A_email;
                break;
            case "contacts:EmailAddress:EmailAddress2":
                key = ContactConstants.A_email2;
                break;
            case "contacts:EmailAddress:EmailAddress3":
                key = ContactConstants.A_email3;
                break;
            case "contacts:PhysicalAddress:Street:Home":
                key = ContactConstants.A_homeStreet;
                break;
            case "contacts:PhysicalAddress:City:Home":
                key = ContactConstants.A_homeCity;
                break;
            case "contacts:PhysicalAddress:State:Home":
                key = ContactConstants.A_homeState;
                break;
            case "contacts:PhysicalAddress:CountryOrRegion:Home":
                key = ContactConstants.A_homeCountry;
                break;
            case "contacts:PhysicalAddress:PostalCode:Home":
                key = ContactConstants.A_homePostalCode;
                break;
            case "contacts:PhysicalAddress:Street:Business":
                key = ContactConstants.A_workStreet;
                break;
            case "contacts:PhysicalAddress:City:Business":
                key = ContactConstants.A_workCity;
                break;
            case "contacts:PhysicalAddress:State:Business":
                key = ContactConstants.A_workState;
                break;
            case "contacts:PhysicalAddress:CountryOrRegion:Business":
                key = ContactConstants.A_workCountry;
                break;
            case "contacts:PhysicalAddress:PostalCode:Business":
                key = ContactConstants.A_workPostalCode;
                break;
            case "contacts:ImAddress:ImAddress1":
                key = ContactConstants.A_imAddress1;
                break;
            case "contacts:ImAddress:ImAddress2":
                key = ContactConstants.A_imAddress2;
                break;
            case "contacts:ImAddress:ImAddress3":
                key = ContactConstants.A_imAddress3;
                break;
            case "contacts:PhoneNumber:BusinessPhone":
                key = ContactConstants.A_workPhone;
                break;
            case "contacts:PhoneNumber:BusinessPhone2":
                key = ContactConstants.A_workPhone2;
                break;
            case "contacts:PhoneNumber:BusinessFax":
                key = ContactConstants.A_workFax;
                break;
            case "contacts:PhoneNumber:CompanyMainPhone":
                key = ContactConstants.A_companyPhone;
                break;
            case "contacts:PhoneNumber:AssistantPhone":
                key = ContactConstants.A_assistantPhone;
                break;
            case "contacts:PhoneNumber:HomePhone":
                key = ContactConstants.A_homePhone;
                break;
            case "contacts:PhoneNumber:MobilePhone":
                key = ContactConstants.A_mobilePhone;
                break;
            case "contacts:PhoneNumber:HomePhone2":
                key = ContactConstants.A_homePhone2;
                break;
            case "contacts:PhoneNumber:HomeFax":
                key = ContactConstants.A_homeFax;
                break;
            case "contacts:PhoneNumber:OtherFax":
                key = ContactConstants.A_otherFax;
                break;
            case "contacts:PhoneNumber:OtherTelephone":
                key = ContactConstants.A_otherPhone;
                break;
            case "contacts:PhoneNumber:Callback":
                key = ContactConstants.A_callbackPhone;
                break;
            case "contacts:GivenName":
                key = ContactConstants.A_firstName;
                break;
            // Five bare hex tags appear in this switch (0X3A50, 0X3A45, 0X3A70, 0X3A43, 0X8015),
            // each in the uppercase "0X" spelling that setContactExtendedField and
            // populateContactFields also switch on.
            case "0X3A50":
                key = ContactConstants.A_homeURL;
                break;
            case "contacts:Initials":
                key = ContactConstants.A_initials;
                break;
            case "contacts:Surname":
                key = ContactConstants.A_lastName;
                break;
            case "contacts:MiddleName":
                key = ContactConstants.A_middleName;
                break;
            case "0X3A45":
                key = ContactConstants.A_namePrefix;
                break;
            case "contacts:Generation":
                key = ContactConstants.A_nameSuffix;
                break;
            case "contacts:Nickname":
                key = ContactConstants.A_nickname;
                break;
            // This key and the one for "0X8015" are the literal "haspicture", not a
            // ContactConstants value. It is the same multimap key that setContactExtendedField and
            // populateContactFields use for "0X8015".
            case "contacts:HasPicture":
                key = "haspicture";
                break;
            case "DefaultEmailAddress":
                key = ContactConstants.A_email;
                break;
            case "DefaultIMAddress":
                key = ContactConstants.A_imAddress1;
                break;
            case "0X3A70":
                key = ContactConstants.A_userCertificate;
                break;
            case "contacts:PostalAddressIndex":
                key = "postaladdressIndex";
                break;
            // From here most keys are lowercase names stored in the outlook-field multimap.
            // populateContactFields writes them under the same spelling and
            // setContactExtendedField reads them back. Renaming one here without the other two
            // breaks that round trip.
            case "YomiChild1Name":
                key = "yomichild1name";
                break;
            case "YomiChild2Name":
                key = "yomichild2name";
                break;
            case "YomiChild3Name":
                key = "yomichild3name";
                break;
            case "YomiChild4Name":
                key = "yomichild4name";
                break;
            case "YomiChild5Name":
                key = "yomichild5name";
                break;
            case "YomiChild6Name":
                key = "yomichild6name";
                break;
            case "YomiChild7Name":
                key = "yomichild7name";
                break;
            case "YomiChild8Name":
                key = "yomichild8name";
                break;
            case "YomiChild9Name":
                key = "yomichild9name";
                break;
            case "YomiChild10Name":
                key = "yomichild10name";
                break;
            case "YomiMiddleName":
                key = "yomimiddlename";
                break;
            case "http://schemas.microsoft.com/entourage/japanesecontact":
                key = "japanesecontact";
                break;
            case "HagakiGreetingCards":
                key = "hagakigreetingcards";
                break;
            case "http://schemas.microsoft.com/entourage/astrologysign":
                key = "astrologysign";
                break;
            case "http://schemas.microsoft.com/entourage/bloodtype":
                key = "bloodtype";
                break;
            case "http://schemas.microsoft.com/entourage/age":
                key = "age";
                break;
            case "http://schemas.microsoft.com/entourage/customdate1":
                key = "customdate1";
                break;
            case "http://schemas.microsoft.com/entourage/customdate2":
                key = "customdate2";
                break;
            case "http://schemas.microsoft.com/entourage/customphone1":
                key = "customphone1";
                break;
            case "http://schemas.microsoft.com/entourage/customphone2":
                key = "customphone2";
                break;
            case "http://schemas.microsoft.com/entourage/customphone3":
                key = "customphone3";
                break;
            case "http://schemas.microsoft.com/entourage/customphone4":
                key = "customphone4";
                break;
            case "http://schemas.microsoft.com/entourage/custom1":
                key = "custom1";
                break;
            case "http://schemas.microsoft.com/entourage/custom2":
                key = "custom2";
                break;
            case "http://schemas.microsoft.com/entourage/custom3":
                key = "custom3";
                break;
            case "http://schemas.microsoft.com/entourage/custom4":
                key = "custom4";
                break;
            case "http://schemas.microsoft.com/entourage/custom5":
                key = "custom5";
                break;
            case "http://schemas.microsoft.com/entourage/custom6":
                key = "custom6";
                break;
            case "http://schemas.microsoft.com/entourage/custom7":
                key = "custom7";
                break;
            case "http://schemas.microsoft.com/entourage/custom8":
                key = "custom8";
                break;
            case "http://schemas.microsoft.com/entourage/spousefurigana":
                key = "spousefurigana";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel1":
                key = "emaillabel1";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel2":
                key = "emaillabel2";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel3":
                key = "emaillabel3";
                break;
            case "http://schemas.microsoft.com/entourage/email4originaldisplayname":
                key = "email4originaldisplayname";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel4":
                key = "emaillabel4";
                break;
            case "http://schemas.microsoft.com/entourage/email5originaldisplayname":
                key = "email5originaldisplayname";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel5":
                key = "emaillabel5";
                break;
            case "http://schemas.microsoft.com/entourage/email6originaldisplayname":
                key = "email6originaldisplayname";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel6":
                key = "emaillabel6";
                break;
            case "http://schemas.microsoft.com/entourage/email7originaldisplayname":
                key = "email7originaldisplayname";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel7":
                key = "emaillabel7";
                break;
            case "http://schemas.microsoft.com/entourage/email8originaldisplayname":
                key = "email8originaldisplayname";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel8":
                key = "emaillabel8";
                break;
            case "http://schemas.microsoft.com/entourage/email9originaldisplayname":
                key = "email9originaldisplayname";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel9":
                key = "emaillabel9";
                break;
            case "http://schemas.microsoft.com/entourage/email10originaldisplayname":
                key = "email10originaldisplayname";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel10":
                key = "emaillabel10";
                break;
            case "http://schemas.microsoft.com/entourage/email11originaldisplayname":
                key = "email11originaldisplayname";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel11":
                key = "emaillabel11";
                break;
            case "http://schemas.microsoft.com/entourage/email12originaldisplayname":
                key = "email12originaldisplayname";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel12":
                key = "emaillabel12";
                break;
            case "http://schemas.microsoft.com/entourage/email13originaldisplayname":
                key = "email13originaldisplayname";
                break;
            case "http://schemas.microsoft.com/entourage/emaillabel13":
                key = "emaillabel13";
                break;
            case "0X3A43":
                key = "hobby";
                break;
            case "0X8015":
                key = "haspicture";
                break;
            case "AdditionalIMAddresses":
                key = "additionalimaddresses";
                break;
            // Any URI not listed leaves key null, and that null is what the caller receives.
            default:
                LorlanixLog.ews.info("LorlanixKey for " + fieldUri + " does not exists");
                break;
        }
        return key;
    }

    /**
     * Copies one requested EWS field from the stored contact into contactType. The value comes
     * from a contact attribute, the first value in outlookFields, or an EwsResponseUtil builder,
     * depending on the field. Most cases set nothing when the source is null, so the element is
     * left out of the response. effectiveRights is read only by "item:EffectiveRights" and ownerId
     * only by "item:Attachments". Unknown names are logged at debug and ignored.
     */
    public static void setContactFieldUri(String fieldName, ContactItemType contactType, Contact zContact,
            ListMultimap<String, VCardParamsAndValue> outlookFields, short effectiveRights, String ownerId) {

        switch (fieldName) {
        // Sensitivity is recognised but only logged, so contactType never gets a Sensitivity value
        // from this method.
        case "item:Sensitivity":
            // prefix of fieldUri for contact : item
            LorlanixLog.ews.debug(fieldName + " is not supported for Contacts");
            break;
        case "item:Categories":
            // prefix of fieldUri for contact : item
            ArrayOfStringsType categories = EwsResponseUtil.createTagRespObj(zContact.getTags());
            if (categories != null) {
                contactType.setCategories(categories);
            }
            break;
        case "item:Attachments":
            // prefix of fieldUri for contact : item
            NonEmptyArrayOfAttachmentsType attachmentList = null;
            // An IOException while gathering attachment data is logged with its stack trace and
            // leaves the Attachments element unset, so one bad attachment does not fail the whole
            // field list.
            try {
                attachmentList = EwsResponseUtil.populateWithContactAttachmentData(zContact, ownerId);
            } catch (IOException e) {
                LorlanixLog.ews.warn("Error fetching attachment data for contact." + LogUtil.getStackTrace(e));
            }
            if (attachmentList != null) {
                contactType.setAttachments(attachmentList);
            }
            break;
        case "item:Subject":
            // prefix of fieldUri for contact : item
            String subject = zContact.getSubject();
            if (subject != null) {
                contactType.setSubject(subject);
            }
            break;
        case "item:Culture":
            // prefix of fieldUri for contact : item
            String value = VCardParamsAndValue.getFirstValue("culture", outlookFields);
            if (value != null) {
                contactType.setCulture(value);
            }
            break;
        case "item:Body":
            // prefix of fieldUri for contact : item
            String note = zContact.get(ContactConstants.A_notes);
            setContactBodyType(contactType, note);
            break;
        case "contacts:CompleteName":
            // prefix of fieldUri for contact : contacts
            CompleteNameType completeNameType = EwsResponseUtil.setCompleteName(zContact);
            // CompleteName is set without a null check, so the result of setCompleteName is always
            // stored as is.
            contactType.setCompleteName(completeNameType);
            break;
        // Any of the three email URIs rebuilds the whole dictionary from the contact. A request
        // naming EmailAddress1 and EmailAddress3 therefore sets the same full dictionary twice,
        // the second call replacing the first.
        case "contacts:EmailAddress:EmailAddress1":
        case "contacts:EmailAddress:EmailAddress2":
        case "contacts:EmailAddress:EmailAddress3":
            // prefix of fieldUri for contact : contacts
            EmailAddressDictionaryType emailDict = EwsResponseUtil.fillWithEmailAddrs(zContact);
            if (emailDict != null) {
                contactType.setEmailAddresses(emailDict);
            }
            break;
        case "contacts:PhysicalAddress:Street:Home":
        case "contacts:PhysicalAddress:City:Home":
        case "contacts:PhysicalAddress:State:Home":
        case "contacts:PhysicalAddress:CountryOrRegion:Home":
        case "contacts:PhysicalAddress:PostalCode:Home":
        case "contacts:PhysicalAddress:Street:Business":
        case "contacts:PhysicalAddress:City:Business":
        case "contacts:PhysicalAddress:State:Business":
        case "contacts:PhysicalAddress:CountryOrRegion:Business":
        case "contacts:PhysicalAddress:PostalCode:Business":
            // prefix of fieldUri for contact : contacts
            PhysicalAddressDictionaryType physicalAddrDict = EwsResponseUtil.fillWithPhysicalAddrInfos(zContact);
            // An empty dictionary is skipped as well as a null one, so the PhysicalAddresses
            // element is omitted unless fillWithPhysicalAddrInfos produced at least one entry.
            if (physicalAddrDict != null && physicalAddrDict.getEntry().size() != 0) {
                contactType.setPhysicalAddresses(physicalAddrDict);
            }
            break;
        case "contacts:ImAddress:ImAddress1":
        case "contacts:ImAddress:ImAddress2":
        case "contacts:ImAddress:ImAddress3":
            // prefix of fieldUri for contact : contacts
            ImAddressDictionaryType imAddrDict = EwsResponseUtil.fillWithImAddrInfos(zContact);
            // Same rule as addresses: the IM dictionary is attached only when it holds at least
            // one entry.
            if (imAddrDict != null && imAddrDict.getEntry().size() != 0) {
                contactType.setImAddresses(imAddrDict);
            }
            break;
        case "contacts:PhoneNumber:BusinessPhone":
        case "contacts:PhoneNumber:BusinessPhone2":
        case "contacts:PhoneNumber:BusinessFax":
        case "contacts:PhoneNumber:CompanyMainPhone":
        case "contacts:PhoneNumber:AssistantPhone":
        case "contacts:PhoneNumber:HomePhone":
        case "contacts:PhoneNumber:HomePhone2":
        case "contacts:PhoneNumber:HomeFax":
        case "contacts:PhoneNumber:MobilePhone":
        case "contacts:PhoneNumber:OtherFax":
        case "contacts:PhoneNumber:OtherTelephone":
        case "contacts:PhoneNumber:Callback":
        case "contacts:PhoneNumber:PrimaryPhone":
            // prefix of fieldUri for contact : contacts
            PhoneNumberDictionaryType phNoType = EwsResponseUtil.fillWithContactPhoneNumbers(zContact);
            contactType.setPhoneNumbers(phNoType);
            break;
        case "contacts:Birthday":
            // prefix of fieldUri for contact : contacts
            value = zContact.get(ContactConstants.A_birthday);
            setContactBirthday(contactType, value);
            break;
        case "contacts:BusinessHomePage":
            // prefix of fieldUri for contact : contacts
            value = zContact.get(ContactConstants.A_workURL);
            if (value != null) {
                contactType.setBusinessHomePage(value);
            }
            break;
        case "contacts:Children":
            // prefix of fieldUri for contact : contacts
            value = VCardParamsAndValue.getFirstValue("children", outlookFields);
            if (value != null) {
                ArrayOfStringsType childList = EwsResponseUtil.setArrayOfStrings(value);
                contactType.setChildren(childList);
            }
            break;
        case "contacts:CompanyName":
            // prefix of fieldUri for contact : contacts
            value = zContact.get(ContactConstants.A_company);
            if (value != null) {
                contactType.setCompanyName(value);
            }
            break;
        case "contacts:Department":
            // prefix of fieldUri for contact : contacts
            value = zContact.get(ContactConstants.A_department);
            if (value != null) {
                contactType.setDepartment(value);
            }
            break;
        case "contacts:FileAsMapping":
            // prefix of fieldUri for contact : contacts
            value = zContact.get(ContactConstants.A_fileAs);
            // The stored fileAs text is expected in "code:text" form; setContactFileAs splits it
            // into FileAs and FileAsMapping.
            setContactFileAs(contactType, value);
            break;
        case "contacts:JobTitle":
            // prefix of fieldUri for contact : contacts
            value = zContact.get(ContactConstants.A_jobTitle);
            if (value != null) {
                contactType.setJobTitle(value);
            }
            break;
        case "contacts:SpouseName":
            // prefix of fieldUri for contact : contacts
            value = VCardParamsAndValue.getFirstValue("spousename", outlookFields);
            if (value != null) {
                contactType.setSpouseName(value);
            }
            break;
        case "contacts:WeddingAnniversary":
            // prefix of fieldUri for contact : contacts
            value = zContact.get(ContactConstants.A_anniversary);
            setContactAnniversary(contactType, value);
            break;
        case "contacts:PostalAddressIndex":
            // prefix of fieldUri for contact : contacts
            value = VCardParamsAndValue.getFirstValue("postaladdressIndex", outlookFields);
            // Enum valueOf matches the stored text against constant names exactly. Any other text
            // throws IllegalArgumentException, which this case does not catch.
            if (value != null) {
                contactType.setPostalAddressIndex(PhysicalAddressIndexType.valueOf(value));
            }
            break;
        case "contacts:OfficeLocation":
            // prefix of fieldUri for contact : contacts
            value = zContact.get(ContactConstants.A_office);
            if (value != null) {
                contactType.setOfficeLocation(value);
            }
            break;
        case "contacts:Manager":
            // prefix of fieldUri for contact : contacts
            value = zContact.get(ContactConstants.A_otherMgrName);
            if (value != null) {
                contactType.setManager(value);
            }
            break;
        case "contacts:AssistantName":
            // prefix of fieldUri for contact : contacts
            value = zContact.get(ContactConstants.A_otherAsstName);
            if (value != null) {
                contactType.setAssistantName(value);
            }
            break;
        case "contacts:DisplayName":
            // prefix of fieldUri for contact : contacts
            value = VCardParamsAndValue.getFirstValue("displayname", outlookFields);
            if (value != null) {
                contactType.setDisplayName(value);
            }
            break;
        case "contacts:Generation":
            // prefix of fieldUri for contact : contacts
            value = zContact.get(ContactConstants.A_nameSuffix);
            if (value != null) {
                contactType.setGeneration(value);
            }
            break;
        case "item:EffectiveRights":
            // The short is turned into an EffectiveRightsType by EwsResponseUtil and set without a
            // null check.
            EffectiveRightsType effRightsType = EwsResponseUtil.setItemEffectiveRights(effectiveRights);
            contactType.setEffectiveRights(effRightsType);
            break;
        default:
            LorlanixLog.ews.debug(fieldName + " is not supported, no data will be returned.");
            break;
        }

    }

    /**
     * Builds the ExtendedPropertyType for one requested extended field, or returns null when the
     * name is unsupported or nothing is stored under it. There are three sources. Email and
     * country tags use the Contact overload. The three tags at 0X3A50, 0X3A70 and 0X3A45 use the
     * contact's plain field map. Every other name reads the first value in outlookFields. All
     * three overloads copy identifying details from fieldProp into the returned path.
     */
    public static ExtendedPropertyType setContactExtendedField(String fieldName, ContactItemType contactType, Contact zContact,
                PathToExtendedFieldType fieldProp, ListMultimap<String, VCardParamsAndValue> outlookFields) {
        ExtendedPropertyType ext = null;
        switch (fieldName) {
        case "0X8084":
            // 0X8084, 0X8094 and 0X80A4 read A_email, A_email2 and A_email3, the same attributes
            // populateContactFields writes for these tags.
            ext = populateExtendedProperty(zContact, ContactConstants.A_email, fieldProp);
            break;
        case "0X8094":
            ext = populateExtendedProperty(zContact, ContactConstants.A_email2, fieldProp);
            break;
        case "0X80A4":
            ext = populateExtendedProperty(zContact, ContactConstants.A_email3, fieldProp);
            break;
        case "0X3A50":
            // These three tags pass the Map from getFields, so the Map overload and then the
            // String overload handle them. That path is the only one that can reach the
            // certificate conversion, used for 0X3A70 just below.
            ext = populateExtendedProperty(zContact.getFields(), ContactConstants.A_homeURL, fieldProp);
            break;
        case "DefaultEmailAddress":
            ext = populateExtendedProperty(zContact, ContactConstants.A_email, fieldProp);
            break;
        case "DefaultIMAddress":
            ext = populateExtendedProperty(zContact, ContactConstants.A_imAddress1, fieldProp);
            break;
        case "0X3A70":
            ext = populateExtendedProperty(zContact.getFields(), ContactConstants.A_userCertificate, fieldProp);
            break;
        case "0X3A45":
            ext = populateExtendedProperty(zContact.getFields(), ContactConstants.A_namePrefix, fieldProp);
            break;
        case "PostalAddressCountryCodeHome":
            ext = populateExtendedProperty(zContact, ContactConstants.A_homeCountry, fieldProp);
            break;
        case "PostalAddressCountryCodeBusiness":
            ext = populateExtendedProperty(zContact, ContactConstants.A_workCountry, fieldProp);
            break;
        case "PostalAddressCountryCodeOther":
            ext = populateExtendedProperty(zContact, ContactConstants.A_otherCountry, fieldProp);
            break;
        // IM service names are recognised but produce no property, so ext stays null and the
        // caller gets null.
        case "ImAddress1Service":
        case "ImAddress2Service":
        case "ImAddress3Service":
            LorlanixLog.ews.debug(fieldName + " is not supported, no data will be returned.");
            break;
        case "YomiChild1Name":
            ext = populateExtendedProperty(outlookFields, "yomichild1name", fieldProp);
            break;
        case "YomiChild2Name":
            ext = populateExtendedProperty(outlookFields, "yomichild2name", fieldProp);
            break;
        case "YomiChild3Name":
            ext = populateExtendedProperty(outlookFields, "yomichild3name", fieldProp);
            break;
        case "YomiChild4Name":
            ext = populateExtendedProperty(outlookFields, "yomichild4name", fieldProp);
            break;
        case "YomiChild5Name":
            ext = populateExtendedProperty(outlookFields, "yomichild5name", fieldProp);
            break;
        case "YomiChild6Name":
            ext = populateExtendedProperty(outlookFields, "yomichild6name", fieldProp);
            break;
        case "YomiChild7Name":
            ext = populateExtendedProperty(outlookFields, "yomichild7name", fieldProp);
            break;
        case "YomiChild8Name":
            ext = populateExtendedProperty(outlookFields, "yomichild8name", fieldProp);
            break;
        case "YomiChild9Name":
            ext = populateExtendedProperty(outlookFields, "yomichild9name", fieldProp);
            break;
        case "YomiChild10Name":
            ext = populateExtendedProperty(outlookFields, "yomichild10name", fieldProp);
            break;
        case "YomiMiddleName":
            ext = populateExtendedProperty(outlookFields, "yomimiddlename", fieldProp);
            break;
        case "HagakiGreetingCards":
            ext = populateExtendedProperty(outlookFields, "hagakigreetingcards", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/astrologysign":
            ext = populateExtendedProperty(outlookFields, "astrologysign", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/bloodtype":
            ext = populateExtendedProperty(outlookFields, "bloodtype", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/age":
            ext = populateExtendedProperty(outlookFields, "age", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/customdate1":
            ext = populateExtendedProperty(outlookFields, "customdate1", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/customdate2":
            ext = populateExtendedProperty(outlookFields, "customdate2", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/customphone1":
            ext = populateExtendedProperty(outlookFields, "customphone1", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/customphone2":
            ext = populateExtendedProperty(outlookFields, "customphone2", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/customphone3":
            ext = populateExtendedProperty(outlookFields, "customphone3", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/customphone4":
            ext = populateExtendedProperty(outlookFields, "customphone4", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/custom1":
            ext = populateExtendedProperty(outlookFields, "custom1", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/custom2":
            ext = populateExtendedProperty(outlookFields, "custom2", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/custom3":
            ext = populateExtendedProperty(outlookFields, "custom3", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/custom4":
            ext = populateExtendedProperty(outlookFields, "custom4", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/custom5":
            ext = populateExtendedProperty(outlookFields, "custom5", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/custom6":
            ext = populateExtendedProperty(outlookFields, "custom6", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/custom7":
            ext = populateExtendedProperty(outlookFields, "custom7", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/custom8":
            ext = populateExtendedProperty(outlookFields, "custom8", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/spousefurigana":
            ext = populateExtendedProperty(outlookFields, "spousefurigana", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel1":
            ext = populateExtendedProperty(outlookFields, "emaillabel1", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel2":
            ext = populateExtendedProperty(outlookFields, "emaillabel2", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel3":
            ext = populateExtendedProperty(outlookFields, "emaillabel3", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel4":
            ext = populateExtendedProperty(outlookFields, "emaillabel4", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel5":
            ext = populateExtendedProperty(outlookFields, "emaillabel5", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel6":
            ext = populateExtendedProperty(outlookFields, "emaillabel6", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel7":
            ext = populateExtendedProperty(outlookFields, "emaillabel7", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel8":
            ext = populateExtendedProperty(outlookFields, "emaillabel8", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel9":
            ext = populateExtendedProperty(outlookFields, "emaillabel9", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel10":
            ext = populateExtendedProperty(outlookFields, "emaillabel10", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel11":
            ext = populateExtendedProperty(outlookFields, "emaillabel11", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel12":
            ext = populateExtendedProperty(outlookFields, "emaillabel12", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel13":
            ext = populateExtendedProperty(outlookFields, "emaillabel13", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/email4originaldisplayname":
            ext = populateExtendedProperty(outlookFields, "email4originaldisplayname", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/email5originaldisplayname":
            ext = populateExtendedProperty(outlookFields, "email5originaldisplayname", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/email6originaldisplayname":
            ext = populateExtendedProperty(outlookFields, "email6originaldisplayname", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/email7originaldisplayname":
            ext = populateExtendedProperty(outlookFields, "email7originaldisplayname", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/email8originaldisplayname":
            ext = populateExtendedProperty(outlookFields, "email8originaldisplayname", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/email9originaldisplayname":
            ext = populateExtendedProperty(outlookFields, "email9originaldisplayname", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/email10originaldisplayname":
            ext = populateExtendedProperty(outlookFields, "email10originaldisplayname", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/email11originaldisplayname":
            ext = populateExtendedProperty(outlookFields, "email11originaldisplayname", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/email12originaldisplayname":
            ext = populateExtendedProperty(outlookFields, "email12originaldisplayname", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/email13originaldisplayname":
            ext = populateExtendedProperty(outlookFields, "email13originaldisplayname", fieldProp);
            break;
        // These "contacts:" names read lowercase multimap keys such as "assistantname" and
        // "officelocation". setContactFieldUri fills the same URIs from contact attributes such as
        // A_otherAsstName and A_office.
        case "contacts:AssistantName":
            ext = populateExtendedProperty(outlookFields, "assistantname", fieldProp);
            break;

        case "contacts:Children":
            ext = populateExtendedProperty(outlookFields, "children", fieldProp);
            break;
        case "contacts:Companies":
            ext = populateExtendedProperty(outlookFields, "companies", fieldProp);
            break;
        case "AdditionalIMAddresses":
            ext = populateExtendedProperty(outlookFields, "additionalimaddresses", fieldProp);
            break;
        case "contacts:Culture":
            ext = populateExtendedProperty(outlookFields, "culture", fieldProp);
            break;
        case "contacts:CompleteName":
            ext = populateExtendedProperty(outlookFields, "completename", fieldProp);
            break;
        case "contacts:SpouseName":
            ext = populateExtendedProperty(outlookFields, "spousename", fieldProp);
            break;
        case "contacts:Mileage":
            ext = populateExtendedProperty(outlookFields, "mileage", fieldProp);
            break;
        case "contacts:OfficeLocation":
            ext = populateExtendedProperty(outlookFields, "officelocation", fieldProp);
            break;
        case "http://schemas.microsoft.com/entourage/japanesecontact":
            ext = populateExtendedProperty(outlookFields, "japanesecontact", fieldProp);
            break;
        case "0X3A43":
            ext = populateExtendedProperty(outlookFields, "hobby", fieldProp);
            break;
        case "0X8015":
            // This put changes the caller's multimap. Each call adds another "true" entry under
            // "haspicture" before the first value is read, so repeated requests keep adding
            // entries.
            outlookFields.put("haspicture", new VCardParamsAndValue("true"));
            ext = populateExtendedProperty(outlookFields, "haspicture", fieldProp);
            break;
        default:
            LorlanixLog.ews.debug(fieldName + " is not supported, no data will be returned.");
            break;
        }
        return ext;
    }

    /**
     * Looks key up in the plain field map; a missing key gives null and therefore a null result
     * from the String overload.
     */
    private static ExtendedPropertyType populateExtendedProperty(Map<String, String> outlookFields, String key, PathToExtendedFieldType fieldProp) {
        return populateExtendedProperty(outlookFields.get(key), key, fieldProp);
    }

    /**
     * Takes the first stored value for key from the multimap and hands it to the String overload,
     * which does all the building.
     */
    private static ExtendedPropertyType populateExtendedProperty(ListMultimap<String, VCardParamsAndValue> outlookFields, String key, PathToExtendedFieldType fieldProp) {
        String value = VCardParamsAndValue.getFirstValue(key, outlookFields);
        return populateExtendedProperty(value, key, fieldProp);
    }

    /**
     * Returns null when value is null. For the certificate key it builds its own path copying set
     * id, property id, name, type, tag and distinguished set id, and fills Values with the
     * converted certificate. For "additionalimaddresses" it starts from
     * ItemUtil.populateExtendedProperty and then sets Values. Every other key is built by ItemUtil
     * and given a single Value.
     */
    private static ExtendedPropertyType populateExtendedProperty(String value, String key, PathToExtendedFieldType fieldProp) {
        ExtendedPropertyType ext = null;
        if (value != null) {
            if (key.equals(ContactConstants.A_userCertificate)) {
                PathToExtendedFieldType path = new PathToExtendedFieldType();
                path.setPropertySetId(fieldProp.getPropertySetId());
                path.setPropertyId(fieldProp.getPropertyId());
                path.setPropertyName(fieldProp.getPropertyName());
                path.setPropertyType(fieldProp.getPropertyType());
                path.setPropertyTag(fieldProp.getPropertyTag());
                // The distinguished set id is copied only when present, leaving the path's field
                // unset otherwise rather than explicitly null.
                if(fieldProp.getDistinguishedPropertySetId() != null) {
                    path.setDistinguishedPropertySetId(fieldProp.getDistinguishedPropertySetId());
                }
                ext = new ExtendedPropertyType();
                ext.setExtendedFieldURI(path);

            } else {
                ext = ItemUtil.populateExtendedProperty(value, fieldProp);
            }
            // "additionalimaddresses" is the one non-certificate key given a Values array, built
            // by setArrayOfPropertyValuesType from the single stored string.
            if(key.equals("additionalimaddresses")) {
                NonEmptyArrayOfPropertyValuesType propertyTypes = EwsResponseUtil.setArrayOfPropertyValuesType(value);
                ext.setValues(propertyTypes);
            } else if (key.equals(ContactConstants.A_userCertificate)) {
                List<String> certList = new ArrayList<String>();
                ObjectFactory typeFactory = new ObjectFactory();
                NonEmptyArrayOfPropertyValuesType propertyTypes =
                                    typeFactory.createNonEmptyArrayOfPropertyValuesType();
                // The guard avoids building a long debug string containing the whole certificate
                // when debug logging is off.
                if (LorlanixLog.ews.isDebugEnabled()) {
                    LorlanixLog.ews.debug("Contact userCertificate " + value);
                }
                // When conversion returns null, certList stays empty, so the property still goes
                // out, with an empty Values array rather than being dropped.
                String certInOutLookFmt = convertToOutlookFormat(value);
                if (certInOutLookFmt != null) {
                    certList.add(certInOutLookFmt);
                }
                propertyTypes.getValue().addAll(certList);
                ext.setValues(propertyTypes);
            } else {
                ext.setValue(value);
            }
        }
        return ext;
    }

    /**
     * Decodes the Base64 certificate and wraps it in a fixed header and trailer, then returns the
     * whole thing Base64-encoded, or null if a write throws. The header is 12 bytes: tag, two
     * shorts, an int, then three length bytes. The trailer is 16 bytes. These counts equal
     * start.length and end.length, so removeExtraBytesFromCert returns the original certificate
     * bytes. For example, a 1000-byte certificate becomes 1028 bytes before encoding.
     */
    private static String convertToOutlookFormat(String value) {
        byte[] smimeCert = Base64.decodeBase64(value);
        ByteArrayOutputStream bos = null;
        // The length field is the certificate size plus 4. For a 1000-byte certificate that is
        // 1004, which intToByteArray returns as {0x00, 0x00, 0x03, 0xEC}.
        int keyExchgCertL = smimeCert.length + 4;
        byte[] itob = intToByteArray(keyExchgCertL);

        String encodedData = null;
        DataOutputStream bOut = null;

        try {
            bos = new ByteArrayOutputStream();
            bOut = new DataOutputStream(bos);
            bOut.writeByte(propVerTag);
            bOut.writeShort(propVerLength);
            bOut.writeShort(propVerData);
            bOut.writeInt(keyExchgCertTag);
            // length of the key exchange certificate entry
            bOut.writeByte(itob[1]);
            bOut.writeByte(itob[3]);
            bOut.writeByte(itob[2]);
            // write the actual cert data
            bOut.write(smimeCert);
            // Trailer starts here: short, byte, short, int, short, short adds 13 bytes, and the
            // three zero bytes below bring it to 16.
            bOut.writeShort(defaultTag);
            bOut.writeByte(defaultTagL);
            bOut.writeShort(defaultTagV);
            bOut.writeInt(encryptTag);
            bOut.writeShort(encryptTagL);
            bOut.writeShort(encryptTagV);
            bOut.writeByte(0);
            bOut.writeByte(0);
            bOut.writeByte(0);
            // DataOutputStream writes straight through to the ByteArrayOutputStream without its
            // own buffer, so every byte is already in bos when toByteArray is called without a
            // flush.
            byte op[] = bos.toByteArray();
            encodedData = Base64.encodeBase64String(op);
            bos.close();
            bOut.close();
        } catch (Exception e) {
            LorlanixLog.ews.warn("Error converting int to byte Array.");
            LorlanixLog.ews.debug(e);
        } finally {
            try {
                bos.close();
                bOut.close();
            } catch(IOException e) {
                LorlanixLog.ews.warn("Error converting int to byte Array.");
                LorlanixLog.ews.debug(e);
            }
        }
        return encodedData;
    }

    /**
     * Returns the four big-endian bytes DataOutputStream.writeInt produces. For example, 1004
     * gives {0x00, 0x00, 0x03, 0xEC} and -1 gives four 0xFF bytes. The result is null only if a
     * stream call throws, since the catch swallows the exception and falls through to return null.
     */
    public static byte[] intToByteArray(int i) {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeInt(i);
            dos.flush();
            bos.close();
            dos.close();
            // Reading the array after close works because closing a ByteArrayOutputStream has no
            // effect on the bytes it holds.
            byte[] byteOfInt = bos.toByteArray();
            return byteOfInt;
          } catch (Exception e) {
              LorlanixLog.ews.warn("Error converting int to byte Array.");
              LorlanixLog.ews.debug(e);
          } finally {
              try {
                  bos.close();
                  dos.close();
              } catch (IOException e) {
                  LorlanixLog.ews.warn("Error converting int to byte Array.");
                  LorlanixLog.ews.debug(e);
              }
          }
        return null;
    }

    /**
     * Reads key through zContact.get and, when a value exists, returns a property with one Value.
     * Its path copies set id, property id, name, type and, when set, distinguished set id from the
     * request. Unlike the certificate branch of the String overload, it does not copy the property
     * tag. No key gets special handling here.
     */
    private static ExtendedPropertyType populateExtendedProperty(Contact zContact, String key, PathToExtendedFieldType fieldProp) {
        String value = zContact.get(key);
        ExtendedPropertyType ext = null;
        if (value != null) {
            PathToExtendedFieldType path = new PathToExtendedFieldType();
            path.setPropertySetId(fieldProp.getPropertySetId());
            path.setPropertyId(fieldProp.getPropertyId());
            path.setPropertyName(fieldProp.getPropertyName());
            path.setPropertyType(fieldProp.getPropertyType());
            if(fieldProp.getDistinguishedPropertySetId() != null) {
                path.setDistinguishedPropertySetId(fieldProp.getDistinguishedPropertySetId());
            }
            ext = new ExtendedPropertyType();
            ext.setExtendedFieldURI(path);
            ext.setValue(value);
        }
        return ext;
    }

    /**
     * Stores one incoming extended-field value, the reverse of setContactExtendedField. The three
     * email tags, 0X3A45 and 0X3A50 write contact attributes into fields; every other handled name
     * appends to outlookFields under the lowercase key setContactExtendedField reads. Null values
     * are ignored. Names that setContactExtendedField reads but this switch lacks, such as 0X3A70,
     * DefaultEmailAddress, AdditionalIMAddresses or the "contacts:" names, reach the default and
     * are only logged.
     */
    public static void populateContactFields(Map<String, String> fields,
            String fieldName, String value, ListMultimap<String, VCardParamsAndValue> outlookFields) {
        switch (fieldName) {
        case "0X8084":
            putFieldIfNotNull(ContactConstants.A_email, value, fields);
            break;
        case "0X8094":
            putFieldIfNotNull(ContactConstants.A_email2, value, fields);
            break;
        case "0X80A4":
            putFieldIfNotNull(ContactConstants.A_email3, value, fields);
            break;
        case "http://schemas.microsoft.com/entourage/japanesecontact":
            putFieldIfNotNull("japanesecontact", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel1":
            putFieldIfNotNull("emaillabel1", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel2":
            putFieldIfNotNull("emaillabel2", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel3":
            putFieldIfNotNull("emaillabel3", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel4":
            putFieldIfNotNull("emaillabel4", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel5":
            putFieldIfNotNull("emaillabel5", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel6":
            putFieldIfNotNull("emaillabel6", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel7":
            putFieldIfNotNull("emaillabel7", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel8":
            putFieldIfNotNull("emaillabel8", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel9":
            putFieldIfNotNull("emaillabel9", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel10":
            putFieldIfNotNull("emaillabel10", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel11":
            putFieldIfNotNull("emaillabel11", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel12":
            putFieldIfNotNull("emaillabel12", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/email4originaldisplayname":
            putFieldIfNotNull("email4originaldisplayname", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/emaillabel13":
            putFieldIfNotNull("emaillabel13", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/email5originaldisplayname":
            putFieldIfNotNull("email5originaldisplayname", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/email6originaldisplayname":
            putFieldIfNotNull("email6originaldisplayname", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/email7originaldisplayname":
            putFieldIfNotNull("email7originaldisplayname", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/email8originaldisplayname":
            putFieldIfNotNull("email8originaldisplayname", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/email9originaldisplayname":
            putFieldIfNotNull("email9originaldisplayname", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/email10originaldisplayname":
            putFieldIfNotNull("email10originaldisplayname", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/email11originaldisplayname":
            putFieldIfNotNull("email11originaldisplayname", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/email12originaldisplayname":
            putFieldIfNotNull("email12originaldisplayname", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/email13originaldisplayname":
            putFieldIfNotNull("email13originaldisplayname", value, outlookFields);
            break;
        case "YomiChild1Name":
            putFieldIfNotNull("yomichild1name", value, outlookFields);
            break;
        case "YomiChild2Name":
            putFieldIfNotNull("yomichild2name", value, outlookFields);
            break;
        case "YomiChild3Name":
            putFieldIfNotNull("yomichild3name", value, outlookFields);
            break;
        case "YomiChild4Name":
            putFieldIfNotNull("yomichild4name", value, outlookFields);
            break;
        case "YomiChild5Name":
            putFieldIfNotNull("yomichild5name", value, outlookFields);
            break;
        case "YomiChild6Name":
            putFieldIfNotNull("yomichild6name", value, outlookFields);
            break;
        case "YomiChild7Name":
            putFieldIfNotNull("yomichild7name", value, outlookFields);
            break;
        case "YomiChild8Name":
            putFieldIfNotNull("yomichild8name", value, outlookFields);
            break;
        case "YomiChild9Name":
            putFieldIfNotNull("yomichild9name", value, outlookFields);
            break;
        case "YomiChild10Name":
            putFieldIfNotNull("yomichild10name", value, outlookFields);
            break;
        case "YomiMiddleName":
            putFieldIfNotNull("yomimiddlename", value, outlookFields);
            break;
        case "HagakiGreetingCards":
            putFieldIfNotNull("hagakigreetingcards", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/astrologysign":
            putFieldIfNotNull("astrologysign", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/bloodtype":
            putFieldIfNotNull("bloodtype", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/age":
            putFieldIfNotNull("age", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/customdate1":
            putFieldIfNotNull("customdate1", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/customdate2":
            putFieldIfNotNull("customdate2", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/customphone1":
            putFieldIfNotNull("customphone1", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/customphone2":
            putFieldIfNotNull("customphone2", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/customphone3":
            putFieldIfNotNull("customphone3", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/customphone4":
            putFieldIfNotNull("customphone4", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/custom1":
            putFieldIfNotNull("custom1", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/custom2":
            putFieldIfNotNull("custom2", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/custom3":
            putFieldIfNotNull("custom3", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/custom4":
            putFieldIfNotNull("custom4", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/custom5":
            putFieldIfNotNull("custom5", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/custom6":
            putFieldIfNotNull("custom6", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/custom7":
            putFieldIfNotNull("custom7", value, outlookFields);
            break;
        case "http://schemas.microsoft.com/entourage/custom8":
            putFieldIfNotNull("custom8", value, outlookFields);
            break;
        // 0X3A45 and 0X3A50 go to the plain field map because setContactExtendedField reads them
        // back through getFields for the same tags.
        case "0X3A45":
            putFieldIfNotNull(ContactConstants.A_namePrefix, value, fields);
            break;
        case "0X3A43":
            putFieldIfNotNull("hobby", value, outlookFields);
            break;
        // The stored text is whatever the request carried, while the read side for this tag always
        // adds "true" before reading.
        case "0X8015":
            putFieldIfNotNull("haspicture", value, outlookFields);
            break;
        case "0X3A50":
            putFieldIfNotNull(ContactConstants.A_homeURL, value, fields);
            break;
        default:
            LorlanixLog.ews.debug(fieldName + " is not supported, no data will be returned/stored.");
            break;
        }

    }

    /**
     * A Map put replaces any earlier value for the same attribute, so the last non-null value
     * wins.
     */
    private static void putFieldIfNotNull(String fieldName, String value, Map<String, String> fields) {
        if (value != null) {
            fields.put(fieldName, value);
        }
    }

    /**
     * A ListMultimap put appends. Storing the same key twice leaves two VCardParamsAndValue
     * entries rather than replacing the first.
     */
    private static void putFieldIfNotNull(String fieldName, String value, ListMultimap<String, VCardParamsAndValue> fields) {
        if (value != null) {
            fields.put(fieldName, new VCardParamsAndValue(value));
        }
    }

    /**
     * Maps Lorlanix FileAs types to Outlook FileAs types for display
     *
     * @param type - Fileas type
     * @return Outlook's FileAsMapping enumeration values.
     */
    public static String mapLorlanixFileAsToOutlook(String type) {
        // type must be null or a decimal integer; any other text makes parseInt throw
        // NumberFormatException, which is not caught. For example "4" gives
        // "LastCommaFirstCompany", "6" gives "CompanyLastCommaFirst", and "0" or "9" give "None".
        if (type == null)
            return "None";
        int iType = Integer.parseInt(type);
        String fileAs = "None";
        switch (iType) {
            case 1:
                fileAs = "LastCommaFirst";
                break;
            case 2:
                fileAs = "FirstSpaceLast";
                break;
            case 3:
                fileAs = "Company";
                break;
            case 4:
                fileAs = "LastCommaFirstCompany";
                break;
            case 5:
                // No Outlook mapping for this fileAs type
                fileAs = "None";
                break;
            case 6:
                fileAs = "CompanyLastCommaFirst";
                break;
            case 7:
                // No Outlook mapping for this fileAs type
                fileAs = "None";
                break;
            case 8:
                // No Outlook mapping for this fileAs type
                fileAs = "None";
                break;
            default:
                fileAs = "None";
                break;
        }
        return fileAs;
    }

    /**
     * Never returns 0: every name not listed, and most listed ones, fall back to 1. The round trip
     * is not symmetric. "CompanyLastSpaceFirst" becomes 6 and comes back from
     * mapLorlanixFileAsToOutlook as "CompanyLastCommaFirst". "DisplayName" becomes 3 and comes back
     * as "Company". A null argument throws NullPointerException from the string switch.
     */
    public static int mapOutlookFileAsToLorlanix(String outlookFileAs) {
        int fileAs = 0;
        switch (outlookFileAs) {
            case "None":
                fileAs = 1;
                break;
            case "LastCommaFirst":
                fileAs = 1;
                break;
            case "FirstSpaceLast":
                fileAs = 2;
                break;
            case "Company":
                fileAs = 3;
                break;
            case "LastCommaFirstCompany":
                fileAs = 4;
                break;
            case "CompanyLastFirst":
                fileAs = 1;
                break;
            case "LastFirst":
                fileAs = 1;
                break;
            case "LastFirstCompany":
                fileAs = 1;
                break;
            case "CompanyLastCommaFirst":
                fileAs = 6;
                break;
            case "LastFirstSuffix":
                fileAs = 1;
                break;
            case "LastSpaceFirstCompany":
                fileAs = 1;
                break;
            case "CompanyLastSpaceFirst":
                fileAs = 6;
                break;
            case "LastSpaceFirst":
                fileAs = 1;
                break;
            case "DisplayName":
                fileAs = 3;
                break;
            case "FirstName":
                fileAs = 1;
                break;
            case "LastFirstMiddleSuffix":
                fileAs = 1;
                break;
            case "LastName":
                fileAs = 1;
                break;
            case "Empty":
                fileAs = 1;
                break;
            default:
                fileAs = 1;
                break;
        }
        return fileAs;
    }

    /**
     * Builds file-as text for numeric code zFileAsMap from company, first and last name. With
     * phonetic set, each phonetic attribute is tried first and the plain one used when it is null
     * or empty. Whichever is chosen, null becomes an empty string, so the result is never null.
     * Codes 0, 8 and any other unlisted number use the code-1 layout.
     */
    public static String generateFileAs(Map<String, String> fields, int zFileAsMap, boolean phonetic) {
        String fileAs = null;
        // Get company
        String company = null;
        if (phonetic) {
            company = fields.get(ContactConstants.A_phoneticCompany);
        }
        if (Strings.isNullOrEmpty(company)) {
            company = fields.get(ContactConstants.A_company);
        }
        // Turning null into "" keeps the concatenations below from writing the literal text "null"
        // into the file-as string.
        company = Strings.nullToEmpty(company);

        // Get first name
        String first = null;
        if (phonetic) {
            first = fields.get(ContactConstants.A_phoneticFirstName);
        }
        if (Strings.isNullOrEmpty(first)) {
            first = fields.get(ContactConstants.A_firstName);
        }
        first = Strings.nullToEmpty(first);

        // Get last name
        String last = null;
        if (phonetic) {
            last = fields.get(ContactConstants.A_phoneticLastName);
        }
        if (Strings.isNullOrEmpty(last)) {
            last = fields.get(ContactConstants.A_lastName);
        }
        last = Strings.nullToEmpty(last);

        // With first "Ann", last "Lee", company "Corp": code 1 gives "Lee, Ann", 2 gives "Ann Lee"
        // and 4 gives "Lee, Ann Corp". Code 6 gives "Corp Lee,Ann", with no space after the comma,
        // and 7 gives "Corp Ann Lee". With no names and no company, code 1 yields ", " and code 3
        // yields "".
        switch(zFileAsMap) {
            case 1:
                fileAs = last + ", " + first;
                break;
            case 2:
                fileAs = first + " " + last;
                break;
            case 3:
                fileAs = company;
                break;
            case 4:
                fileAs = last + ", " + first + " " + company;
                break;
            // Codes 5 and 7 produce text here even though mapLorlanixFileAsToOutlook reports both
            // as "None".
            case 5:
                fileAs = first + " " + last + " " + company;
                break;
            case 6:
                fileAs = company + " " + last + "," + first;
                break;
            case 7:
                fileAs = company + " " + first + " " + last;
                break;
            default:
                fileAs = last + ", " + first;
                break;
        }
        return fileAs;
    }

    /**
     * Splits stored "code:text" into the mapping name and the text. "2:Ann Lee" gives
     * ("FirstSpaceLast", "Ann Lee"). "2:Lee, Ann:x" keeps "Lee, Ann:x" because the split limit is
     * 2. "7" gives ("None", "") and null gives ("LastCommaFirst", ""). A non-numeric code or one
     * outside 0 to 8, such as "9:x", throws INVALID_REQUEST.
     */
    public static Pair<String, String> getFileAsData(String fileAs) throws ServiceException {
        String[] fileParts = fileAs == null ? null : fileAs.split(":", 2);
        int fileAsInt = 1;
        if (fileParts != null) {
            try {
                fileAsInt = Integer.parseInt(fileParts[0]);
                // The ServiceException thrown here is not a NumberFormatException, so the catch
                // below does not intercept it and it propagates unchanged.
                if (fileAsInt < 0 || fileAsInt > 8) {
                    throw ServiceException.INVALID_REQUEST("invalid fileAs value: " + fileAs, null);
                }
            } catch (NumberFormatException e) {
                throw ServiceException.INVALID_REQUEST("invalid fileAs value: " + fileAs, null);
            }
        }
        // The validated int is turned back into a string only to reuse the mapping, which cannot
        // fail here because the code is already a number.
        String fileAsMapping = ContactUtil.mapLorlanixFileAsToOutlook(String.valueOf(fileAsInt));
        String fileAsData = "";
        if (fileParts != null && fileParts.length == 2 && fileParts[1] != null) {
            fileAsData = fileParts[1];
        }
        return new Pair<String, String>(fileAsMapping, fileAsData);
    }

    /**
     * Reports whether tag parses as an int, in hex when the uppercased text contains "0X" and in
     * decimal otherwise. "0x3a50" and "12" give true, while "0X" and "" give false. "0X80000000"
     * gives false because it exceeds Integer.MAX_VALUE. The hex branch drops the first two
     * characters wherever "0X" occurs, so "X0X1" is parsed as "X1" and gives false. A null tag
     * throws NullPointerException, which is not caught.
     */
    public static boolean isNumber(String tag) {
        try {
            tag = tag.toUpperCase();
            if (tag.contains("0X")) {
                Integer.parseInt(tag.substring(2), 16);
            } else {
                Integer.parseInt(tag);
            }

        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Decodes the certificate and drops start.length (12) bytes from the front and end.length (16)
     * from the back, then re-encodes. A 1028-byte value produced by convertToOutlookFormat comes
     * back as its original 1000 certificate bytes. Input of exactly 28 bytes gives an empty
     * result. Anything shorter makes copyOfRange throw IllegalArgumentException because the end
     * index falls before the start.
     */
    public static String removeExtraBytesFromCert(String certificate) {
        byte[] certBytes = Base64.decodeBase64(certificate);
        ByteBuffer.wrap(certBytes);
        int endIndex = certBytes.length - end.length;
        byte[] dest = Arrays.copyOfRange(certBytes, start.length, endIndex);
        String encodedData = Base64.encodeBase64String(dest);
        return encodedData;
    }

    /**
     * Sets one contact attribute, named as the store names it, onto contactType. Unknown names are
     * logged and skipped. Name parts go into a CompleteName created on first use. Address parts
     * for the same key share one entry. Phone, IM and email values are appended as new dictionary
     * entries each call. An image replaces the whole attachment list.
     */
    public static void setContactField(String fieldName, String fieldValue, ContactItemType contactType) {
        ContactConstants.Attr fieldAttr = null;
        try {
            // fromString throws ServiceException for a name with no Attr constant; that is treated
            // as "no mapping" and the method returns without touching contactType.
            fieldAttr = ContactConstants.Attr.fromString(fieldName);
        } catch (ServiceException exception) {
            LorlanixLog.ews.debug("%s field has no mapping", fieldName);
            return;
        }
        switch (fieldAttr) {
            case fullName:
                // setContactCompleteName must run first because getCompleteName can be null on a
                // fresh ContactItemType, and the setter call right after would then fail.
                setContactCompleteName(contactType);
                contactType.getCompleteName().setFullName(fieldValue);
                break;
            case firstName:
                setContactCompleteName(contactType);
                contactType.getCompleteName().setFirstName(fieldValue);
                break;
            case middleName:
                setContactCompleteName(contactType);
                contactType.getCompleteName().setMiddleName(fieldValue);
                break;
            case lastName:
                setContactCompleteName(contactType);
                contactType.getCompleteName().setLastName(fieldValue);
                break;
            case initials:
                setContactCompleteName(contactType);
                contactType.getCompleteName().setInitials(fieldValue);
                break;
            case nickname:
                setContactCompleteName(contactType);
                contactType.getCompleteName().setNickname(fieldValue);
                break;
            case nameSuffix:
                setContactCompleteName(contactType);
                contactType.getCompleteName().setSuffix(fieldValue);
                break;
            case namePrefix:
                setContactCompleteName(contactType);
                contactType.getCompleteName().setTitle(fieldValue);
                break;
            case company:
                contactType.setCompanyName(fieldValue);
                break;
            case jobTitle:
                contactType.setJobTitle(fieldValue);
                break;
            case homePhone:
                // Each phone case appends a new entry, so calling this twice for homePhone leaves
                // two HOME_PHONE entries rather than updating one.
                setPhoneNumbers(contactType, PhoneNumberKeyType.HOME_PHONE, fieldValue);
                break;
            case mobilePhone:
                setPhoneNumbers(contactType, PhoneNumberKeyType.MOBILE_PHONE, fieldValue);
                break;
            case pager:
                setPhoneNumbers(contactType, PhoneNumberKeyType.PAGER, fieldValue);
                break;
            case workFax:
                setPhoneNumbers(contactType, PhoneNumberKeyType.BUSINESS_FAX, fieldValue);
                break;
            case workPhone:
                setPhoneNumbers(contactType, PhoneNumberKeyType.BUSINESS_PHONE, fieldValue);
                break;
            case workPhone2:
                setPhoneNumbers(contactType, PhoneNumberKeyType.BUSINESS_PHONE_2, fieldValue);
                break;
            case companyPhone:
                setPhoneNumbers(contactType, PhoneNumberKeyType.COMPANY_MAIN_PHONE, fieldValue);
                break;
            case assistantPhone:
                setPhoneNumbers(contactType, PhoneNumberKeyType.ASSISTANT_PHONE, fieldValue);
                break;
            case homePhone2:
                setPhoneNumbers(contactType, PhoneNumberKeyType.HOME_PHONE_2, fieldValue);
                break;
            case homeFax:
                setPhoneNumbers(contactType, PhoneNumberKeyType.HOME_FAX, fieldValue);
                break;
            case otherPhone:
                setPhoneNumbers(contactType, PhoneNumberKeyType.OTHER_TELEPHONE, fieldValue);
                break;
            case otherFax:
                setPhoneNumbers(contactType, PhoneNumberKeyType.OTHER_FAX, fieldValue);
                break;
            case callbackPhone:
                setPhoneNumbers(contactType, PhoneNumberKeyType.CALLBACK, fieldValue);
                break;
            case carPhone:
                setPhoneNumbers(contactType, PhoneNumberKeyType.CAR_PHONE, fieldValue);
                break;
            case image:
                // The field value is used as the attachment id of a single file attachment named
                // "ContactPicture.jpg". The new list replaces any attachments contactType already
                // had.
                NonEmptyArrayOfAttachmentsType attachmentList = new NonEmptyArrayOfAttachmentsType();
                FileAttachmentType attachType = new FileAttachmentType();
                AttachmentIdType idType = new AttachmentIdType();
                idType.setId(fieldValue);
                attachType.setAttachmentId(idType);
                attachType.setName("ContactPicture.jpg");
                attachmentList.getItemAttachmentOrFileAttachment().add(attachType);
                contactType.setAttachments(attachmentList);
                break;
            case workStreet:
                // setPhysicalAddress returns the existing entry for the key when there is one, so
                // street, city, state and the rest for BUSINESS all fill one entry.
                setPhysicalAddress(contactType, PhysicalAddressKeyType.BUSINESS).setStreet(fieldValue);
                break;
            case workCity:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.BUSINESS).setCity(fieldValue);
                break;
            case workState:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.BUSINESS).setState(fieldValue);
                break;
            case workPostalCode:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.BUSINESS).setPostalCode(fieldValue);
                break;
            case workCountry:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.BUSINESS).setCountryOrRegion(fieldValue);
                break;
            case homeStreet:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.HOME).setStreet(fieldValue);
                break;
            case homeCity:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.HOME).setCity(fieldValue);
                break;
            case homeState:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.HOME).setState(fieldValue);
                break;
            case homePostalCode:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.HOME).setPostalCode(fieldValue);
                break;
            case homeCountry:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.HOME).setCountryOrRegion(fieldValue);
                break;
            case otherStreet:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.OTHER).setStreet(fieldValue);
                break;
            case otherCity:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.OTHER).setCity(fieldValue);
                break;
            case otherState:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.OTHER).setState(fieldValue);
                break;
            case otherPostalCode:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.OTHER).setPostalCode(fieldValue);
                break;
            case otherCountry:
                setPhysicalAddress(contactType, PhysicalAddressKeyType.OTHER).setCountryOrRegion(fieldValue);
                break;
            case imAddress1:
                setIMAddress(contactType, ImAddressKeyType.IM_ADDRESS_1, fieldValue);
                break;
            case imAddress2:
                setIMAddress(contactType, ImAddressKeyType.IM_ADDRESS_2, fieldValue);
                break;
            case imAddress3:
                setIMAddress(contactType, ImAddressKeyType.IM_ADDRESS_3, fieldValue);
                break;
            case notes:
                // Notes go through the same body handling as the "item:Body" field, so HTML
                // detection is identical in both paths.
                setContactBodyType(contactType, fieldValue);
                break;
            case birthday:
                setContactBirthday(contactType, fieldValue);
                break;
            case workURL:
                contactType.setBusinessHomePage(fieldValue);
                break;
            case department:
                contactType.setDepartment(fieldValue);
                break;
            case fileAs:
                // fileAs is expected as "code:text"; a value without a colon sets only FileAs and
                // leaves FileAsMapping unset.
                setContactFileAs(contactType, fieldValue);
                break;
            case anniversary:
                setContactAnniversary(contactType, fieldValue);
                break;
            case office:
                contactType.setOfficeLocation(fieldValue);
                break;
            case otherMgrName:
                contactType.setManager(fieldValue);
                break;
            case otherAsstName:
                contactType.setAssistantName(fieldValue);
                break;
            case email:
                // Email entries are appended like phones, so a repeated email attribute adds a
                // second EMAIL_ADDRESS_1 entry.
                setContactEmailAdrress(contactType, EmailAddressKeyType.EMAIL_ADDRESS_1, fieldValue);
                break;
            case email2:
                setContactEmailAdrress(contactType, EmailAddressKeyType.EMAIL_ADDRESS_2, fieldValue);
                break;
            case email3:
                setContactEmailAdrress(contactType, EmailAddressKeyType.EMAIL_ADDRESS_3, fieldValue);
                break;
            case homeURL:
                // Home URL is sent as a string extended property under tag "0X3A50", the same tag
                // getLorlanixContactAttrKey and setContactExtendedField use for A_homeURL.
                setContactExtendedPropertyByTag(contactType, "0X3A50", MapiPropertyTypeType.STRING, fieldValue);
                break;
            default:
                // Attr values with no case here, such as other address or URL attributes not
                // listed, fall through to this debug log and leave contactType unchanged.
                LorlanixLog.ews.debug("field not supported in resolveName response: %s", fieldName);
                break;
        }
    }

    /**
     * Creates and attaches an empty CompleteNameType only when none exists, so name parts set
     * earlier are kept.
     */
    private static void setContactCompleteName(ContactItemType contactType) {
        CompleteNameType completeName = contactType.getCompleteName();
        if (completeName == null) {
            completeName = new CompleteNameType();
            contactType.setCompleteName(completeName);
        }
    }

    /**
     * Creates and attaches the phone dictionary on first use, then always adds a fresh entry;
     * existing entries with the same key are not searched or replaced.
     */
    private static void setPhoneNumbers(ContactItemType contactType, PhoneNumberKeyType keyType, String value) {
        PhoneNumberDictionaryType phNoType = contactType.getPhoneNumbers();
        if (phNoType == null) {
            phNoType = new PhoneNumberDictionaryType();
            contactType.setPhoneNumbers(phNoType);
        }
        PhoneNumberDictionaryEntryType entry = new PhoneNumberDictionaryEntryType();
        entry.setKey(keyType);
        entry.setValue(value);
        phNoType.getEntry().add(entry);
    }

    /**
     * Find-or-create on the address dictionary. The first entry whose key equals typeKey is
     * returned for the caller to fill; otherwise a new keyed entry is appended and returned.
     * Entries created here always have a key, which the equals call relies on.
     */
    private static PhysicalAddressDictionaryEntryType setPhysicalAddress(ContactItemType contactType, PhysicalAddressKeyType typeKey) {
        PhysicalAddressDictionaryType addrDict = contactType.getPhysicalAddresses();
        if (addrDict == null) {
            addrDict = new PhysicalAddressDictionaryType();
            contactType.setPhysicalAddresses(addrDict);
        }
        List<PhysicalAddressDictionaryEntryType> entryList = addrDict.getEntry();
        for(PhysicalAddressDictionaryEntryType entry : entryList) {
            if (entry.getKey().equals(typeKey)) {
                return entry;
            }
        }
        PhysicalAddressDictionaryEntryType entry = new PhysicalAddressDictionaryEntryType();
        entry.setKey(typeKey);
        entryList.add(entry);
        return entry;
    }

    /**
     * Same append-only pattern as phones: the dictionary is created on first use and each call
     * adds a new entry even when the key is already present.
     */
    private static void setIMAddress(ContactItemType contactType, ImAddressKeyType typekey, String value) {
        ImAddressDictionaryType imType = contactType.getImAddresses();
        if (imType == null) {
            imType = new ImAddressDictionaryType();
            contactType.setImAddresses(imType);
        }
        List<ImAddressDictionaryEntryType> entryList = imType.getEntry();
        ImAddressDictionaryEntryType entry = new ImAddressDictionaryEntryType();
        entry.setKey(typekey);
        entry.setValue(value);
        entryList.add(entry);
    }

    /**
     * Null or empty notes leave Body unset. Otherwise the text passes through
     * EwsUtil.extractBodyText and the body type is chosen from the original note.
     */
    private static void setContactBodyType(ContactItemType contactType, String note) {
        if (!StringUtil.isNullOrEmpty(note)) {
            BodyType bodyType = new BodyType();
            bodyType.setValue(EwsUtil.extractBodyText(note));
            // The check is on the raw note and covers only the all-lowercase and all-uppercase
            // spellings, so a note starting "<Html" is marked TEXT.
            if (note.contains("<html") || note.contains("<HTML")) {
                bodyType.setBodyType(BodyTypeType.HTML);
            } else {
                bodyType.setBodyType(BodyTypeType.TEXT);
            }
            contactType.setBody(bodyType);
        }
    }

    /**
     * Null or empty input leaves Birthday unset; otherwise ItemUtil.convToXmlGCal converts the
     * stored string to the XML calendar value.
     */
    private static void setContactBirthday(ContactItemType contactType, String value) {
        if (!StringUtil.isNullOrEmpty(value)) {
            contactType.setBirthday(ItemUtil.convToXmlGCal(value));
        }
    }

    /**
     * "2:Ann Lee" sets FileAs to "Ann Lee" and FileAsMapping from "FirstSpaceLast". FileAs is set
     * before the code is parsed, so a value like "x:y" has already set FileAs "y" when parseInt
     * throws NumberFormatException. Text without a colon becomes FileAs unchanged.
     */
    private static void setContactFileAs(ContactItemType contactType, String value) {
        if (!StringUtil.isNullOrEmpty(value)) {
            if (value.contains(":")) {
                String[] fileAsData = value.split(":", 2);
                contactType.setFileAs(fileAsData[1]);
                String fileAsMap = mapLorlanixFileAsToOutlook(fileAsData[0]);
                contactType.setFileAsMapping(FileAsMappingType.fromValue(fileAsMap));
            } else {
                contactType.setFileAs(value);
            }
        }
    }

    /**
     * Same rule as birthday: null or empty input leaves WeddingAnniversary unset, anything else
     * goes through convToXmlGCal.
     */
    private static void setContactAnniversary(ContactItemType contactType, String value) {
        if (!StringUtil.isNullOrEmpty(value)) {
            contactType.setWeddingAnniversary(ItemUtil.convToXmlGCal(value));
        }
    }

    /**
     * Creates and attaches the email dictionary on first use, then appends a new entry for type
     * without checking for an existing one.
     */
    private static void setContactEmailAdrress(ContactItemType contactType, EmailAddressKeyType type, String value) {
        EmailAddressDictionaryType emailType = contactType.getEmailAddresses();
        if (emailType == null) {
            emailType = new EmailAddressDictionaryType();
            contactType.setEmailAddresses(emailType);
        }
        EmailAddressDictionaryEntryType entry = new EmailAddressDictionaryEntryType();
        entry.setKey(type);
        entry.setValue(value);
        emailType.getEntry().add(entry);
    }

    /**
     * Builds an extended property whose path carries only the property type and tag, with no set
     * id, property id or name, and adds it to the list getExtendedProperty returns.
     */
    private static void setContactExtendedPropertyByTag(ContactItemType contactType, String propertyTag, MapiPropertyTypeType type, String value) {
        List<ExtendedPropertyType> extProps = contactType.getExtendedProperty();
        if (extProps == null) {
            extProps = new ArrayList<ExtendedPropertyType>();
        }
        PathToExtendedFieldType path = new PathToExtendedFieldType();
        path.setPropertyType(type);
        path.setPropertyTag(propertyTag);
        ExtendedPropertyType ext = new ExtendedPropertyType();
        ext.setExtendedFieldURI(path);
        ext.setValue(value);
        extProps.add(ext);
    }

}
