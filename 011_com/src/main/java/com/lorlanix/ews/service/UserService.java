/*
 * Serves the per-user EWS calls by copying fields out of the generated request objects, passing
 * them to a UserOperation built from the caller's account, and wrapping the results or errors
 * through ServiceResponseBuilder. The handlers fail in two ways. The first four methods declare
 * ServiceException and AuthenticationException and let them escape, turning only the
 * operation-layer exception into a failure response. The delegate, password and configuration
 * handlers wrap the auth step in their try block, so auth and service failures also come back as
 * failure responses with an internal-server code. The account, mailbox and auth values come from
 * the base class once populateWithAccountInfo has run.
 */
package com.lorlanix.ews.service;

import com.microsoft.schemas.exchange.services._2006.messages.AddDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.AddDelegateType;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfDelegateUserResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.DelegateUserResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetDelegateType;
import com.microsoft.schemas.exchange.services._2006.messages.GetInboxRulesRequestType;
import com.microsoft.schemas.exchange.services._2006.messages.GetInboxRulesResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetPasswordExpirationDateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetPasswordExpirationDateType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserConfigurationResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserConfigurationType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserOofSettingsRequest;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserOofSettingsResponse;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveDelegateType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SetUserOofSettingsRequest;
import com.microsoft.schemas.exchange.services._2006.messages.SetUserOofSettingsResponse;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateDelegateType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateInboxRulesRequestType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateInboxRulesResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateUserConfigurationResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateUserConfigurationType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRulesType;
import com.microsoft.schemas.exchange.services._2006.types.DelegatePermissionsType;
import com.microsoft.schemas.exchange.services._2006.types.DelegateUserType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.ExternalAudience;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.RuleOperationType;
import com.microsoft.schemas.exchange.services._2006.types.UserConfigurationNameType;
import com.microsoft.schemas.exchange.services._2006.types.UserConfigurationType;
import com.microsoft.schemas.exchange.services._2006.types.UserIdType;
import com.microsoft.schemas.exchange.services._2006.types.UserOofSettings;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.accesscontrol.LorlanixACE;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.Tag;
import com.lorlanix.ews.auth.AuthUtil;
import com.lorlanix.ews.auth.AuthenticationException;
import com.lorlanix.ews.util.UserUtil;
import com.lorlanix.operation.FolderOperation;
import com.lorlanix.operation.UserOperation;
import com.lorlanix.operation.LorlanixOperationException;
import com.lorlanix.operation.data.OofSetting;
import com.lorlanix.soap.mail.type.FilterRule;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.ws.handler.MessageContext;

/**
 * Handles the user-level EWS operations: out-of-office, inbox rules, delegates, password expiry
 * and the category list. Every handler reads the auth header and calls populateWithAccountInfo
 * before it reads getAccount(), getMailbox() or lorlanixAuth, and builds a fresh UserOperation per
 * request.
 */
public class UserService extends EwsService {

    /**
     * The configuration name that both configuration handlers accept. It is compared with
     * equalsIgnoreCase, so "categorylist" or "CATEGORYLIST" in a request also match.
     */
    public static final String CATEGORY_LIST = "CategoryList";

    public UserService() {
        super();
    }

    /**
     * Nothing here is caught, so any exception from the auth step or from getOofSetting propagates
     * instead of producing an error response. The response is always marked success once the
     * setting is read.
     */
    public GetUserOofSettingsResponse getOofsetting(GetUserOofSettingsRequest request, MessageContext mc) throws ServiceException, AuthenticationException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        // The requested address is only handed to getOofSetting. The operation itself is built
        // from the authenticated account, not from this address.
        String emailAddress = request.getMailbox().getAddress();

