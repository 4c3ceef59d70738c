/*
 * Static helpers that restore backed-up data into accounts over admin SOAP. The two
 * buildAdminSoapProvisioning overloads create the admin provisioning that SoapProvisioningFactory
 * caches. createLorlanixAccount uses that cached instance directly, while the folder, message and
 * document helpers each open a fresh ZMailbox for the named account through
 * buildMailboxWithAdminByAccountName on every call. Those helpers send one request, or an upload
 * followed by a request, and return the id the server puts on the response element. Failures are
 * logged and rethrown, and only mailbox building replaces the exception, turning non-remote
 * failures into a permission-denied error.
 */
package com.lorlanix.restore.ngbackup.soap;

import com.lorlanix.client.ZFolder;
import com.lorlanix.client.ZMailbox;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.RemoteServiceException;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.MailConstants;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.soap.SoapAccountInfo;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Metadata;
import com.lorlanix.restore.ngbackup.backup.Item;
import com.lorlanix.restore.ngbackup.common.ItemToRecover;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class SoapUtils
{

    /**
     * Opens a mailbox that acts on accountName using the shared admin auth token, without any user
     * password being passed. The account lookup runs outside the try, so a lookup failure
     * propagates unchanged and unlogged.
     */
    public static ZMailbox buildMailboxWithAdminByAccountName(String accountName) throws ServiceException {

        // Same scheme, host and port string as the factory builds, but without the admin SOAP
        // path; it serves as the mailbox base URI and is named in the remote-failure log.
        String adminServiceURL = String.format("%s%s:%s",
                LC.lorlanix_admin_service_scheme.value(),
                LC.lorlanix_server_hostname.value(),
                LC.lorlanix_admin_service_port.value());

        SoapProvisioning soapProvisioning = SoapProvisioningFactory.getInstance();
        // The account is looked up before the mailbox is built; its lorlanixId is used below.
        SoapAccountInfo targetAccountInfo = soapProvisioning.getAccountInfo(Key.AccountBy.name, accountName);

        ZMailbox.Options options = new ZMailbox.Options(
                soapProvisioning.getAuthToken(),
                adminServiceURL
        );
        options.setTargetAccountBy(Key.AccountBy.name);
        options.setTargetAccount(accountName);
        options.setNoSession(true);

        try {
            ZMailbox mailbox = new ZMailbox(options);
            // The account id is set only when lorlanixId is present and not empty.
            String targetAccountId = targetAccountInfo.getAttr("lorlanixId");
            // check if this is not empty.
            if (!StringUtil.isNullOrEmpty(targetAccountId))
            {
                LorlanixLog.extensions.debug("Setting target account id to %s", targetAccountId);
                mailbox.setAccountId(targetAccountId);
            }
            return mailbox;
        } catch (RemoteServiceException e) {
            LorlanixLog.extensions.error( "There was an issue reaching the mailbox at: %s", adminServiceURL);
            throw e;
        }catch (ServiceException e) {
            LorlanixLog.extensions.error( "There was an issue acquiring a mailbox for %s", accountName);
            LorlanixLog.extensions.debug(e);
            // The cause is only logged at debug level; callers receive a new exception that
            // carries just the message.
            throw ServiceException.PERM_DENIED(String.format("There was an issue acquiring a mailbox for %s", accountName));
        }
    }


    public static SoapProvisioning buildAdminSoapProvisioning(String host, String name, String password) throws ServiceException {
        String url = String.format("%s%s", host, "/service/admin/soap/");
        SoapProvisioning.Options options = new SoapProvisioning.Options();
        options.setUri(url);
        options.setAccount(name);
        options.setPassword(password);

        try {
            LorlanixLog.extensions.info("Building admin soap provisioning for url: %s user: %s.", url, name);
            return SoapUtils.buildAdminSoapProvisioning(options);
        } catch (ServiceException e) {
            LorlanixLog.extensions.error("Failed to build admin soap provisioning for %s.", name);
            LorlanixLog.extensions.debug(e);
            throw e;
        }

    }

    /**
     * Constructs the provisioning directly from prepared options; any ServiceException is logged
     * at error level together with the exception itself and rethrown unchanged.
     */
    public static SoapProvisioning buildAdminSoapProvisioning(SoapProvisioning.Options options) throws ServiceException {
        try
        {
            SoapProvisioning provInstance = new SoapProvisioning(options);
            LorlanixLog.extensions.debug("Created admin SoapProvisioning object.");
            return provInstance;
        }
        catch (ServiceException e)
        {
            LorlanixLog.extensions.error("Failed to create an admin SoapProvisioning object. Verify that the service is accessible and that the admin account name and password provided are valid!");
            LorlanixLog.extensions.error(e);
            throw e;
        }

    }

    /**
     * Creates the account through the shared admin provisioning, passing attrs as given, and
     * returns the new account's id.
     */
    public static String createLorlanixAccount(String email, String password, HashMap<String, Object> attrs) throws ServiceException {
        SoapProvisioning soapProvisioning = SoapProvisioningFactory.getInstance();
        Account account = soapProvisioning.createAccount(email, password, attrs);

        return account.getId();
    }

    public static String createLorlanixFolder(String account, String folderName, ZFolder.View type) throws ServiceException {

        ZMailbox mailbox = SoapUtils.buildMailboxWithAdminByAccountName(account);
        // The parent id is chosen from the view: message gives the root id, document gives the
        // briefcase id, and any other view leaves it null.
        String parentId = null;
        if (ZFolder.View.message.equals(type)) {
            parentId = ZFolder.ID_ROOT;
        } else if (ZFolder.View.document.equals(type)) {
            parentId = ZFolder.ID_BRIEFCASE;
        }

        try
        {
            LorlanixLog.extensions.debug("Creating folder: %s in parentId: %s", folderName, parentId);

            Element req = mailbox.newRequestElement(MailConstants.CREATE_FOLDER_REQUEST);
                Element folderEl = req.addUniqueElement(MailConstants.E_FOLDER);
                folderEl.addAttribute(MailConstants.A_NAME, folderName);
                // The parent is sent only for document views; for message and other views no
                // folder attribute is added, so the parentId chosen for messages appears only in
                // the debug log.
                if (parentId != null && ZFolder.View.document.equals(type))
                    folderEl.addAttribute(MailConstants.A_FOLDER, parentId);
                folderEl.addAttribute(MailConstants.A_VIEW, type.name());
                // fetch the folder if it already exists
                folderEl.addAttribute("fie", true);

            Element newFolderEl = mailbox.invoke(req).getElement(MailConstants.E_FOLDER);
            String folderId = newFolderEl.getAttribute(MailConstants.A_ID);
            LorlanixLog.extensions.debug("Folder created successfully with id: %s", folderId);

            return folderId;

        } catch (ServiceException e)
        {
            LorlanixLog.extensions.error("There was an issue acquiring or creating the folder: %s", e.getMessage());
            throw e;
        }
    }

    public static String addLorlanixMsg(Item item) throws ServiceException, IOException
    {
        // A new mailbox is built for each message, which also repeats the account lookup every
        // time.
        ZMailbox mailbox = SoapUtils.buildMailboxWithAdminByAccountName(item.getAccount());

        InputStream inputStream = item.getBlobData();
        // The upload runs before the try, so an upload failure propagates without the error log
        // below; the returned id links the uploaded blob to the AddMsg request.
        String aid = mailbox.uploadContentAsStream(ItemToRecover.MESSAGE.name().toLowerCase(),
                inputStream, "message/rfc822" , item.getLength() , 5000);

        try
        {
            Element req = mailbox.newRequestElement(MailConstants.ADD_MSG_REQUEST);
            Element m = req.addUniqueElement(MailConstants.E_MSG);
            // The message is added to the upload by its id, in the item's Lorlanix folder.
            m.addAttribute(MailConstants.A_FOLDER, item.getLorlanixFolderId());
            m.addAttribute(MailConstants.A_ATTACHMENT_ID, aid);

            LorlanixLog.extensions.debug("Request for %s : %s", MailConstants.ADD_MSG_REQUEST, req);
            String messageId = mailbox.invoke(req).getElement(MailConstants.E_MSG).getAttribute(MailConstants.A_ID);

            return messageId;
        } catch (ServiceException ex)
        {
            LorlanixLog.extensions.error("%s failed for account : %s, item id: %s with cause: %s", MailConstants.ADD_MSG_REQUEST.getName(), item.getAccount(),
                    item.getId(), ex.getMessage());

            throw ex;
        }

    }

    public static String addLorlanixDocument(Item item) throws ServiceException, IOException
    {
        ZMailbox mailbox = SoapUtils.buildMailboxWithAdminByAccountName(item.getAccount());

        InputStream inputStream = item.getBlobData();
        // The item's stored metadata is decoded in two stages: the outer string into
        // UnderlyingData, then its own metadata string into a second Metadata that supplies the
        // content type under the ct key. A decoding failure here happens before the try and is not
        // logged.
        Metadata meta = new Metadata(item.getMetaData());
        MailItem.UnderlyingData underlyingData = new MailItem.UnderlyingData();
        underlyingData.deserialize(meta);
        Metadata metadata = new Metadata(underlyingData.metadata);

        try
        {
            // The upload content type comes from that inner metadata, and the document name below
            // comes from UnderlyingData.
            String uploadId = mailbox.uploadContentAsStream(ItemToRecover.DOCUMENT.name().toLowerCase(),
                    inputStream, metadata.get("ct") , item.getLength() , 5000);

            Element req = new Element.XMLElement(MailConstants.SAVE_DOCUMENT_REQUEST);
            Element eDoc = req.addUniqueElement(MailConstants.E_DOC);
            eDoc.addAttribute(MailConstants.A_NAME, underlyingData.name);
            // Documents go into the item's document folder id, not the Lorlanix folder id used for
            // messages.
            eDoc.addAttribute(MailConstants.A_FOLDER, item.getDocumentFolderId());

            // Here the upload is referenced by a child upload element holding its id, whereas
            // AddMsg carries the upload id as an attribute of the message element.
            Element upload = eDoc.addNonUniqueElement(MailConstants.E_UPLOAD);
            upload.addAttribute(MailConstants.A_ID, uploadId);

            LorlanixLog.extensions.debug("Request for %s : %s", MailConstants.SAVE_DOCUMENT_REQUEST, req);
            // The saved document's id is read from the doc element of the response.
            String documentId = mailbox.invoke(req).getElement(MailConstants.E_DOC).getAttribute(MailConstants.A_ID);

            return documentId;

        } catch (ServiceException e)
        {
            LorlanixLog.extensions.error("%s failed for account : %s, item id: %s with cause: %s", MailConstants.SAVE_DOCUMENT_REQUEST.getName(),
                    item.getAccount(), item.getId(), e.getMessage());

            throw e;
        }
    }
}
