package com.lorlanix.ews.service;
import com.microsoft.schemas.exchange.services._2006.messages.AddDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfDelegateUserResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.DelegateUserResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetEventsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetEventsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetPasswordExpirationDateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetStreamingEventsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetStreamingEventsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserConfigurationResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserConfigurationResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateUserConfigurationResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateUserConfigurationResponseType;
import com.microsoft.schemas.exchange.services._2006.types.BaseObjectChangedEventType;
import com.microsoft.schemas.exchange.services._2006.types.ConnectionStatusType;
import com.microsoft.schemas.exchange.services._2006.types.DelegateUserType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdNameType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.ModifiedEventType;
import com.microsoft.schemas.exchange.services._2006.types.MovedCopiedEventType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.UserConfigurationNameType;
import com.microsoft.schemas.exchange.services._2006.types.UserConfigurationType;
import com.microsoft.schemas.exchange.services._2006.types.UserIdType;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Tag;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.ews.util.UserUtil;
import com.lorlanix.operation.data.EwsItem;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Static builders that turn service outcomes into EWS response objects. Each builder returns a new
 * object that holds exactly one response message, with ResponseClass ERROR on the failure paths
 * and SUCCESS on the success paths.
 */
public class ServiceResponseBuilder {

    /**
     * Wraps one error message carrying the given text and code in the delegate response array. The
     * remove and update builders below follow the same shape.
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
     * Describes one granted delegate: the grantee name is used as the display name and the grantee
     * id as the SID.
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
        // 0x400 is 1024, so the masked value is either 0 or 1024, and ViewPrivateItems is true
        // exactly when that one bit is set. For example, rights 0x405 gives 1024, so the flag is
        // true. Rights 0x3FF gives 0, so the flag is false.
        if(((rights & 0x400) == 1024)) {
            delgUser.setViewPrivateItems(true);
        } else {
            delgUser.setViewPrivateItems(false);
        }
        delgRespType.setDelegateUser(delgUser);
        return delgRespType;
    }

    /**
     * A success entry with no DelegateUser attached.
     */
    public static DelegateUserResponseMessageType buildRemoveDelegateSuccessResponse () {
        DelegateUserResponseMessageType delgRespType = new DelegateUserResponseMessageType();
        delgRespType.setResponseClass(ResponseClassType.SUCCESS);
        delgRespType.setResponseCode(ResponseCodeType.NO_ERROR);
        return delgRespType;
    }

    /**
     * Unlike the delegate responses, this message type is returned directly rather than inside an
     * array.
     */
    public static GetPasswordExpirationDateResponseMessageType buildGetPasswdExprFailureResponse(String message, ResponseCodeType code) {
        GetPasswordExpirationDateResponseMessageType resp = new GetPasswordExpirationDateResponseMessageType();
        resp.setResponseCode(code);
        resp.setResponseClass(ResponseClassType.ERROR);
        resp.setMessageText(message);
        return resp;
    }

    /**
     * The expiry time is converted to an XML calendar by ItemUtil before being set as the
     * expiration date.
     */
    public static GetPasswordExpirationDateResponseMessageType buildGetPasswdExprSuccessResponse(long passwdExpTime) {
        GetPasswordExpirationDateResponseMessageType resp = new GetPasswordExpirationDateResponseMessageType();
        resp.setResponseCode(ResponseCodeType.NO_ERROR);
        resp.setResponseClass(ResponseClassType.SUCCESS);
        resp.setPasswordExpirationDate(ItemUtil.convToXmlGCal(passwdExpTime));
        return resp;
    }

    public static void main(String[] args) throws DatatypeConfigurationException {
        GregorianCalendar calendar = new GregorianCalendar();
        XMLGregorianCalendar createDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
        System.out.println(createDate.getClass().getName());
        System.out.println(createDate.toString());
        System.out.println(createDate.getXMLSchemaType());
        System.out.println(createDate.toXMLFormat());
        // Clearing the fractional second makes toXMLFormat print whole seconds only.
        createDate.setFractionalSecond(null);
        System.out.println(createDate.toXMLFormat());
        System.out.println((new SimpleDateFormat()).getTimeZone());
    }