        UserOperation userOperation = new UserOperation(getAccount(), getMailbox(), lorlanixAuth);
        ResponseMessageType resp = null;
        GetUserOofSettingsResponse getOofResult = new GetUserOofSettingsResponse();
        OofSetting oof = userOperation.getOofSetting(emailAddress);
        ObjectFactory objFactory = new ObjectFactory();
        resp = objFactory.createResponseMessageType();
        // The builder fills the settings block. The allowed external audience is set separately
        // below from the same OofSetting.
        UserOofSettings oOfSettings = ServiceResponseBuilder.buildGetUserOofSettingSuccessResponse(oof);
        getOofResult.setOofSettings(oOfSettings);
        // When external replies are off, the audience is left as the response object holds it by
        // default; none of the branches below run.
        if(oof.isExternalReplyEnabled()) {
            // Only ALL and INAB are mapped here. Any other sender type leaves the audience unset
            // unless the suppress flag below sets NONE.
            if(oof.getExternalSendersType() == EwsConstants.OofExternalSenderType.ALL) {
                getOofResult.setAllowExternalOof(ExternalAudience.ALL);
            } else if (oof.getExternalSendersType() == EwsConstants.OofExternalSenderType.INAB) {
                getOofResult.setAllowExternalOof(ExternalAudience.KNOWN);
            }
            // This check runs after the sender-type mapping, so it overrides it. For example, with
            // external replies on, sender type INAB and suppress true, KNOWN is set first and then
            // replaced by NONE.
            if(oof.isSuppressExternalReply()) {
                getOofResult.setAllowExternalOof(ExternalAudience.NONE);
            }
        }
        // The class and code are set on a fresh message, not taken from the builder, so this
        // response never carries an error code.
        resp.setResponseClass(ResponseClassType.SUCCESS);
        resp.setResponseCode(ResponseCodeType.NO_ERROR);
        getOofResult.setResponseMessage(resp);
        return getOofResult;
    }

    public SetUserOofSettingsResponse setOofSetting(SetUserOofSettingsRequest request, MessageContext mc) throws ServiceException, AuthenticationException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        String emailAddress = request.getMailbox().getAddress();
        // Both times stay 0 when the request has no duration, and that 0 pair is what
        // setOofSetting receives.
        long endTime = 0;
        long startTime = 0;
        if(request.getUserOofSettings().getDuration() != null) {
            // The XML calendar values are converted to epoch milliseconds through
            // GregorianCalendar, so the time zone in the request is honoured in the result.
            endTime = request.getUserOofSettings().getDuration().getEndTime().toGregorianCalendar().getTimeInMillis();
            startTime = request.getUserOofSettings().getDuration().getStartTime().toGregorianCalendar().getTimeInMillis();
        }
        String externalMsg = request.getUserOofSettings().getExternalReply().getMessage();
        String internalMsg = request.getUserOofSettings().getInternalReply().getMessage();
        // The state and audience are sent as enum ordinals, so their values follow the declaration
        // order of the generated enums; the first constant maps to 0, the next to 1. Reordering
        // those enums would change what is stored.
        int oOfState = request.getUserOofSettings().getOofState().ordinal();
        int extAudType = request.getUserOofSettings().getExternalAudience().ordinal();

        UserOperation userOperation = new UserOperation(getAccount(), getMailbox(), lorlanixAuth);
        ResponseMessageType resp = null;
        try {
           // Start comes before end in the argument list, while the local variables above are
           // declared end first.
           userOperation.setOofSetting(emailAddress, startTime,endTime, internalMsg, externalMsg, oOfState, extAudType);
           resp = ServiceResponseBuilder.buildSetUserOofSettingSuccessResponse();
        } catch(LorlanixOperationException e) {
            // Only LorlanixOperationException becomes a failure response. ServiceException and
            // AuthenticationException thrown above propagate to the caller.
            resp = ServiceResponseBuilder.buildSetUserOofSettingFailureResponse(null, e.getMessage());
        }
        SetUserOofSettingsResponse setOofResult = new SetUserOofSettingsResponse();
        setOofResult.setResponseMessage(resp);
        return setOofResult;
    }

    /**
     * Only the operation-layer exception is turned into a failure response; auth and service
     * exceptions escape to the caller.
     */
    public GetInboxRulesResponseType getInboxRules(GetInboxRulesRequestType request, MessageContext mc) throws ServiceException, AuthenticationException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        // The address is used only in the log message. The rules themselves are read from the
        // authenticated account's mailbox.
        String emailAddress = request.getMailboxSmtpAddress();

        UserOperation userOperation = new UserOperation(getAccount(), getMailbox(), lorlanixAuth);
        GetInboxRulesResponseType resp = null;

        try {
            List<FilterRule> filterRules = userOperation.getInboxRules();
            // A second operation object over the same account and mailbox lists the folders. The
            // builder receives them together with the rules when it converts them to the EWS rule
            // array.
            FolderOperation folderOperation = new FolderOperation(getAccount(), getMailbox(), lorlanixAuth);
            List<Folder> folderList = folderOperation.getFolderList();

            ArrayOfRulesType inboxRules = ServiceResponseBuilder.buildArrayOfInboxRules(filterRules, folderList);
            resp = ServiceResponseBuilder.buildGetInboxRulesSuccessResponse(inboxRules);
        } catch (LorlanixOperationException e) {
            // errorQuietly logs the error with its cause. The caller still gets a normal failure
            // response carrying the exception message.
            LorlanixLog.ews.errorQuietly(String.format("Error fetching InboxRules for %s", emailAddress), e);
            resp = ServiceResponseBuilder.buildGetInboxRulesFailureResponse(e.getMessage());

        }

        return resp;
    }

    /**
     * Applies the create, set and delete rule operations from the request to the authenticated
     * mailbox, with the address passed along as given.
     */
    public UpdateInboxRulesResponseType updateInboxRules(UpdateInboxRulesRequestType request, MessageContext mc) throws AuthenticationException, ServiceException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        
        String emailAddress = request.getMailboxSmtpAddress();
        UserOperation userOperation = new UserOperation(getAccount(), getMailbox(), lorlanixAuth);
        UpdateInboxRulesResponseType resp = null;

        try{
            // The list stays null when the request carries no operations element, and null is what
            // modifyInboxRules receives in that case.
            List<RuleOperationType> ruleList = null;
            if (request.getOperations() != null) {
                ruleList = request.getOperations().getCreateRuleOperationOrSetRuleOperationOrDeleteRuleOperation();
            }
            userOperation.modifyInboxRules(ruleList, emailAddress);
            resp = ServiceResponseBuilder.buildUpdateInboxRulesSuccessResponse();
        } catch (LorlanixOperationException e) {
            LorlanixLog.ews.errorQuietly("Error updating InboxRules for " + emailAddress, e);
            // Every operation failure is reported with the inbox-rules validation code, whatever
            // its cause, along with the exception message.
            resp = ServiceResponseBuilder.buildUpdateInboxRulesFailureResponse(e.getMessage(),ResponseCodeType.ERROR_INBOX_RULES_VALIDATION_ERROR);
        }
        return resp;
    }
    
    /**
     * Reads the access entries for one address and returns them as delegate data. Auth and service
     * exceptions propagate, as in the rule handlers.
     */
    public GetDelegateResponseMessageType getDelegate(GetDelegateType request, MessageContext mc) throws AuthenticationException, ServiceException { 
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        
        String emailAddress = request.getMailbox().getEmailAddress();
        UserOperation userOperation = new UserOperation(getAccount(), getMailbox(), lorlanixAuth);
        GetDelegateResponseMessageType resp = null;
        try{
            // A missing address is answered without calling the operation layer. It gets the same
            // no-user code as an operation failure, and only the message text tells them apart.
            if(emailAddress != null) {
                List<LorlanixACE> aces  = userOperation.getDelegateData(emailAddress);
                resp =  ServiceResponseBuilder.buildGetDelegateSuccessResponse(aces);
            }
            else {
                resp = ServiceResponseBuilder.buildGetDelegateFailureResponse("No email address provided.", ResponseCodeType.ERROR_DELEGATE_NO_USER);
            }
        }
        catch (LorlanixOperationException e) {
            LorlanixLog.ews.errorQuietly(String.format("Error fetching delegate information %s",emailAddress),e);
            resp =ServiceResponseBuilder.buildGetDelegateFailureResponse(e.getMessage(),ResponseCodeType.ERROR_DELEGATE_NO_USER);
        }
        return resp;
    }
    
    /**
     * Declares no checked exceptions: the auth step is inside the try, so a bad header also ends
     * as a transient-error failure response rather than an exception.
     */
    public AddDelegateResponseMessageType addDelegate(AddDelegateType request, MessageContext mc) {
        AddDelegateResponseMessageType addDelgRespType = null;
        try {
            String authHeader = AuthUtil.getAuthHeader(mc);
            populateWithAccountInfo(authHeader, mc);
           
            UserOperation userOperation = new UserOperation(getAccount(), getMailbox(), lorlanixAuth);
            // With no delegate users element, no operation is attempted and a failure response is
            // returned instead.
            if(request.getDelegateUsers() != null) {
                ArrayOfDelegateUserResponseMessageType arrayDelgResp = new ArrayOfDelegateUserResponseMessageType();
                // The builder list is taken from the response container. Items are added to it in
                // the loop and never set back, so the container must expose its live list.
                List<DelegateUserResponseMessageType> delgRespList = arrayDelgResp.getDelegateUserResponseMessageType();
                List<DelegateUserType> delgUsers = request.getDelegateUsers().getDelegateUser();
                // Each delegate user yields exactly one response entry, in request order, whatever
                // number of folder levels it carried.
                for(DelegateUserType delgUser : delgUsers) {
                    DelegatePermissionsType delgPermType = delgUser.getDelegatePermissions();
                    // The delegate is identified only by its primary SMTP address; other forms of
                    // user id in the request are not read.
                    String delgEmail = delgUser.getUserId().getPrimarySmtpAddress();
                    ACL.Grant grant = null;
                    // The rights start at -1 but are reassigned before every addDelegate call, so
                    // -1 itself is never sent.
                    short rights = -1;
                    // inbox folder
                    if(delgPermType.getInboxFolderPermissionLevel() != null) {
                        // Each folder block maps its permission level and the user's view-private
                        // flag to rights, then grants them. The final literal argument to
                        // addDelegate is the only other thing that differs between the four
                        // blocks.
                        rights = UserUtil.mapToZGrantRights(delgPermType.getInboxFolderPermissionLevel(),delgUser.isViewPrivateItems());
                        grant = userOperation.addDelegate(delgEmail, rights, 2);    
                    }
                    
                    // calendar folder
                    if(delgPermType.getCalendarFolderPermissionLevel() != null) {
                        rights = UserUtil.mapToZGrantRights(delgPermType.getCalendarFolderPermissionLevel(),delgUser.isViewPrivateItems());
                        grant = userOperation.addDelegate(delgEmail, rights, 10);    
                    }
                    
                    // contacts folder
                    if(delgPermType.getContactsFolderPermissionLevel() != null) {
                        rights = UserUtil.mapToZGrantRights(delgPermType.getContactsFolderPermissionLevel(),delgUser.isViewPrivateItems());
                        grant = userOperation.addDelegate(delgEmail, rights, 7);    
                    }
                    
                    // tasks folder
                    if(delgPermType.getTasksFolderPermissionLevel() != null) {
                        rights = UserUtil.mapToZGrantRights(delgPermType.getTasksFolderPermissionLevel(),delgUser.isViewPrivateItems());
                        grant = userOperation.addDelegate(delgEmail, rights, 15);    
                    }
                    // The success entry is built from the grant that was assigned last in the
                    // blocks above. If none of the four levels was set, no grant call runs and
                    // null is passed.
                    DelegateUserResponseMessageType delgUserRespType = ServiceResponseBuilder.buildAddDelegateSuccessResponse(grant);
                    delgRespList.add(delgUserRespType);
                }
                addDelgRespType = new AddDelegateResponseMessageType();
                addDelgRespType.setResponseMessages(arrayDelgResp);
            }
            else
                addDelgRespType = ServiceResponseBuilder.buildAddDelegateFailureResponse("No delegate information not provided. ", ResponseCodeType.ERROR_DELEGATE_ALREADY_EXISTS);
            
        } catch (ServiceException | AuthenticationException | LorlanixOperationException e) {
            LorlanixLog.ews.errorQuietly("Error adding delegate",e);
            // An exception on any user or folder replaces the whole answer with one failure
            // response. The entries gathered for earlier users are dropped, and the calls already
            // made to addDelegate are not undone here.
            addDelgRespType = ServiceResponseBuilder.buildAddDelegateFailureResponse("Failed to add delegate" + e.getMessage(), ResponseCodeType.ERROR_INTERNAL_SERVER_TRANSIENT_ERROR);
        } 
        return addDelgRespType;
    }
    
    /**
     * Removes each listed user by primary SMTP address and adds one success entry per user. Any
     * auth, service or operation exception ends the loop and yields a single failure response
     * instead.
     */
    public RemoveDelegateResponseMessageType removeDelegate(RemoveDelegateType request, MessageContext mc) {
        RemoveDelegateResponseMessageType rmvDelgRespType = null;
        try {
            String authHeader = AuthUtil.getAuthHeader(mc);
            populateWithAccountInfo(authHeader, mc);
            UserOperation userOperation = new UserOperation(getAccount(), getMailbox(), lorlanixAuth);
            if(request.getUserIds() != null) {
                List<UserIdType> userIds = request.getUserIds().getUserId();
                ArrayOfDelegateUserResponseMessageType arrayDelgResp = new ArrayOfDelegateUserResponseMessageType();
                List<DelegateUserResponseMessageType> delgRespList = arrayDelgResp.getDelegateUserResponseMessageType();
                for(UserIdType userId : userIds) {
                    // The calls run in request order. If a later user fails, the users removed
                    // before it are not restored by this method.
                    userOperation.removeDelegate(userId.getPrimarySmtpAddress());
                    DelegateUserResponseMessageType delgUserRespType = ServiceResponseBuilder.buildRemoveDelegateSuccessResponse();
                    delgRespList.add(delgUserRespType);
                }
                rmvDelgRespType = new RemoveDelegateResponseMessageType();
                rmvDelgRespType.setResponseMessages(arrayDelgResp);
            }
        } catch (ServiceException | AuthenticationException | LorlanixOperationException e) {
            LorlanixLog.ews.errorQuietly("Error in removeDelegate", e);
            // The failure path uses the transient-error code, the same as the add and update
            // handlers.
            rmvDelgRespType = ServiceResponseBuilder.buildRemoveDelegateFailureResponse("Failed to add delegate" +e.getMessage(), ResponseCodeType.ERROR_INTERNAL_SERVER_TRANSIENT_ERROR);
        } 
        return rmvDelgRespType;
    }
    
    /**
     * Same loop as addDelegate: one updateDelegate call per permission level present, with the
     * same per-folder literals, and one entry per user.
     */
    public UpdateDelegateResponseMessageType updateDelegate(UpdateDelegateType request, MessageContext mc) {
        UpdateDelegateResponseMessageType updtDelgRespType = null;
        try {
            String authHeader = AuthUtil.getAuthHeader(mc);
            populateWithAccountInfo(authHeader, mc);
            
            UserOperation userOperation = new UserOperation(getAccount(), getMailbox(), lorlanixAuth);
            if(request.getDelegateUsers() != null) {
                ArrayOfDelegateUserResponseMessageType arrayDelgResp = new ArrayOfDelegateUserResponseMessageType();
                List<DelegateUserResponseMessageType> delgRespList = arrayDelgResp.getDelegateUserResponseMessageType();
                List<DelegateUserType> delgUsers = request.getDelegateUsers().getDelegateUser();
                for(DelegateUserType delgUser : delgUsers) {
                    DelegatePermissionsType delgPermType = delgUser.getDelegatePermissions();
                    String delgEmail = delgUser.getUserId().getPrimarySmtpAddress();
                    ACL.Grant grant = null;
                    short rights = -1;
                    
                    // inbox folder
                    if(delgPermType.getInboxFolderPermissionLevel() != null) {
                        rights = UserUtil.mapToZGrantRights(delgPermType.getInboxFolderPermissionLevel(),delgUser.isViewPrivateItems());
                        // The rights are remapped for each folder, so the same user may end up
                        // with different rights per folder if the request gives different levels.
                        grant = userOperation.updateDelegate(delgEmail, rights, 2);    
                    }
               
                    // calendar folder
                    if(delgPermType.getCalendarFolderPermissionLevel() != null) {
                        rights = UserUtil.mapToZGrantRights(delgPermType.getCalendarFolderPermissionLevel(),delgUser.isViewPrivateItems());
                        grant = userOperation.updateDelegate(delgEmail, rights, 10);    
                    }
                
                    // contacts folder
                    if(delgPermType.getContactsFolderPermissionLevel() != null) {
                        rights = UserUtil.mapToZGrantRights(delgPermType.getContactsFolderPermissionLevel(),delgUser.isViewPrivateItems());
                        grant = userOperation.updateDelegate(delgEmail, rights, 7);    
                    }
            
                    // tasks folder
                    if(delgPermType.getTasksFolderPermissionLevel() != null) {
                        rights = UserUtil.mapToZGrantRights(delgPermType.getTasksFolderPermissionLevel(),delgUser.isViewPrivateItems());
                        grant = userOperation.updateDelegate(delgEmail, rights, 15);    
                    }
                  
                    // Update results are wrapped with the add-delegate success builder, so both
                    // operations produce entries of the same shape.
                    DelegateUserResponseMessageType delgUserRespType = ServiceResponseBuilder.buildAddDelegateSuccessResponse(grant);
                    delgRespList.add(delgUserRespType);
                }
                updtDelgRespType = new UpdateDelegateResponseMessageType();
                updtDelgRespType.setResponseMessages(arrayDelgResp);
            }
            else
                updtDelgRespType = ServiceResponseBuilder.buildUpdateDelegateFailureResponse("No delegate information not provided. ", ResponseCodeType.ERROR_DELEGATE_ALREADY_EXISTS);
            
        } catch (ServiceException | AuthenticationException | LorlanixOperationException e) {
            LorlanixLog.ews.errorQuietly("Error in updateDelegate",e);
            updtDelgRespType = ServiceResponseBuilder.buildUpdateDelegateFailureResponse("Failed to add delegate" + e.getMessage(), ResponseCodeType.ERROR_INTERNAL_SERVER_TRANSIENT_ERROR);
        } 
        return updtDelgRespType;
    }
    
    /**
     * Unlike the other handlers, this takes the message context first and the request second.
     */
    public GetPasswordExpirationDateResponseMessageType getPasswordExpirationDate(MessageContext mc,GetPasswordExpirationDateType request) {
       GetPasswordExpirationDateResponseMessageType resp = null;
       try {
           String authHeader = AuthUtil.getAuthHeader(mc);
           populateWithAccountInfo(authHeader, mc);
           
           UserOperation userOperation = new UserOperation(getAccount(), getMailbox(), lorlanixAuth);
           String emailAddress = null;
           // Without an address in the request, the mail attribute of the account loaded by
           // populateWithAccountInfo is used. With one, the request value is used as given.
           if(request.getMailboxSmtpAddress() == null)
               emailAddress = account.getMail();
           else
               emailAddress = request.getMailboxSmtpAddress();
           // -1 is the value the operation returns when no expiry is set. Any other value,
           // including 0, is treated as a real expiry time and sent in a success response.
           long passwdExpTime = userOperation.getPasswordExpirationDate(emailAddress);
           if(passwdExpTime != -1)
               resp = ServiceResponseBuilder.buildGetPasswdExprSuccessResponse(passwdExpTime);
           else
               resp = ServiceResponseBuilder.buildGetPasswdExprFailureResponse("No password expiration time set.",ResponseCodeType.ERROR_ITEM_NOT_FOUND);
       }catch(LorlanixOperationException|AuthenticationException|ServiceException e) {
           // Auth, service and operation failures all get the internal-server-error code, while
           // the no-expiry case above uses item-not-found.
           resp = ServiceResponseBuilder.buildGetPasswdExprFailureResponse(e.getMessage(),ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
       }
       return resp;
    }
    
    /**
     * Only the category list configuration is served here. The tags are read and the builder turns
     * them into the configuration response.
     */
    public GetUserConfigurationResponseType getUserConfiguration(GetUserConfigurationType request, MessageContext mc) {
       GetUserConfigurationResponseType resp = null;
       try {
           String authHeader = AuthUtil.getAuthHeader(mc);
           populateWithAccountInfo(authHeader, mc);
           UserConfigurationNameType userConfigType = request.getUserConfigurationName();
           DistinguishedFolderIdType fIdType = userConfigType.getDistinguishedFolderId();
           String configName = userConfigType.getName();
           // The name is read without a null check, so the request must supply a configuration
           // name.
           if(configName.equalsIgnoreCase(CATEGORY_LIST)) {
               UserOperation userOprn = new UserOperation(getAccount(), getMailbox(), lorlanixAuth);
               // The tags come from the mailbox field that populateWithAccountInfo set, the same
               // mailbox the operation was built over.
               List<Tag> tags = userOprn.getTags(mailbox);
               // The mailbox address in the response is copied from the request's distinguished
               // folder id (null when it names no mailbox), not taken from the account.
               resp = ServiceResponseBuilder.buildGetUserConfigurationForCatgs(tags,fIdType.getMailbox() == null ? null : fIdType.getMailbox().getEmailAddress());
           }
       }catch(LorlanixOperationException|AuthenticationException|ServiceException e) {
           // Every caught failure, including a failed auth header, gets the same
           // internal-server-error code with the exception message.
           resp = ServiceResponseBuilder.buildGetUserConfigFailureResponse(e.getMessage(),ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
       }
       return resp;
   }
    
   /**
    * Writes the category list back: the request's XML payload becomes a string that the operation
    * layer parses and stores as the tag list.
    */
   public UpdateUserConfigurationResponseType updateUserConfiguration(UpdateUserConfigurationType request, MessageContext mc) {
       UpdateUserConfigurationResponseType resp = null;
       try {
           String authHeader = AuthUtil.getAuthHeader(mc);
           populateWithAccountInfo(authHeader, mc);
           
           // The configuration name and its folder id are nested inside the configuration object
           // here, while the get handler reads them straight from the request.
           UserConfigurationType userConfigType = request.getUserConfiguration();
           UserConfigurationNameType nameType = userConfigType.getUserConfigurationName();
           DistinguishedFolderIdType fIdType = nameType.getDistinguishedFolderId();
           String configName = nameType.getName();
           if(configName.equalsIgnoreCase(CATEGORY_LIST)) {
               UserOperation userOprn = new UserOperation(getAccount(), getMailbox(), lorlanixAuth);
               // The XML bytes are decoded as UTF-8.
               String catgInfo = new String(userConfigType.getXmlData(), StandardCharsets.UTF_8);
               // The whole string is handed to updateTagList in one call. Parsing and any
               // validation of the category XML happen there, and a failure surfaces as the caught
               // operation exception.
               userOprn.updateTagList(catgInfo);
               // As in the get handler, the echoed mailbox address comes from the request's folder
               // id, or null when the folder id names no mailbox.
               resp = ServiceResponseBuilder.buildUpdateUserConfigurationForCatgs(fIdType.getMailbox() == null ? null : fIdType.getMailbox().getEmailAddress());
           }    
       }catch(LorlanixOperationException|AuthenticationException|ServiceException e) {
           // Errors are reported with the internal-server-error code and the exception message,
           // matching the get handler.
           resp = ServiceResponseBuilder.buildUpdateUserConfigFailureResponse(e.getMessage(),ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
       }
       return resp;
   }
}
