/*
 * Serves the Exchange Web Services folder requests, from creating, moving, copying and removing
 * folders to reading, listing, syncing and deriving a subscription id. Each method calls
 * populateWithAccountInfo with the auth header before it reads the inherited account, mailbox and
 * lorlanixAuth fields. Local work goes through a FolderOperation built over those fields, and each
 * outcome becomes a message from ServiceResponseBuilder. The matching ObjectFactory method wraps
 * each message as a JAXBElement, and the collected list is copied into one
 * ArrayOfResponseMessagesType on the typed response. Per-folder failures become messages, but a
 * remote hand-off returns at once with the remote reply.
 */
package com.lorlanix.ews.service;

import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.CopyFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CopyFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.EmptyFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.EmptyFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.FolderInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SubscribeType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateFolderType;
import com.microsoft.schemas.exchange.services._2006.types.BaseFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.BaseFolderType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarFolderType;
import com.microsoft.schemas.exchange.services._2006.types.ContactsFolderType;
import com.microsoft.schemas.exchange.services._2006.types.ContainsExpressionType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.FolderChangeDescriptionType;
import com.microsoft.schemas.exchange.services._2006.types.FolderChangeType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.FolderResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.IndexBasePointType;
import com.microsoft.schemas.exchange.services._2006.types.OrType;
import com.microsoft.schemas.exchange.services._2006.types.RestrictionType;
import com.microsoft.schemas.exchange.services._2006.types.SearchExpressionType;
import com.microsoft.schemas.exchange.services._2006.types.StreamingSubscriptionRequestType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderHierarchyChangesType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderHierarchyCreateOrUpdateType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderHierarchyDeleteType;
import com.microsoft.schemas.exchange.services._2006.types.TargetFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.TasksFolderType;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.ews.auth.AuthUtil;
import com.lorlanix.ews.auth.AuthenticationException;
import com.lorlanix.ews.sync.MailItemChangeType;
import com.lorlanix.ews.util.ContactUtil;
import com.lorlanix.ews.util.EwsRequestUtil;
import com.lorlanix.ews.util.EwsResponseUtil;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.operation.FolderOperation;
import com.lorlanix.operation.LorlanixOperationException;
import com.lorlanix.operation.data.EwsFolder;
import com.lorlanix.operation.remote.RemoteItemOperation;
import com.lorlanix.operation.remote.ZRemoteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBElement;
import javax.xml.ws.handler.MessageContext;

/**
 * Handles the EWS folder requests. Each method resolves the caller from the auth header, then
 * builds one response message per requested folder in request order. A LorlanixOperationException
 * becomes a failure message for that folder, so later folders still run. The id of a shared item
 * is split into owner id and item id. When the owner's mailbox lives on another server, the
 * request is handed to RemoteItemOperation and its reply replaces anything built locally.
 */
public class FolderService extends EwsService {
	