    public static GetEventsResponseType buildGetEventsFailureResponse(String message, ResponseCodeType code) {
        GetEventsResponseType resp = new GetEventsResponseType();
        ArrayOfResponseMessagesType arrayRespMsg = new ArrayOfResponseMessagesType();
        // The JAXB getter returns the live list inside the array, so adding to it is how the
        // message gets into the response. There is no setter for this list.
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = arrayRespMsg.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage();
        ObjectFactory objFactory = new ObjectFactory();
        GetEventsResponseMessageType respMsg = objFactory.createGetEventsResponseMessageType();
        respMsg.setMessageText(message);
        respMsg.setResponseClass(ResponseClassType.ERROR);
        respMsg.setResponseCode(code);
        // Messages in this array must be wrapped in a JAXBElement that names the element, so the
        // factory method picks the GetEventsResponseMessage element name.
        respMsgList.add(objFactory.createArrayOfResponseMessagesTypeGetEventsResponseMessage(respMsg));
        resp.setResponseMessages(arrayRespMsg);
        return resp;
    }

    /**
     * Builds a modified event. The parent folder id and the item id both get the owner prefix when
     * an owner is given.
     */
    public static ModifiedEventType createModifiedEventType(EwsItem mi, String ownerId) {
        ModifiedEventType modEventType =  new ModifiedEventType();
        String folderId = getSharedEntityId(mi.getFolderId(), ownerId);
        String itemId = getSharedEntityId(mi.getId(), ownerId);
        FolderIdType parentFolderIdType = new FolderIdType();
        parentFolderIdType.setId(folderId);
        modEventType.setParentFolderId(parentFolderIdType);
        // Exactly one of FolderId or ItemId is set, depending on whether the changed entity is a
        // folder.
        if (mi.getType() == MailItem.Type.FOLDER) {
            FolderIdType fldrIdType = new FolderIdType();
            fldrIdType.setId(itemId);
            modEventType.setFolderId(fldrIdType);
        } else {
            ItemIdType itemIdType = new ItemIdType();
            itemIdType.setId(itemId);
            modEventType.setItemId(itemIdType);
        }
        // The watermark is the item's change date written as a decimal string.
        modEventType.setWatermark(String.valueOf(mi.getChangeDate()));
        return modEventType;
    }

    /**
     * Same shape as the modified event but as a base changed event, used for created items.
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
     * Unlike the other event builders, this one takes no owner, so folder and item ids are written
     * as plain numbers without a "<ownerId>_" prefix.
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
     * Builds a moved event for an item or folder. The new parent, the old parent and the item id
     * all get the owner prefix when an owner is given.
     */
    public static MovedCopiedEventType createMovedEventType(EwsItem mi, int maxFolderTracking, String ownerId) {
        String folderId = getSharedEntityId(mi.getFolderId(), ownerId);
        String itemId =  getSharedEntityId(mi.getId(), ownerId);
        // The lookup uses the modified sequence minus one, which is the state just before the
        // change that moved the item. For an item at modseq 57, the folder recorded at 56 is
        // reported as the old parent. That folder id gets the same owner prefix as the new one.
        String olfFoldr = getSharedEntityId(ItemUtil.getPrevFolderAtModseq(mi.getModifiedSequence() - 1, mi.getPrevFolders(), maxFolderTracking), ownerId);
        MovedCopiedEventType movEventType = new MovedCopiedEventType();
        // For a folder only OldFolderId is filled in. For other items the id stays the same across
        // the move, so OldItemId and ItemId share one ItemIdType object, and changing its id
        // changes both.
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
     * Builds a delete event from bare ids. It always reports an ItemId, never a FolderId, and adds
     * the owner prefix when an owner is given.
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
        // This overload has no item to read a change date from, so the watermark is the current
        // time in whole seconds. For example, 1700000000123 ms becomes "1700000000". It is cast to
        // int before being turned into text.
        String modTime = String.valueOf((int)(System.currentTimeMillis() / 1000));
        delEventType.setWatermark(modTime);
        return delEventType;
    }

