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

public class ServiceResponseBuilder {

	public static final String EWS_FBTYPE_FREE = "0";
	public static final String EWS_FBTYPE_BUSY_TENTATIVE = "1";
	public static final String EWS_FBTYPE_BUSY = "2";
	public static final String EWS_FBTYPE_BUSY_UNAVAILABLE = "3";
	public static final String EWS_FBTYPE_NODATA = "4";

	/**
	 * These version values are fixed, so every response built with this object reports the same
	 * server version.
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
	 * This builds a one-folder response that always reports success. ownerId marks a folder seen
	 * through a share and prefixes the ids, and shareeId is used only for effective rights.
	 */
	public static FolderInfoResponseMessageType buildGetFolderSuccessResponse(Folder lorlanixFolder, FolderResponseShapeType responseProps, short rights,
			String ownerId,String shareeId) throws LorlanixOperationException	{
		
		String folderId =null;
		
		if(ownerId != null){
			// Shared folders get ids of the form owner_folder, for example owner "abc" and folder
			// 257 give "abc_257".
			folderId = ownerId+"_"+lorlanixFolder.getId();
		} else {
			folderId = String.valueOf(lorlanixFolder.getId());
		}
		
		ObjectFactory objFactory  = new ObjectFactory();
				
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

		String changeKey = FolderUtil.createChangeKey(lorlanixFolder);
		folderIdType.setChangeKey(changeKey);
		
		folderType.setFolderId(folderIdType);
		
		// This is computed once, as the hierarchy size less one, so a hierarchy list of 4 entries
		// reports 3 child folders.
		int childFolderCount = lorlanixFolder.getSubfolderHierarchy().size()-1;

		// With no base shape, nothing beyond the folder id is filled in, and additional properties
		// are ignored as well.
		if(responseProps.getBaseShape() != null){
			if(responseProps.getBaseShape().equals(DefaultShapeNamesType.ALL_PROPERTIES)){
				FolderIdType parentFldrIdType = new FolderIdType();
				parentFldrIdType.setId(String.valueOf(lorlanixFolder.getParentId()));
				folderType.setParentFolderId(parentFldrIdType);

				folderType.setDisplayName(lorlanixFolder.getName());

				if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT) {
					// The item count is clamped before narrowing to int so that a large count
					// cannot wrap negative. For example, 3,000,000,000 is reported as 2147483647.
					folderType.setTotalCount(lorlanixFolder.getItemCount() > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)lorlanixFolder.getItemCount());
					folderType.setChildFolderCount(childFolderCount);
					folderType.setFolderClass("IPF.Contact");
				} else if(lorlanixFolder.getDefaultView() == MailItem.Type.APPOINTMENT){
					folderType.setTotalCount(lorlanixFolder.getItemCount() > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)lorlanixFolder.getItemCount());
					folderType.setChildFolderCount(childFolderCount);
					folderType.setFolderClass("IPF.Appointment");
				} else {
					// The FolderType casts hold because the folder object was created as
					// FolderType for every view other than appointment and contact.
					if(lorlanixFolder.getDefaultView() == MailItem.Type.SEARCHFOLDER){
						((FolderType)folderType).setUnreadCount(lorlanixFolder.getUnreadCount());
						folderType.setTotalCount(lorlanixFolder.getItemCount() > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)lorlanixFolder.getItemCount());
						folderType.setChildFolderCount(childFolderCount);
						folderType.setFolderClass("IPF.Note");

					} else {
						((FolderType)folderType).setUnreadCount(lorlanixFolder.getUnreadCount());
						folderType.setTotalCount(lorlanixFolder.getItemCount() > Integer.MAX_VALUE? Integer.MAX_VALUE : (int)lorlanixFolder.getItemCount());
						folderType.setChildFolderCount(childFolderCount);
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
					// Under the default shape, calendar folders report only the child count and no
					// total count.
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

			// Additional properties are applied after the base shape, so any field they set
			// replaces the value the shape already put there.
			if(responseProps.getAdditionalProperties() != null){
				List<JAXBElement<? extends BasePathToElementType>>fieldList = responseProps.getAdditionalProperties().getPath();
				for(JAXBElement<? extends BasePathToElementType> field :fieldList){
					BasePathToElementType addProp = field.getValue();
					if(addProp instanceof PathToUnindexedFieldType){
						PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType)addProp;
						String tag = fieldProp.getFieldURI().value();

						// Unlike the parent id set under ALL_PROPERTIES, this one carries the
						// owner prefix when ownerId is given, matching the folder id format.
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
							folderType.setFolderClass(FolderUtil.getFolderClass(lorlanixFolder));
						} else if(tag.equalsIgnoreCase("folder:ManagedFolderInformation")){
							LorlanixLog.ews.warn("ManagedFolderInformation property is not supported.");
						}else if(tag.equalsIgnoreCase("folder:ChildFolderCount")){
							folderType.setChildFolderCount(childFolderCount);
						} else if(tag.equalsIgnoreCase("folder:PermissionSet")){
							ACL acl = lorlanixFolder.getEffectiveACL();
							com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();

							// The casts below follow the type chosen when the folder object was
							// created: appointment folders get a calendar permission set, contact
							// folders get a contacts permission set, and all others get a plain
							// folder permission set.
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

								if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT){
									((ContactsFolderType)folderType).setPermissionSet(ps);
								} else {
									((FolderType)folderType).setPermissionSet(ps);
								}
							}
						} else if(tag.equals("folder:EffectiveRights")){
							EffectiveRightsType effRightsType = FolderUtil.setEffectiveRightsForFolder(ownerId, shareeId, lorlanixFolder);
							folderType.setEffectiveRights(effRightsType);
						}
					} else if(addProp instanceof PathToIndexedFieldType){
						PathToIndexedFieldType fieldProp = (PathToIndexedFieldType)addProp;
						String tag = fieldProp.getFieldURI().value();
						// Indexed fields are only logged, and no value is returned for them.
						LorlanixLog.ews.warn("Indexed property : "+tag+" is not supported.");
					} else if(addProp instanceof PathToExtendedFieldType){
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
						// Only recognised extended tags produce a property. Unsupported tags are
						// logged and add nothing to the response.
						if(extProperty !=null ){
							folderType.getExtendedProperty().add(extProperty);
						}
					} else {
						LorlanixLog.ews.info("Unknown field type for additional properties.");
					}
				}
			}
		}
		
		// The response always has exactly one folder entry, with a NO_ERROR code and a SUCCESS
		// class.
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

		// The default user gets free/busy time only, while anonymous gets nothing.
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
		
		// Without an ACL, the list holds just the anonymous and default entries.
		if (acl == null)
			return;
		
		List<ACL.Grant> grantList = acl.getGrants();
		for (ACL.Grant grant : grantList) {
			CalendarPermissionType pType = new CalendarPermissionType();
			String id = grant.getGranteeId();

			Object o = null;
			Provisioning prov = Provisioning.getInstance();
			String displayName = null;
			String uuid = null;
			try {
				// Grantee type 1 is resolved as an account and type 2 as a distribution list. Any
				// other type, or a failed lookup, keeps the raw grantee id as name, display name
				// and SID.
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
				// A grant whose name is still null after resolution is dropped from the list.
				if (id == null)
					continue;
			} catch (ServiceException e) {
				LorlanixLog.ews.info("Error fetching grantee details", e);
				continue;
			}

			uid = new UserIdType();
			// The resolved account or list name goes into the SMTP address field. When the grantee
			// is unresolved, this is the raw grantee id.
			uid.setPrimarySmtpAddress(id);
			uid.setDisplayName(displayName);
			uid.setSID(uuid);

			pType.setUserId(uid);

			short rights = grant.getGrantedRights();
			String rightsStr = ACL.rightsToString(rights);
			// These are exact matches on the rights string, so only these four strings get a named
			// level and any other string falls to the custom bit mapping. The empty case sets only
			// the level and leaves every other field unset.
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
				pType.setCalendarPermissionLevel(CalendarPermissionLevelType.CUSTOM);
				if ((rights & 1) != 0) {
					pType.setReadItems(CalendarPermissionReadAccessType.FULL_DETAILS);
				} else {
					pType.setReadItems(CalendarPermissionReadAccessType.NONE);
				}
				if ((rights & 2) != 0) {
					pType.setCanCreateItems(Boolean.TRUE);
					pType.setCanCreateSubFolders(Boolean.TRUE);
				} else {
					pType.setCanCreateItems(Boolean.FALSE);
					pType.setCanCreateSubFolders(Boolean.FALSE);
				}
				// Bit 0x100 together with the edit bit limits editing to owned items. The combined
				// test must stay ahead of the plain bit-4 test, or OWNED is never produced.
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
				// This runs after the bit-2 check and overwrites its subfolder value, so bit 2
				// without 0x200 ends with CanCreateSubFolders false. For example, 0x10D reaching
				// this branch gives full-detail reads, owned-only edit and delete, owner true, and
				// no item or subfolder creation.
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
				// This test uses the folder's item type, not its default view as used elsewhere in
				// this class.
				if (lorlanixFolder.getType() == MailItem.Type.CONTACT) {
					pType.setIsFolderContact(Boolean.TRUE);
				} else {
					pType.setIsFolderContact(Boolean.FALSE);
				}
			} //custom
			cpTypeList.add(pType);
		} //for grantlist


	}

	public static FolderInfoResponseMessageType buildGetFolderMtPtSuccessResponse(Pair<String, String> mntPtInfo) {
		ObjectFactory objFactory  = new ObjectFactory();
		FolderType folderType = new FolderType();
		FolderIdType folderIdType = new FolderIdType();
		// The pair's second element goes before the underscore and the first after it, giving the
		// same owner_folder form as shared-folder ids.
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


}