	/**
	 * Deletes each folder named by a plain FolderId and refuses each distinguished id with its own
	 * failure message. Example: ids [A, inbox, B], where deleting B throws, give three messages in
	 * that order: a delete success, a distinguished-folder failure and an
	 * ERROR_CANNOT_DELETE_OBJECT failure carrying B's error code and message.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public DeleteFolderResponseType deleteFolder(DeleteFolderType request, MessageContext mc)
    throws ServiceException, AuthenticationException {
		
		DeleteFolderResponseType deleteFolderResult = null;
	    
	    //Get auth header
	    String authHeader = AuthUtil.getAuthHeader(mc);
	    // Runs before anything below reads account, mailbox or lorlanixAuth.
	    populateWithAccountInfo(authHeader, mc);
	
	    // The int is the position of the constant in the DeleteType enum, not text from the
	    // request, and FolderOperation.deleteFolder receives it unchanged.
	    int deleteType = request.getDeleteType().ordinal();
	    List<BaseFolderIdType> foldersToDelete = request.getFolderIds().getFolderIdOrDistinguishedFolderId();
	    ObjectFactory objFactory = new ObjectFactory();
	    List<JAXBElement<? extends ResponseMessageType>> deleteFolderResponseMessageList = 
	    	new ArrayList<JAXBElement<? extends ResponseMessageType>>();
	    
	    // An empty id list still yields exactly one failure message, so the response always holds
	    // at least one message.
	    if (foldersToDelete.size() == 0) {
	        FolderInfoResponseMessageType response = 
	            ServiceResponseBuilder.buildFolderOprFailureResponse(ResponseCodeType.ERROR_CANNOT_DELETE_OBJECT, 
	            "No folder id(s) specified in request");
	        deleteFolderResponseMessageList.add(
	            objFactory.createArrayOfResponseMessagesTypeDeleteFolderResponseMessage(response));
	    } else {    	
		    // Built only after the empty check, and reused for every local delete in the loop.
		    FolderOperation operation = new FolderOperation(this.getAccount(), this.getMailbox(), lorlanixAuth);
		    for (BaseFolderIdType folder : foldersToDelete) {
		        // id stays null for a distinguished folder, so the delete block below is skipped
		        // and the prebuilt failure is the one added.
		        String id = null;
		        FolderInfoResponseMessageType response = null;
		        //If this is a distinguished folder, then we disallow delete
	            if (folder instanceof FolderIdType) {
	                id = ((FolderIdType)folder).getId();
	            } else if (folder instanceof DistinguishedFolderIdType) {
	                response = ServiceResponseBuilder.buildFolderOprFailureResponse(
	                        ResponseCodeType.ERROR_CANNOT_DELETE_OBJECT, "This is a distinguished folder.");
	            }
		        
		        if (id != null) {
	                String ownerId = null;
	                // A shared id is split by parseItemId into a pair whose first element is the
	                // owner id and whose second is the folder id inside the owner's mailbox; an
	                // unshared id keeps ownerId null.
	                if (FolderUtil.isSharedItem(id)) {
	                    Pair<String, String> sData = FolderUtil.parseItemId(id);
	                    id = sData.getSecond();
	                    ownerId = sData.getFirst();
	                }
			        
			        try {
	                    // Only a shared id whose owner is on another server goes remote; a shared
	                    // id with a local owner is deleted here, with ownerId passed to the
	                    // operation along with the split id.
	                    if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) {
	                        RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
	                        // The whole original request is forwarded, not only this folder, and
	                        // its reply is returned directly; folders after this one are not
	                        // visited by this loop.
	                        return remoteItemOperation.deleteFolder(ownerId, request, lorlanixAuth, mc, this);
	                    } else {
	                        operation.deleteFolder(id, deleteType, ownerId);
	                        response = ServiceResponseBuilder.buildDeleteFolderSuccessResponse();
	                    }
			        } catch (LorlanixOperationException e) {
			            // The failure text joins the operation's error code and message with a
			            // colon, so code X and message Y become "X: Y".
			            LorlanixLog.ews.errorQuietly ("Error in deleteFolder", e);
                        response = ServiceResponseBuilder.buildFolderOprFailureResponse(
                                ResponseCodeType.ERROR_CANNOT_DELETE_OBJECT, e.getErrorCode() + ": " + e.getMessage());
			        }
		        }
		        // Added once per requested id, success or failure, so message i answers folder id
		        // i.
		        deleteFolderResponseMessageList.add(
		                objFactory.createArrayOfResponseMessagesTypeDeleteFolderResponseMessage(response));
		    }
	    }
	    
	    // The long generated getter name lists several message kinds, but the list accepts any
	    // ResponseMessageType element; here it receives the delete messages in request order.
	    ArrayOfResponseMessagesType folderResponses = new ArrayOfResponseMessagesType();
	    folderResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().
	    	addAll(deleteFolderResponseMessageList);
	    deleteFolderResult = new DeleteFolderResponseType();
	    deleteFolderResult.setResponseMessages(folderResponses);
	    return deleteFolderResult;
	}
    
    
    /**
     * *************** Find Folder REQUEST**********************************
     *<m:FindFolder Traversal="Shallow">
           <m:FolderShape>
             <t:BaseShape>Default</t:BaseShape>
             <t:AdditionalProperties>
               <t:FieldURI FieldURI="folder:DisplayName" />
               <t:FieldURI FieldURI="folder:ParentFolderId" />
             </t:AdditionalProperties>
          </m:FolderShape>
          <m:ParentFolderIds>
            <t:DistinguishedFolderId Id="inbox" />
          </m:ParentFolderIds>
      </m:FindFolder>
            
     * ********************************************************
     */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public FindFolderResponseType findFolder(FindFolderType request, MessageContext mc)
    throws ServiceException, AuthenticationException {
		
	    //Get auth header
	    String authHeader = AuthUtil.getAuthHeader(mc);
	    populateWithAccountInfo(authHeader, mc);
	    
	    // Lists the sub-folders of each parent id in ParentFolderIds, optionally paged and
	    // filtered by folder class. Each parent id gives one message unless a remote owner takes
	    // over the request. Example: parents [inbox, X] where X's owner account is not found give
	    // a success message for inbox, then ERROR_FOLDER_NOT_FOUND for X.
	    FolderResponseShapeType folderRespShape = request.getFolderShape();
	    List<BaseFolderIdType> folderIds = request.getParentFolderIds().getFolderIdOrDistinguishedFolderId();
	    // -1 marks a missing Traversal attribute; a present value becomes its enum ordinal, which
	    // is never negative, so the two cases cannot collide.
	    int traversalType = -1;
	    if (request.getTraversal() != null)
	    	traversalType = request.getTraversal().ordinal();
	    FindFolderResponseMessageType response = null;
	    
        ObjectFactory objFactory = new ObjectFactory();
	    FindFolderResponseType findFolderResult = objFactory.createFindFolderResponseType();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();
	    
	    // Without a traversal no folder is searched, and the single failure message carries a null
	    // response code.
	    if (traversalType == -1) {
	    	response = ServiceResponseBuilder.buildFindFolderFailureResponse(null,
	    			"Folder traversal type Deep|Shallow should be provided.");
	    	respMsgList.add(objFactory.createArrayOfResponseMessagesTypeFindFolderResponseMessage(response));
	    } else {
	        //See if indexed view or paging view is requested
	        int offset = 0;
	        // Defaults used when no IndexedPageFolderView is given: offset 0 counted from the
	        // beginning and maxEntriesReturned 0, all passed to getSubFolders as they are.
	        int baseType = IndexBasePointType.BEGINNING.ordinal();
	        int maxEntriesReturned = 0;
	        // Paging settings come only from an IndexedPageFolderView; any other view leaves the
	        // defaults above.
	        if (request.getIndexedPageFolderView() != null) {
	            //indexed view
	            offset = request.getIndexedPageFolderView().getOffset();
	            baseType = request.getIndexedPageFolderView().getBasePoint().ordinal();
	            // MaxEntriesReturned is optional, so it is read only when present; unboxing a null
	            // Integer would throw.
	            if (request.getIndexedPageFolderView().getMaxEntriesReturned() != null)
	                maxEntriesReturned = request.getIndexedPageFolderView().getMaxEntriesReturned();
	        }
	        
	        // Collects the folder content types the restriction asks for; as a set, two clauses
	        // naming the same class add one type.
	        Set<MailItem.Type> mTypes = new HashSet<MailItem.Type>();
	        if (request.getRestriction() != null) {
	            RestrictionType type = request.getRestriction();
	            if (type != null) {
	                // Only a top-level Or whose children are Contains expressions is parsed; any
	                // other restriction shape adds no type and ends in the all-types fallback
	                // below.
	                if (type.getSearchExpression().getValue() instanceof OrType) {
	                    OrType orType = (OrType)type.getSearchExpression().getValue();
	                    List<JAXBElement<? extends SearchExpressionType>> list = orType.getSearchExpression();
	                    if (list != null && list.size() != 0) {
	                        for (JAXBElement<? extends SearchExpressionType> expressionType : list) {
	                            if(expressionType != null && expressionType.getValue() instanceof ContainsExpressionType) {
	                                ContainsExpressionType c = (ContainsExpressionType)expressionType.getValue();
	                                String expression = c.getConstant().getValue();
	                                // The Contains constant is matched by prefix: "IPF.Task..."
	                                // gives TASK, "IPF.Appointment..." gives APPOINTMENT,
	                                // "IPF.Contact..." gives CONTACT and any other text gives
	                                // MESSAGE. Example: clauses "IPF.Appointment" and "IPF.Note"
	                                // give {APPOINTMENT, MESSAGE}.
	                                if (expression.startsWith("IPF.Task"))
	                                    mTypes.add(MailItem.Type.TASK);
	                                else if (expression.startsWith("IPF.Appointment"))
	                                    mTypes.add(MailItem.Type.APPOINTMENT);
	                                else if (expression.startsWith("IPF.Contact"))
	                                    mTypes.add(MailItem.Type.CONTACT);
	                                else
	                                    mTypes.add(MailItem.Type.MESSAGE);
	                            }
	                        }
	                    }
	                }
	            }    
	        }
	        // An absent or unparsed restriction means no filter: every MailItem.Type is allowed.
	        if (mTypes.size() == 0) {
	            mTypes.addAll(Arrays.asList(MailItem.Type.values()));
	        }
	        
	        for (BaseFolderIdType folderType : folderIds) {
	        	// Resolves a plain or distinguished id to a pair of folder id and mailbox email
	        	// address.
	        	Pair<String, String> data = EwsRequestUtil.extractFldrAndEmail(folderType);
	        	String reqFolderId = data.getFirst();
	        	String emailAddress = data.getSecond();
	        	
	        	String id = reqFolderId;
	            String ownerId = null;
	        	if (FolderUtil.isSharedItem(id)) {
	                Pair<String, String> sData = FolderUtil.parseItemId(id);
	                id = sData.getSecond();
	                ownerId = sData.getFirst();
	                // A shared id needs its owner account; when none is found this parent gets
	                // ERROR_FOLDER_NOT_FOUND and the loop moves on to the next parent.
	                Account owner = Provisioning.getInstance().getAccountById(ownerId);
	                if (owner == null) {
	                    response = ServiceResponseBuilder.buildFindFolderFailureResponse(ResponseCodeType.ERROR_FOLDER_NOT_FOUND,
	                            "Error in findFolder for ." + reqFolderId + ", owner account not found");
	                    respMsgList.add(objFactory.createArrayOfResponseMessagesTypeFindFolderResponseMessage(response));
	                    continue;
	                }
	                // The owner's account name replaces the email from the request, so the lookup
	                // below uses the owner's address.
	                emailAddress = owner.getName();
	                LorlanixLog.ews.info(":::This is shared item :::" + ownerId + "," + id + "," + emailAddress);
	            }
	        	
	        	try {
	                // A remote owner receives the whole request plus the split folder id, and its
	                // reply is returned in place of everything built here.
	                if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) {
	                    RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
	                    return remoteItemOperation.findFolder(ownerId, id, request, lorlanixAuth, mc, this);
	                } else {
	    	            FolderOperation foldrOperation = new FolderOperation(this.getAccount(), this.getMailbox(), lorlanixAuth);
	    		        // getSubFolders gets the unsplit reqFolderId with the email, the traversal
	    		        // ordinal, the page settings and the type filter, and returns the folders
	    		        // paired with an Integer that goes on to the response builder.
	    		        Pair<List<Folder>, Integer> findFoldrList = foldrOperation.getSubFolders(reqFolderId, emailAddress,
	    		        		traversalType, offset, baseType, maxEntriesReturned, mTypes);
		    		       	
	    		        // This local variable shadows the field: a shared id builds its response
	    		        // against the grantor's mailbox, any other id against the caller's own.
	    		        Mailbox mailbox = this.mailbox;
	    		        if (ownerId != null)
	                        mailbox = ItemUtil.getGrantorMailbox(ownerId);
	    	        	response = ServiceResponseBuilder.buildFindFolderSuccessResponse(
	    	        			findFoldrList, folderRespShape, offset, reqFolderId, mailbox, account.getId());
	                    respMsgList.add(objFactory.createArrayOfResponseMessagesTypeFindFolderResponseMessage(response));
	                }
	        	} catch (LorlanixOperationException e) {
	    			// Any operation failure for one parent is reported as folder not found with
	    			// the operation's message, and the remaining parents still run.
	    			response = ServiceResponseBuilder.buildFindFolderFailureResponse(ResponseCodeType.ERROR_FOLDER_NOT_FOUND,
	    					"Error in findFolder for ." + reqFolderId + ", " + e.getMessage());
	    			respMsgList.add(objFactory.createArrayOfResponseMessagesTypeFindFolderResponseMessage(response));
	            }
	        }
	    }
	    