    public static GetStreamingEventsResponseType buildGetStreamingEventsFailureResponse(String message, ResponseCodeType code) {
        GetStreamingEventsResponseType resp = new GetStreamingEventsResponseType();
        ArrayOfResponseMessagesType arrayRespMsg = new ArrayOfResponseMessagesType();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = arrayRespMsg.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage();
        ObjectFactory objFactory = new ObjectFactory();
        GetStreamingEventsResponseMessageType respMsg = objFactory.createGetStreamingEventsResponseMessageType();
        respMsg.setMessageText(message);
        respMsg.setResponseClass(ResponseClassType.ERROR);
        respMsg.setResponseCode(code);
        // A streaming failure also reports the connection as CLOSED, while the success builder
        // reports OK.
        respMsg.setConnectionStatus(ConnectionStatusType.CLOSED);
        respMsgList.add(objFactory.createArrayOfResponseMessagesTypeGetStreamingEventsResponseMessage(respMsg));
        resp.setResponseMessages(arrayRespMsg);
        return resp;
    }

    public static GetUserConfigurationResponseType buildGetUserConfigurationForCatgs(List<Tag> tags, String emailAddress) {
        GetUserConfigurationResponseType resp = new GetUserConfigurationResponseType();
        ArrayOfResponseMessagesType arrayRespMsg = new ArrayOfResponseMessagesType();
        ObjectFactory objFactory = new ObjectFactory();
        GetUserConfigurationResponseMessageType userConfigResp = objFactory.createGetUserConfigurationResponseMessageType();
        userConfigResp.setResponseClass(ResponseClassType.SUCCESS);
        userConfigResp.setResponseCode(ResponseCodeType.NO_ERROR);
        // The message is added to the list before its UserConfiguration is set. This works because
        // the JAXBElement wraps this same object, so later setters still show up in the response.
        arrayRespMsg.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().add(objFactory.createArrayOfResponseMessagesTypeGetUserConfigurationResponseMessage(userConfigResp));
        UserConfigurationType userConfigType = new UserConfigurationType();
        DistinguishedFolderIdType fIdType = new DistinguishedFolderIdType();
        fIdType.setId(DistinguishedFolderIdNameType.CALENDAR);
        EmailAddressType adrType = new EmailAddressType();
        adrType.setEmailAddress(emailAddress);
        UserConfigurationNameType nameType = new UserConfigurationNameType();
        // The configuration is named "CategoryList" under the calendar distinguished folder. The
        // category data built from the tags is attached under that name.
        nameType.setName("CategoryList");
        nameType.setDistinguishedFolderId(fIdType);
        userConfigType.setUserConfigurationName(nameType);
        userConfigResp.setUserConfiguration(userConfigType);
        String data = UserUtil.createCategory(tags);
        // getBytes() with no argument encodes the category XML in the platform default charset.
        userConfigType.setXmlData(data.getBytes());
        resp.setResponseMessages(arrayRespMsg);
        return resp;
    }

    /**
     * Builds a single error message for GetUserConfiguration with an internal server error code.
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
     * The success reply for a category update carries only the class and code, with no
     * configuration data.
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
        // A null or empty owner gives the bare number. For example, owner "abc" and id 257 give
        // "abc_257", and no owner gives "257".
        if(!StringUtil.isNullOrEmpty(ownerId)){
            return ownerId + "_" + String.valueOf(entityId);
        }
        return String.valueOf(entityId);
    }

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