		ArrayOfResponseMessagesType folderResponses = new ArrayOfResponseMessagesType();
		folderResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().
			addAll(respMsgList);
		findFolderResult.setResponseMessages(folderResponses);
	    return findFolderResult;
	}
	
	/**
	 * Moves each plain source FolderId under one target folder resolved before the loop. An empty
	 * source list or an unresolved target yields one failure message and nothing moves. Example:
	 * sources [A, B] to target T, where A moves, give a success message with the id moveFolder
	 * returned and A's owner, then B's own message.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public MoveFolderResponseType moveFolder(MoveFolderType request, MessageContext mc)
    throws ServiceException, AuthenticationException {
		
		MoveFolderResponseType moveFolderResult = null;
		
	    //Get auth header
	    String authHeader = AuthUtil.getAuthHeader(mc);
	    populateWithAccountInfo(authHeader, mc);
	    
	    //Extract target folder id
	    String toFolderId = null;
	    TargetFolderIdType folderType = request.getToFolderId();
	    // A distinguished target is mapped to its Lorlanix folder id; one with no mapping leaves
	    // toFolderId null and the request fails below with "No target folder".
	    if (folderType.getDistinguishedFolderId() != null) {
	        toFolderId = FolderUtil.getLorlanixFolderId(folderType.getDistinguishedFolderId());
	    } else {
	        // A plain target id is used as given; it is not split into owner and id here and
	        // reaches FolderOperation.moveFolder unchanged.
	        toFolderId = folderType.getFolderId().getId();
	    }

	    List<BaseFolderIdType> foldersToMove = request.getFolderIds().getFolderIdOrDistinguishedFolderId();
	    ObjectFactory objFactory = new ObjectFactory();
	    List<JAXBElement<? extends ResponseMessageType>> moveFolderResponseMessageList = 
	    	new ArrayList<JAXBElement<? extends ResponseMessageType>>();
	    // Holds the id returned by the latest local move; each success message reads it right
	    // after its own call.
	    String movedFolderId = null;
	
	    // The source list is checked first, so a request with no sources and no target reports the
	    // missing ids.
	    if (foldersToMove.size() == 0) {
	        FolderInfoResponseMessageType response = 
	            ServiceResponseBuilder.buildFolderOprFailureResponse(ResponseCodeType.ERROR_MOVE_COPY_FAILED, 
	            "No folder id(s) specified in request");
	        moveFolderResponseMessageList.add(
	            objFactory.createArrayOfResponseMessagesTypeMoveFolderResponseMessage(response));
	    }  else if (toFolderId == null) {
		    FolderInfoResponseMessageType response = 
		        ServiceResponseBuilder.buildFolderOprFailureResponse(ResponseCodeType.ERROR_MOVE_COPY_FAILED, 
		        "No target folder specified in request");
		    moveFolderResponseMessageList.add(
		        objFactory.createArrayOfResponseMessagesTypeMoveFolderResponseMessage(response));
	    }  else {
		    // Built once and reused for every source folder in the loop.
		    FolderOperation operation = new FolderOperation(this.getAccount(), this.getMailbox(), lorlanixAuth);
		    for (BaseFolderIdType folder : foldersToMove) {
		        // Every source id must be a plain FolderId. A DistinguishedFolderId gets a
		        // failure message.
		        if (!(folder instanceof FolderIdType)) {
		            moveFolderResponseMessageList.add(objFactory.createArrayOfResponseMessagesTypeMoveFolderResponseMessage(
		                ServiceResponseBuilder.buildFolderOprFailureResponse(ResponseCodeType.ERROR_MOVE_COPY_FAILED, "This is a distinguished folder.")));
		            continue;
		        }
		        FolderIdType folderIdType = (FolderIdType) folder;
		        FolderInfoResponseMessageType response = null;
		        String id = folderIdType.getId();
		
		        String ownerId = null;
		        // Only the source id is split; ownerId names the mailbox the source folder lives
		        // in.
		        if (FolderUtil.isSharedItem(id)) {
		        	Pair<String, String> sData = FolderUtil.parseItemId(id);
		            id = sData.getSecond();
		            ownerId = sData.getFirst();
		        }
		        try {
		            // A remote owner gets the whole request forwarded and its reply returned at
		            // once.
		            if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) {
		                RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
		                return remoteItemOperation.moveFolder(ownerId, request, lorlanixAuth, mc, this);
		            } else {
		                // The returned id and ownerId go into the success message, so the client
		                // sees the folder's id after the move.
		                movedFolderId = operation.moveFolder(toFolderId, id, ownerId);
		                response = ServiceResponseBuilder.buildMoveFolderSuccessResponse(movedFolderId, ownerId);
		            }
		        } catch (LorlanixOperationException e) {
		        	// The failure text is the error code and message joined by a colon, reported
		        	// as ERROR_MOVE_COPY_FAILED.
		        	LorlanixLog.ews.errorQuietly("Error in moveFolder", e);
		            //error
		            response = ServiceResponseBuilder.buildFolderOprFailureResponse(
		                    ResponseCodeType.ERROR_MOVE_COPY_FAILED, e.getErrorCode() + ": " + e.getMessage());
		        }
		        moveFolderResponseMessageList.add(
		            objFactory.createArrayOfResponseMessagesTypeMoveFolderResponseMessage(response));
		    }
	    }
	
	    ArrayOfResponseMessagesType folderResponses = new ArrayOfResponseMessagesType();
	    folderResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().
	        addAll(moveFolderResponseMessageList);
	    moveFolderResult = new MoveFolderResponseType();
	    moveFolderResult.setResponseMessages(folderResponses);
	    return moveFolderResult;
	}
	
	/**
	 * Copies each source folder into one target resolved through EwsRequestUtil. Source ids of
	 * either kind are accepted, because EwsRequestUtil.getFolderId reads both plain and
	 * distinguished ids. Example: copying A into T where the copy returns an item with id 300 and
	 * modified sequence 12 gives a success message with "300", A's owner id and "12".
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public CopyFolderResponseType copyFolder(CopyFolderType request, MessageContext mc)
    throws ServiceException, AuthenticationException {
		
		CopyFolderResponseType copyFolderResult = null;
		
	    //Get auth header
	    String authHeader = AuthUtil.getAuthHeader(mc);
	    populateWithAccountInfo(authHeader, mc);
	    
	    //Extract target folder id
	    TargetFolderIdType folderType = request.getToFolderId();
	    // The target is resolved by EwsRequestUtil for both plain and distinguished ids.
	    Pair<String, String> data = EwsRequestUtil.extractTargtFldrAndEmail(folderType);
	    // Only the folder id of the pair is used; the email address is not read.
	    String toFolderId = data.getFirst();

	    List<BaseFolderIdType> foldersToMove = request.getFolderIds().getFolderIdOrDistinguishedFolderId();
	    ObjectFactory objFactory = new ObjectFactory();
	    List<JAXBElement<? extends ResponseMessageType>> copyFolderResponseMessageList = 
	    	new ArrayList<JAXBElement<? extends ResponseMessageType>>();
	    // The latest copied item; its id and modified sequence are turned into strings for the
	    // success message.
	    MailItem mailItem = null;
	
	    if (foldersToMove.size() == 0) {
	        FolderInfoResponseMessageType response = 
	            ServiceResponseBuilder.buildFolderOprFailureResponse(ResponseCodeType.ERROR_MOVE_COPY_FAILED, 
	            "No folder id(s) specified in request");
	        copyFolderResponseMessageList.add(
	            objFactory.createArrayOfResponseMessagesTypeCopyFolderResponseMessage(response));
	    } else {
		    FolderOperation operation = new FolderOperation(this.getAccount(), this.getMailbox(), lorlanixAuth);
		    for (BaseFolderIdType folder : foldersToMove) {
		        // getFolderId covers both id kinds, so no type check is needed before the
		        // shared-id split.
		        String id = EwsRequestUtil.getFolderId(folder);
		        String ownerId = null;
	            if (FolderUtil.isSharedItem(id)) {
	                Pair<String, String> sData = FolderUtil.parseItemId(id);
	                id = sData.getSecond();
	                ownerId = sData.getFirst();
	            }
	            
		        FolderInfoResponseMessageType response = null;
		        try {
		            // A remote owner gets the whole request forwarded; a local or unshared source
		            // is copied here with ownerId passed along.
		            if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) {
		                RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
		                return remoteItemOperation.copyFolder(ownerId, request, lorlanixAuth, mc, this);
		            } else {
		            	// copyFolder returns the new MailItem, read at once for the success
		            	// message fields.
		            	mailItem = operation.copyFolder(toFolderId, id, ownerId);
		            	response = ServiceResponseBuilder.buildCopyFolderSuccessResponse(
		            			String.valueOf(mailItem.getId()), ownerId, String.valueOf(mailItem.getModifiedSequence()));
		            }
		        } catch (LorlanixOperationException e) {
		        	LorlanixLog.ews.errorQuietly("Error in copyFolder", e);
		            //error
		            response = ServiceResponseBuilder.buildFolderOprFailureResponse(
		                    ResponseCodeType.ERROR_MOVE_COPY_FAILED, e.getErrorCode() + ": " + e.getMessage());
		        }
		        copyFolderResponseMessageList.add(
		            objFactory.createArrayOfResponseMessagesTypeCopyFolderResponseMessage(response));
		    }
	    }
	
	    ArrayOfResponseMessagesType folderResponses = new ArrayOfResponseMessagesType();
	    folderResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().
	        addAll(copyFolderResponseMessageList);
	    copyFolderResult = new CopyFolderResponseType();
	    copyFolderResult.setResponseMessages(folderResponses);
	    return copyFolderResult;
	}
	
    
    /**
     * Implements GetFolder request.
     * @throws ServiceException
     * @throws AuthenticationException
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public GetFolderResponseType getFolder(GetFolderType request, MessageContext mc)
    throws AuthenticationException, ServiceException {
        
        //Get auth header
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        // Returns one message per requested folder id, choosing among mount point data, a local
        // folder read and a remote hand-off. Example: id "-1" for an unmapped name gives
        // ERROR_FOLDER_NOT_FOUND, while a plain local id gives the folder with the caller's rights
        // on it.
        List<BaseFolderIdType> folderIds = request.getFolderIds().getFolderIdOrDistinguishedFolderId();
        
        // One FolderOperation serves all ids; response is shared across iterations and reassigned
        // before each add.
        FolderOperation operation = new FolderOperation(this.getAccount(), this.getMailbox(), lorlanixAuth);
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> getFolderResponseMessageList = 
            new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        List<Folder> folderList = null;
        FolderInfoResponseMessageType response = null;
        
        for (BaseFolderIdType folderType : folderIds) {
	        // Resolves the id to a pair of folder id and the mailbox email named in the request,
	        // if any.
	        Pair<String, String> data = EwsRequestUtil.extractFldrAndEmail(folderType);
        	String reqFolderId = data.getFirst();
        	String emailAddress = data.getSecond();
            
	        LorlanixLog.ews.info("Folder Id :" + reqFolderId + ", emailAddress :" + emailAddress);
	        
            try {
            	// "-1" means the id could not be mapped to a Lorlanix folder. Throwing here turns it
            	// into an ERROR_FOLDER_NOT_FOUND message for this id only.
            	if (reqFolderId.equals("-1"))
	        		throw new LorlanixOperationException(EwsRequestUtil.getFolderId(folderType) + 
	        				" could not be mapped to a Lorlanix folder. ");

            	// -1 is only a starting value; the local read paths set rights from the
            	// operation's result.
            	short rights = -1;
            	// Mount-point case: the email names another account, so the owner is looked up by
            	// that address instead of being parsed out of the id.
            	if (FolderUtil.isReqForMountpt(account, emailAddress)) {
            		LorlanixLog.ews.info("Request is for mount point.");
            		
                    String id = reqFolderId;
            		String ownerId = ItemUtil.getAccountId(emailAddress);
            		// An owner found by address and on this server is answered locally with mount
            		// point data; otherwise the request is forwarded with that owner id.
            		if (ownerId != null && ZRemoteUtil.isOnLocalServer(ownerId)) {
	            		// getMountpointFolder returns a pair that
	            		// buildGetFolderMtPtSuccessResponse turns into the message.
	            		Pair<String, String> mntPointInfo = operation.getMountpointFolder(reqFolderId, emailAddress);
	            		response = ServiceResponseBuilder.buildGetFolderMtPtSuccessResponse(mntPointInfo);
	                    getFolderResponseMessageList.add(
	                        objFactory.createArrayOfResponseMessagesTypeGetFolderResponseMessage(response));
            		} else {
		                RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
		                return remoteItemOperation.getFolder(ownerId, id, request, lorlanixAuth, mc, this);
                    }
            	} else {
        			String id = reqFolderId;
        	        String ownerId = null;
        	        // A shared id is split into owner and folder id; an unshared one keeps ownerId
        	        // null.
        	        if (FolderUtil.isSharedItem(id)) {
        	            Pair<String, String> sData = FolderUtil.parseItemId(id);
        	            id = sData.getSecond();
                        ownerId = sData.getFirst();
        	        }
        			if (ownerId == null) {
        				if (ZRemoteUtil.isOnLocalServer(account.getId())) {
	                    	// getFolder receives the unsplit reqFolderId and returns the folder
	                    	// with the caller's rights on it as a short, both passed to the
	                    	// builder with the caller's account id.
	                    	Pair<Folder, Short> result = operation.getFolder(reqFolderId);
	                    	Folder lorlanixFolder = result.getFirst();
	                    	rights = result.getSecond();
		                    response = ServiceResponseBuilder.buildGetFolderSuccessResponse(
		                        lorlanixFolder, request.getFolderShape(), rights, ownerId, account.getId());
		                    getFolderResponseMessageList.add(
		                        objFactory.createArrayOfResponseMessagesTypeGetFolderResponseMessage(response));
        				}
                    } else {
                    	if (ZRemoteUtil.isOnLocalServer(ownerId)) {
        					// Shared id with a local owner: the folder is still read by the full
        					// shared id, and ownerId goes to the builder with the rights.
        					Pair<Folder, Short> result = operation.getFolder(reqFolderId);
        					Folder lorlanixFolder = result.getFirst();
        					rights = result.getSecond();
        					response = ServiceResponseBuilder.buildGetFolderSuccessResponse(
        							lorlanixFolder, request.getFolderShape(), rights, ownerId, account.getId());
        					getFolderResponseMessageList.add(
        							objFactory.createArrayOfResponseMessagesTypeGetFolderResponseMessage(response));
        	        	} else {
        					//Lorlanix server. resolve the right host.
        	                RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
        	                return remoteItemOperation.getFolder(ownerId, id, request, lorlanixAuth, mc, this);
        	        	}
        			}
            	}
            } catch (LorlanixOperationException e) {
                //error
            	if ("service.WRONG_HOST".equals(e.getMessage())) {
            		response = ServiceResponseBuilder.buildFolderOprFailureResponse(
                            ResponseCodeType.ERROR_MAILBOX_STORE_UNAVAILABLE, "Operation sent to wrong host.");
            	} else {
                    response = ServiceResponseBuilder.buildFolderOprFailureResponse(
                        ResponseCodeType.ERROR_FOLDER_NOT_FOUND, e.getMessage());
            	}
                getFolderResponseMessageList.add(
                    objFactory.createArrayOfResponseMessagesTypeGetFolderResponseMessage(response));
            }
        }
        
        ArrayOfResponseMessagesType folderResponses = new ArrayOfResponseMessagesType();
        folderResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().
            addAll(getFolderResponseMessageList);
        GetFolderResponseType getFolderResult = new GetFolderResponseType();
        getFolderResult.setResponseMessages(folderResponses);
        return getFolderResult;
    }
    
    /**
     * Implements CreateFolder request.
     * @throws ServiceException
     * @throws AuthenticationException
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CreateFolderResponseType createFolder(CreateFolderType request, MessageContext mc)
    throws ServiceException, AuthenticationException {
        
        //Get auth header
        String authHeader = AuthUtil.getAuthHeader(mc);
        // Creates each folder in the request under one parent, resolved once before the loop. The
        // folder element's type picks the item type: contacts, calendar and tasks folders give
        // CONTACT, APPOINTMENT and TASK, and a plain folder takes its type from the parent.
        // Example: a CalendarFolder named "Trips" under unshared parent "10" calls
        // createFolder("10", "Trips", APPOINTMENT, null).
        populateWithAccountInfo(authHeader, mc);
        
        //Extract parent folder id
        CreateFolderResponseType createFolderResult = null;
        String parentFolderId = null;
        String targetEmailAddress = null;
        TargetFolderIdType folderType = request.getParentFolderId();
        // A distinguished parent name is mapped to a Lorlanix folder id unless it is already
        // numeric; a Mailbox naming another account makes it that owner's shared id. A
        // distinguished id with neither Mailbox nor Id leaves parentFolderId null.
        if (folderType.getDistinguishedFolderId() != null) {
            DistinguishedFolderIdType dIdType = folderType.getDistinguishedFolderId();
	        // With a Mailbox, its email address is kept so that a mount point request can prefix
	        // the owner's account id below.
	        if (dIdType.getMailbox() != null) {
	            if (dIdType.getMailbox() != null)
	            	targetEmailAddress = dIdType.getMailbox().getEmailAddress();
	            // A distinguished name that is not numeric is mapped to a Lorlanix folder id; a
	            // numeric value is kept as is.
	            parentFolderId = dIdType.getId().value();
	            if (!ContactUtil.isNumber(parentFolderId)) {
                    parentFolderId = FolderUtil.mapFolderId(parentFolderId);
                }
	            if (FolderUtil.isReqForMountpt(account, targetEmailAddress)) {
	                // Builds owner account id + "_" + folder id, the form updateFolder also builds
	                // for shared lookups; owner O and folder 2 give "O_2".
	                parentFolderId = ItemUtil.getAccountId(targetEmailAddress) + "_" + parentFolderId;
	            }
	        } else if (dIdType.getId() != null) {
	            // Without a Mailbox the Id alone is mapped in the same way, with no owner prefix.
	            parentFolderId = dIdType.getId().value();
	            if (!ContactUtil.isNumber(parentFolderId)) {
                    parentFolderId = FolderUtil.mapFolderId(parentFolderId);
                }
	        }
        } else {
            // A plain parent id is used as given and may be a shared id, which is split per folder
            // below.
            parentFolderId = folderType.getFolderId().getId();
        }
        
        LorlanixLog.ews.debug("Parent folder " + parentFolderId);
        List<BaseFolderType> foldersToCreate = request.getFolders().getFolderOrCalendarFolderOrContactsFolder();
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> createFolderResponseMessageList = 
            new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        String createdFolderId = null;
        
        // An empty folder list yields one failure message and creates nothing.
        if (foldersToCreate.size() == 0) {
            FolderInfoResponseMessageType response = 
                ServiceResponseBuilder.buildFolderOprFailureResponse(ResponseCodeType.ERROR_FOLDER_SAVE_PROPERTY_ERROR, 
                "No folder name specified in request");
            createFolderResponseMessageList.add(
                objFactory.createArrayOfResponseMessagesTypeCreateFolderResponseMessage(response));
        } else {
        	FolderOperation operation = new FolderOperation(this.getAccount(), this.getMailbox(), lorlanixAuth);
	        for (BaseFolderType folder : foldersToCreate) {
	            String name = folder.getDisplayName();
	            
	            //create appropriate lorlanix mailitem based on folder display type
	            MailItem.Type type = MailItem.Type.UNKNOWN;
	            if (folder instanceof ContactsFolderType) {
	                name = ((ContactsFolderType)folder).getDisplayName();
	                type = MailItem.Type.CONTACT;
	            } else if (folder instanceof CalendarFolderType) {
	                name = ((CalendarFolderType)folder).getDisplayName();
	                type = MailItem.Type.APPOINTMENT;
	            } else if (folder instanceof TasksFolderType) {
	                name = ((TasksFolderType)folder).getDisplayName();
	                type = MailItem.Type.TASK;
	            } else {
	                name = folder.getDisplayName();
	                // A plain folder takes the type mapped from the unsplit parent id within the
	                // caller's mailbox field.
	                type = FolderUtil.mapFolderToMailItemType(parentFolderId, mailbox);
	            }
	            
	            FolderInfoResponseMessageType response = null;
	            try {
	        		String ownerId = null;
	        		// Split inside the loop from the same parent id, so every folder in one
	        		// request gets the same owner and parent.
	        		String parentId = parentFolderId;
	        		//get the owner's id if the folder id is of a shared item
	        		if (FolderUtil.isSharedItem(parentId)) {
		                Pair<String, String> sData = FolderUtil.parseItemId(parentId);
		                parentId = sData.getSecond();
		                ownerId = sData.getFirst();
	        		}
	        		
	                if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) {
	                    RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
	                    // A remote owner gets the whole request forwarded, so its reply covers all
	                    // folders in the request.
	                    return remoteItemOperation.createFolder(ownerId, request, lorlanixAuth, mc, this);
	                } else {
			            // createFolder returns the new folder id; the success message carries it
			            // with ownerId and the chosen type.
			            createdFolderId = operation.createFolder(parentId, name, type, ownerId);
				        response = ServiceResponseBuilder.buildCreateFolderSuccessResponse(createdFolderId, ownerId, type);
	                }
	            } catch (LorlanixOperationException e) {
		        	// The failure is reported as ERROR_FOLDER_SAVE_PROPERTY_ERROR with the error
		        	// code and message joined by a colon.
		        	LorlanixLog.ews.errorQuietly("Error in createFolder", e);
		        	//error
		            response = ServiceResponseBuilder.buildFolderOprFailureResponse(
		                ResponseCodeType.ERROR_FOLDER_SAVE_PROPERTY_ERROR, e.getErrorCode() + ": " + e.getMessage());
		        }
		        createFolderResponseMessageList.add(
		            objFactory.createArrayOfResponseMessagesTypeCreateFolderResponseMessage(response));
	        }
        }
        
        ArrayOfResponseMessagesType folderResponses = new ArrayOfResponseMessagesType();
        folderResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().
            addAll(createFolderResponseMessageList);
        createFolderResult = new CreateFolderResponseType();
        createFolderResult.setResponseMessages(folderResponses);
        return createFolderResult;
    }
    
    
    /**
     * Implements UpdateFolder request.
     * @throws ServiceException
     * @throws AuthenticationException
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	public UpdateFolderResponseType updateFolder(UpdateFolderType request, MessageContext mc) 
    throws AuthenticationException, ServiceException {
        
        //Get auth header
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        
        ObjectFactory objFactory = new ObjectFactory();
        List<FolderChangeType> changeList;
        List<JAXBElement<? extends ResponseMessageType>> getFolderResponseMessageList = 
            new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        
        changeList = request.getFolderChanges().getFolderChange();
        // An empty FolderChanges list returns at once with one schema-validation failure built
        // through EwsResponseUtil.
        if (changeList.size() == 0) {
              FolderInfoResponseMessageType response = 
                ServiceResponseBuilder.buildUpdateFolderFailureResponse(ResponseCodeType.ERROR_SCHEMA_VALIDATION, 
                "The element 'FolderChanges' has incomplete content. List of possible elements expected: 'FolderChange'.");
              UpdateFolderResponseType updateFolderResult = EwsResponseUtil.createUpdateFolderResponse(objFactory, 
                  getFolderResponseMessageList, response);
              return updateFolderResult;
        } else {
	        // Each change gives at most one message: success with a change key, or a generic
	        // update failure.
	        for (FolderChangeType change: changeList) {
	            String folderId = null;
	            String changeKey = null;
	            String ownerId = null;
	            Folder existingFolder = null;
	
	            account.getAttr(Provisioning.A_mail);
                // Distinguished ids are mapped to Lorlanix ids and never treated as shared; only
                // plain ids are split.
                if (change.getDistinguishedFolderId() != null) {
	                folderId = change.getDistinguishedFolderId().getId().value();
	                changeKey = change.getDistinguishedFolderId().getChangeKey(); 
	                // The distinguished name is mapped to a Lorlanix id, and ownerId stays null
	                // for this change.
	                folderId = FolderUtil.mapFolderId(folderId);
	            } else {
	                folderId = change.getFolderId().getId();
	                if (FolderUtil.isSharedItem(folderId)) {
	                    Pair<String, String> sData = FolderUtil.parseItemId(folderId);
	                    folderId = sData.getSecond();
	                    ownerId = sData.getFirst();
		                // A remote owner gets the whole request forwarded; if forwarding throws,
		                // the response is a single update failure rather than one message per
		                // change.
		                if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) {
		                    RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
		                    try {
								return remoteItemOperation.updateFolder(ownerId, request, lorlanixAuth, mc, this);
							} catch (LorlanixOperationException e) {
	                            FolderInfoResponseMessageType response = 
	                                ServiceResponseBuilder.buildUpdateFolderFailureResponse(ResponseCodeType.ERROR_FOLDER_SAVE_PROPERTY_ERROR, 
	                                " Update failed");
	                              UpdateFolderResponseType updateFolderResult = EwsResponseUtil.createUpdateFolderResponse(objFactory, 
	                                  getFolderResponseMessageList, response);
	                              return updateFolderResult;
							}
		                }
	                }
	                // The request's change key is kept and returned unless the update below yields
	                // a new mod sequence.
	                changeKey = change.getFolderId().getChangeKey(); 
	            }
	            // A change whose id resolves to null is skipped and gets no message, so the
	            // response can hold fewer messages than there are changes.
	            if (folderId == null)
	            	continue;
	            
	            int newModSeq = -1;
	            // A new FolderOperation is built for each change over the same account, mailbox
	            // and auth.
	            FolderOperation folderOperation = new FolderOperation(this.getAccount(), this.getMailbox(), lorlanixAuth);
	            List<FolderChangeDescriptionType> changes = 
	            	change.getUpdates().getAppendToFolderFieldOrSetFolderFieldOrDeleteFolderField();
	            
	            FolderInfoResponseMessageType response = null;
	            try {
	                Pair<Folder, Short> result = null;
	            	// A shared folder is read by the rejoined owner + "_" + id form; owner O and
	            	// id 5 are looked up as "O_5".
	            	if (ownerId == null)
	            		result = folderOperation.getFolder(folderId);
	            	else
	            		result = folderOperation.getFolder(ownerId + "_" + folderId);
	            	
	            	existingFolder = result.getFirst();
	                // updateFolder applies the field changes to the folder just read and returns
	                // the new modified sequence, or -1 to keep the request's key. Example: request
	                // key "40" with a returned 41 gives "41"; a returned -1 gives "40".
	                newModSeq = folderOperation.updateFolder(changes, existingFolder, ownerId);
	                if (newModSeq != -1) {
	                	changeKey = String.valueOf(newModSeq);
	                }
	                response = ServiceResponseBuilder.buildUpdateFolderSuccessResponse(folderId, ownerId, changeKey);
	            } catch (LorlanixOperationException e) {
	                // Any operation failure gives a fixed "Update failed" text without the
	                // operation's message.
	                response = ServiceResponseBuilder.buildUpdateFolderFailureResponse(ResponseCodeType.ERROR_FOLDER_SAVE_PROPERTY_ERROR, " Update failed");
	            }
	            getFolderResponseMessageList.add(
	                objFactory.createArrayOfResponseMessagesTypeUpdateFolderResponseMessage(response));
	        }
        }
        ArrayOfResponseMessagesType folderResponses = new ArrayOfResponseMessagesType();
        folderResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().
            addAll(getFolderResponseMessageList);
        UpdateFolderResponseType updateFolderResult = new UpdateFolderResponseType();
        updateFolderResult.setResponseMessages(folderResponses);
        return updateFolderResult;
    }
    
    /**
     * Implements EmptyFolder request.
     * @throws ServiceException
     * @throws AuthenticationException
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	public EmptyFolderResponseType emptyFolder(EmptyFolderType request, MessageContext mc) 
    throws AuthenticationException, ServiceException {
        
        //Get auth header
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        
        EmptyFolderResponseType emptyFolderResult = null;
        // SOFT_DELETE is the default when the request omits DeleteType; either value is passed on
        // as an enum ordinal.
        int deleteType = EwsConstants.DeleteType.SOFT_DELETE.ordinal();
        if (request.getDeleteType() != null) {
            deleteType = request.getDeleteType().ordinal();
        }
        
        ObjectFactory objFactory = new ObjectFactory();
        
        List<BaseFolderIdType> folderIdList = request.getFolderIds().getFolderIdOrDistinguishedFolderId();
        // Read once and applied to every folder emptied by this request.
        boolean deleteSubFolder = request.isDeleteSubFolders();
        List<JAXBElement<? extends ResponseMessageType>> emptyFolderResponseMessageList = 
            new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        FolderInfoResponseMessageType response = null;
        // One FolderOperation serves all folders; response is reassigned before each add.
        FolderOperation folderOperation = new FolderOperation(this.getAccount(), this.getMailbox(), lorlanixAuth);
        
        for (BaseFolderIdType bFolderId : folderIdList) {
        	String folderId = null; 
            int modSequence = -1;
            // Distinguished names are mapped to Lorlanix ids. A "-1" from the mapping is treated
            // below like a missing id.
            if (bFolderId instanceof DistinguishedFolderIdType) {
                folderId = ((DistinguishedFolderIdType)bFolderId).getId().value();
                folderId = FolderUtil.mapFolderId(folderId);
            } else {
            	// Any id that is not distinguished is cast to FolderIdType.
            	folderId = ((FolderIdType)bFolderId).getId();
            }
            
            // The failure message carries ERROR_INVALID_FOLDER_ID and is still added, so the
            // remaining ids run.
            if ((folderId == null) || (folderId.equals("-1"))) {
                response = ServiceResponseBuilder.buildEmptyFolderFailureResponse(ResponseCodeType.ERROR_INVALID_FOLDER_ID, " Folder Id not provided");
            } else {
                //EmptyFolder
            	String id = folderId;
                String ownerId = null;
                if (FolderUtil.isSharedItem(folderId)) {
                    Pair<String, String> sData = FolderUtil.parseItemId(folderId);
                    id = sData.getSecond();
                    ownerId = sData.getFirst();
                }
                try {
                    // A remote owner gets the whole request forwarded and its reply returned at
                    // once.
                    if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) {
		                RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
		                return remoteItemOperation.emptyFolder(ownerId, request, lorlanixAuth, mc, this);
                    } else {
	                    // emptyFolder returns a mod sequence, paired in the success message with
	                    // the full requested id, not the split one.
	                    modSequence = folderOperation.emptyFolder(id, deleteType, deleteSubFolder, ownerId);
	                    response = ServiceResponseBuilder.buildEmptyFolderSuccessResponse(folderId, modSequence);
                    }
                } catch (LorlanixOperationException e) {
	                // Operation failures carry a null response code and the operation's message.
	                response = ServiceResponseBuilder.buildEmptyFolderFailureResponse(null, e.getMessage());
                }
            }
            emptyFolderResponseMessageList.add(
                objFactory.createArrayOfResponseMessagesTypeEmptyFolderResponseMessage(response));
        }

        ArrayOfResponseMessagesType folderResponses = new ArrayOfResponseMessagesType();
        folderResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().
            addAll(emptyFolderResponseMessageList);
        emptyFolderResult = new EmptyFolderResponseType();
        emptyFolderResult.setResponseMessages(folderResponses);
        return emptyFolderResult;
    }
    
    
    /**
     * Implements SyncFolderHierarchy request.
     * Returns the list of folders that have been created, updated or deleted since the last sync,
     * as well as the new sync state.
     * @throws ServiceException
     * @throws AuthenticationException
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public SyncFolderHierarchyResponseType syncFolderHierarchy(SyncFolderHierarchyType request, MessageContext mc)
    throws AuthenticationException, ServiceException {
        
        //Get auth header
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        
        //Extract folder id
        String folderId = null;
        // The sync root comes from SyncFolderId; a distinguished name is mapped to a Lorlanix id,
        // and a plain id is used as given.
        if (request.getSyncFolderId() != null) {
            TargetFolderIdType folderType = request.getSyncFolderId();
            
    	    if (folderType.getDistinguishedFolderId() != null) {
    	        DistinguishedFolderIdType dIdType = folderType.getDistinguishedFolderId();
    	        folderId = dIdType.getId().value();
    	        folderId = FolderUtil.mapFolderId(folderId);
    	    } else {
    	        folderId = folderType.getFolderId().getId();
    	    }
        } else {
            //default to root
            folderId = String.valueOf(Mailbox.ID_FOLDER_ROOT);
            LorlanixLog.ews.info("Folder Id was not provided with request, defaulting to " + Mailbox.ID_FOLDER_ROOT);
        }
        
        // A null id after mapping also falls back to the root folder.
        if (folderId == null) {
            //default to root
            folderId = String.valueOf(Mailbox.ID_FOLDER_ROOT);
        }
        
        int reqPropsType = -1;
        // The base shape ordinal is passed to the operation; the request must carry a FolderShape
        // with a BaseShape.
        reqPropsType = request.getFolderShape().getBaseShape().ordinal();
        String syncState = request.getSyncState();
        // A missing or empty sync state becomes "0", passed to the operation as the starting
        // state.
        if(syncState == null || syncState.equals(""))
            syncState = "0";
        
        FolderOperation operation = new FolderOperation(this.getAccount(), this.getMailbox(), lorlanixAuth);
        SyncFolderHierarchyResponseMessageType resp = null;
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = 
            new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        // One container collects creates, updates and deletes in the order the operation returns
        // the folders.
        SyncFolderHierarchyChangesType changes = typeFactory.createSyncFolderHierarchyChangesType();
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> responseMessageList = 
            new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        
        try {
        	String id = folderId;
            String ownerId = null;
            // A shared sync root is split so the operation gets the folder id and owner
            // separately.
            if (FolderUtil.isSharedItem(folderId)) {
                Pair<String, String> sData = FolderUtil.parseItemId(folderId);
                id = sData.getSecond();
                ownerId = sData.getFirst();
            }
            // A remote owner gets the whole request forwarded and its reply returned at once.
            if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) {
                RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
                return remoteItemOperation.syncFolderHierarchy(ownerId, request, lorlanixAuth, mc, this);
            } else {
                // Returns the new sync state as the first element and the changed folders as the
                // second.
                Pair<String, List<EwsFolder>> syncFoldrResult = 
                    operation.syncFolderHierarchy(id, reqPropsType, syncState, ownerId);
                List<EwsFolder> changedFolderList = syncFoldrResult.getSecond();

                for (EwsFolder f : changedFolderList) {
                    // A deleted folder gets a delete entry; any other change gets a
                    // create-or-update entry built with the user agent, the requested shape and
                    // the caller's mailbox.
                    if (f.getChangeType() == MailItemChangeType.DELETE) {
                        JAXBElement<SyncFolderHierarchyDeleteType> changeType = 
                            ServiceResponseBuilder.buildSyncFolderDeleteChangeResp(f); 
                        changes.getCreateOrUpdateOrDelete().add(changeType);
                    } else {
                        JAXBElement<SyncFolderHierarchyCreateOrUpdateType> changeType = 
                            ServiceResponseBuilder.buildSyncFolderChangeResp(f, lorlanixAuth.getUserAgent(),
                                request.getFolderShape(), mailbox);
                        // The builder may return null for a folder; such folders are left out of
                        // the changes.
                        if (changeType != null)
                            changes.getCreateOrUpdateOrDelete().add(changeType);
                    }
                }
                // The new sync state goes out with the changes, so the next request can pass it
                // back as SyncState.
                resp = ServiceResponseBuilder.buildSyncFolderHierarchySuccessResp(changes, syncFoldrResult.getFirst());
            }
        } catch (LorlanixOperationException e) {
            // Any operation failure becomes ERROR_SYNC_FOLDER_NOT_FOUND with the operation's
            // message.
            resp = ServiceResponseBuilder.buildSyncFolderHierarchyFailureResp(
                    ResponseCodeType.ERROR_SYNC_FOLDER_NOT_FOUND, e.getMessage());
        }
        // Exactly one message is returned, whether success or failure.
        responseMessageList.add(objFactory.createArrayOfResponseMessagesTypeSyncFolderHierarchyResponseMessage(resp));
        
        ArrayOfResponseMessagesType syncResponses = new ArrayOfResponseMessagesType();
        syncResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().
            addAll(responseMessageList);
        SyncFolderHierarchyResponseType syncFolderHierarchyResult = new SyncFolderHierarchyResponseType();
        syncFolderHierarchyResult.setResponseMessages(syncResponses);
        return syncFolderHierarchyResult;
    }
    
    /**
     * Implements Subscribe request.
     * @throws ServiceException
     * @throws AuthenticationException
     */
    public String getSubscriptionId(SubscribeType request, MessageContext mc)
    throws AuthenticationException, ServiceException {
        
        //Get auth header
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        
        // The caller's account id is the default, returned when no rule below replaces it.
        String subscriptionId = account.getId();
        
        // A pull subscription is checked first; the streaming request is read only when there is
        // no pull request.
        if (request.getPullSubscriptionRequest() != null) {
            if (request.getPullSubscriptionRequest().getFolderIds() != null) {
                List<BaseFolderIdType> subscrbFolders = request.getPullSubscriptionRequest().
                    getFolderIds().getFolderIdOrDistinguishedFolderId();
                //only the first folder id decides the subscription id
                for (BaseFolderIdType folder : subscrbFolders) {
                    // Distinguished ids are skipped, so the first plain FolderId decides and the
                    // loop stops there.
                    if (folder instanceof FolderIdType) {
                        String id = ((FolderIdType)folder).getId();
                        // An id containing "_" becomes the subscription id unchanged, so "O_5"
                        // stays "O_5"; any other id gives the account id.
                        if (id.contains("_")) {
                            subscriptionId = id;
                        } else {
                            subscriptionId = account.getId();
                        }
                        break;
                    }
                }
            }
        } else if(request.getStreamingSubscriptionRequest() != null) {
            StreamingSubscriptionRequestType streamingReq = request.getStreamingSubscriptionRequest();
            // Subscribing to all folders gives account id + "_" + the current time in
            // milliseconds, so calls in different milliseconds give different ids; otherwise the
            // account id stays.
            if(streamingReq.isSubscribeToAllFolders())
                subscriptionId = account.getId() + "_" + System.currentTimeMillis();
        }
    
        return subscriptionId;
    }
    
    

}
