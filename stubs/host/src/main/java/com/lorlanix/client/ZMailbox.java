// Stand-in for the host server's mailbox client: mail SOAP requests (to the server's /service/soap)
// and uploads (to its /service/upload) with an auth token, for a target account. Its item calls
// (messages, contacts, their flags and deletion, changes of a folder) and the directory (GAL) search
// act on the target account's mailbox on this server, the only one, with the rights that the
// folders' grants give the token's account.
package com.lorlanix.client;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.service.RemoteServiceException;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.dom4j.QName;

public class ZMailbox {

    /** The upload servlet's raw answer: 200,'null','<id>[,<id>...]'. */
    private static final Pattern UPLOAD_REPLY = Pattern.compile("(\\d+),'[^']*','([^']*)'.*", Pattern.DOTALL);

    /** How the client reaches the server: the token it sends, the server's URL and the target account. */
    public static class Options {
        private final ZAuthToken authToken;
        private final String uri;
        private Key.AccountBy targetAccountBy = Key.AccountBy.name;
        private String targetAccount;

        public Options(ZAuthToken authToken, String uri) {
            this.authToken = authToken;
            this.uri = uri;
        }

        /** With the token of this encoded value, which must be one that this server issued and that is live. */
        public Options(String authToken, String uri) throws com.lorlanix.cs.account.AuthTokenException {
            if (com.lorlanix.cs.account.AuthToken.getAuthToken(authToken) == null) {
                throw new com.lorlanix.cs.account.AuthTokenException("unknown or expired auth token");
            }
            this.authToken = new ZAuthToken(authToken);
            this.uri = uri;
        }

        private String userAgentName;
        private String userAgentVersion;
        private int timeout;
        private int retryCount;

        /** The account that logs in (the token's, which this client takes from the token). */
        public void setAccount(String account) {
        }

        public void setAccountBy(Key.AccountBy accountBy) {
        }

        public void setUserAgent(String name, String version) {
            this.userAgentName = name;
            this.userAgentVersion = version;
        }

        /** How long (milliseconds) a request may take to connect and to each read. */
        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        /** How often a request that cannot connect is tried again. */
        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }

        public void setTargetAccountBy(Key.AccountBy targetAccountBy) {
            this.targetAccountBy = targetAccountBy;
        }

        public void setTargetAccount(String targetAccount) {
            this.targetAccount = targetAccount;
        }

        /** This client never opens a notification session, so there is nothing to turn off. */
        public void setNoSession(boolean noSession) {
        }
    }

    private final ZAuthToken authToken;
    /** scheme://host:port of the server. */
    private final String serverUrl;
    private Key.AccountBy targetBy;
    private String target;

    /** A client of the server that the options' URL names (its path, if any, is not used). */
    public ZMailbox(Options options) throws ServiceException {
        URI uri;
        try {
            uri = new URI(options.uri == null ? "" : options.uri);
        } catch (URISyntaxException e) {
            throw ServiceException.INVALID_REQUEST("invalid server URL: " + options.uri, e);
        }
        if (uri.getScheme() == null || uri.getRawAuthority() == null) {
            throw ServiceException.INVALID_REQUEST("invalid server URL: " + options.uri, null);
        }
        this.authToken = options.authToken;
        this.serverUrl = uri.getScheme() + "://" + uri.getRawAuthority();
        this.targetBy = options.targetAccountBy;
        this.target = options.targetAccount;
        this.options = options;
    }

    /** Targets the account of this id from now on. */
    public void setAccountId(String accountId) {
        this.targetBy = Key.AccountBy.id;
        this.target = accountId;
    }

    public Element newRequestElement(QName name) {
        return new Element.XMLElement(name);
    }

    /** Sends the request for the target account; a fault comes back as its ServiceException. */
    public Element invoke(Element request) throws ServiceException {
        String soapUrl = serverUrl + "/service/soap/";
        SoapHttpTransport transport = new SoapHttpTransport(soapUrl);
        transport.setAuthToken(authToken);
        if (options.userAgentName != null) {
            transport.setUserAgent(options.userAgentName, options.userAgentVersion);
        }
        transport.setTimeout(options.timeout);
        transport.setRetryCount(options.retryCount);
        if (target != null) {
            if (targetBy == Key.AccountBy.id) {
                transport.setTargetAcctId(target);
            } else {
                transport.setTargetAcctName(target);
            }
        }
        try {
            return transport.invoke(request);
        } catch (IOException e) {
            throw RemoteServiceException.UNREACHABLE(soapUrl, e);
        }
    }

    /**
     * Uploads the stream's content as a file of the name and content type, and returns the id that
     * the server gave the upload. The content is sent as it is read (chunked), so contentLength is
     * not used; msTimeout bounds connecting and each read of the answer.
     */
    public String uploadContentAsStream(String name, InputStream in, String contentType, long contentLength,
            int msTimeout) throws ServiceException {
        String uploadUrl = serverUrl + "/service/upload?fmt=raw";
        HttpEntity entity = MultipartEntityBuilder.create()
                .addBinaryBody("file", in, ContentType.create(contentType == null ? "application/octet-stream" : contentType), name)
                .build();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
            conn.setConnectTimeout(msTimeout);
            conn.setReadTimeout(msTimeout);
            conn.setDoOutput(true);
            conn.setChunkedStreamingMode(0);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
            if (authToken != null) {
                conn.setRequestProperty("Cookie", ZAuthToken.COOKIE_AUTH_TOKEN + "=" + authToken.getValue());
            }
            try (OutputStream out = conn.getOutputStream()) {
                entity.writeTo(out);
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw ServiceException.FAILURE("upload to " + uploadUrl + " failed: HTTP " + status, null);
            }
            String reply;
            try (InputStream body = conn.getInputStream()) {
                reply = new String(body.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            Matcher m = UPLOAD_REPLY.matcher(reply);
            if (!m.matches() || !"200".equals(m.group(1)) || m.group(2).isEmpty()) {
                throw ServiceException.FAILURE("upload to " + uploadUrl + " failed: " + reply, null);
            }
            return m.group(2);
        } catch (IOException e) {
            throw RemoteServiceException.UNREACHABLE(uploadUrl, e);
        }
    }

    private final Options options;
    /** The contacts that this client has read, by item id. */
    private final java.util.Map<Integer, ZContact> contactCache = new java.util.concurrent.ConcurrentHashMap<>();

    public static ZMailbox getMailbox(Options options) throws ServiceException {
        return new ZMailbox(options);
    }

    /** The account that the token is for. */
    private com.lorlanix.cs.account.Account clientAccount() throws ServiceException {
        com.lorlanix.cs.account.AuthToken token = authToken == null ? null
                : com.lorlanix.cs.account.AuthToken.getAuthToken(authToken.getValue());
        if (token == null) {
            throw ServiceException.AUTH_EXPIRED();
        }
        return token.getAccount();
    }

    /** The id of the account that the client acts on: the target, else the token's. */
    public String getAccountId() throws ServiceException {
        if (target == null) {
            return clientAccount().getId();
        }
        com.lorlanix.cs.account.Account account = com.lorlanix.cs.account.Provisioning.getInstance().get(targetBy, target);
        if (account == null) {
            throw com.lorlanix.cs.account.AccountServiceException.NO_SUCH_ACCOUNT(target);
        }
        return account.getId();
    }

    private com.lorlanix.cs.mailbox.Mailbox mailbox() throws ServiceException {
        return com.lorlanix.cs.mailbox.MailboxManager.getInstance().getMailboxByAccountId(getAccountId());
    }

    /** The item of the id ("[account:]id") if the token's account has the right on it. */
    private com.lorlanix.cs.mailbox.MailItem item(String id, com.lorlanix.cs.mailbox.MailItem.Type type, short right)
            throws ServiceException {
        com.lorlanix.cs.mailbox.Mailbox mbox = mailbox();
        int itemId = new com.lorlanix.cs.service.util.ItemId(id, mbox.getAccountId()).getId();
        com.lorlanix.cs.mailbox.MailItem item = mbox.getItemById(null, itemId, type);
        if ((mbox.getEffectivePermissions(clientAccount(), false, itemId, type) & right) == 0) {
            throw ServiceException.PERM_DENIED("you do not have sufficient permissions on item " + id);
        }
        return item;
    }

    private com.lorlanix.cs.mailbox.OperationContext octxt() throws ServiceException {
        return new com.lorlanix.cs.mailbox.OperationContext(clientAccount());
    }

    public ZMessage getMessageById(String id) throws ServiceException {
        return new ZMessage((com.lorlanix.cs.mailbox.Message) item(id, com.lorlanix.cs.mailbox.MailItem.Type.MESSAGE,
                com.lorlanix.cs.mailbox.ACL.RIGHT_READ), clientAccount().getId());
    }

    public ZContact getContact(String id) throws ServiceException {
        com.lorlanix.cs.mailbox.Contact contact = (com.lorlanix.cs.mailbox.Contact) item(id,
                com.lorlanix.cs.mailbox.MailItem.Type.CONTACT, com.lorlanix.cs.mailbox.ACL.RIGHT_READ);
        ZContact zcontact = new ZContact(contact, clientAccount().getId());
        contactCache.put(contact.getId(), zcontact);
        return zcontact;
    }

    /** The contact of the id as this client last read it, or null. */
    public ZContact getContactFromCache(String id) throws ServiceException {
        return contactCache.get(new com.lorlanix.cs.service.util.ItemId(id, null).getId());
    }

    /** The contacts of the comma-separated ids (in that order; sortBy and attrs are not used here). */
    public List<ZContact> getContacts(String ids, String sortBy, boolean sync, List<String> attrs) throws ServiceException {
        List<ZContact> contacts = new java.util.ArrayList<>();
        for (String id : ids.split(",")) {
            if (!id.trim().isEmpty()) {
                contacts.add(getContact(id.trim()));
            }
        }
        return contacts;
    }

    /** Makes a contact of the fields in the folder ("[account:]id"). */
    public ZContact createContact(String folderId, String tags, java.util.Map<String, String> attrs) throws ServiceException {
        com.lorlanix.cs.mailbox.Mailbox mbox = mailbox();
        int folder = new com.lorlanix.cs.service.util.ItemId(folderId, mbox.getAccountId()).getId();
        if ((mbox.getEffectivePermissions(clientAccount(), false, folder, com.lorlanix.cs.mailbox.MailItem.Type.UNKNOWN)
                & com.lorlanix.cs.mailbox.ACL.RIGHT_WRITE) == 0) {
            throw ServiceException.PERM_DENIED("you do not have sufficient permissions on folder " + folderId);
        }
        com.lorlanix.cs.mailbox.Contact contact = mbox.createContact(octxt(),
                new com.lorlanix.cs.mime.ParsedContact(attrs, null), folder,
                tags == null || tags.isEmpty() ? null : tags.split(","));
        return new ZContact(contact, clientAccount().getId());
    }

    /** Changes the contact's fields: to these (replace), else these over its others. */
    public ZContact modifyContact(String id, boolean replace, java.util.Map<String, String> attrs) throws ServiceException {
        com.lorlanix.cs.mailbox.Contact contact = (com.lorlanix.cs.mailbox.Contact) item(id,
                com.lorlanix.cs.mailbox.MailItem.Type.CONTACT, com.lorlanix.cs.mailbox.ACL.RIGHT_WRITE);
        java.util.Map<String, String> fields = replace ? new java.util.LinkedHashMap<>() : contact.getFields();
        fields.putAll(attrs);
        fields.values().removeIf(value -> value == null || value.isEmpty());
        mailbox().modifyContact(octxt(), contact.getId(), new com.lorlanix.cs.mime.ParsedContact(fields, null));
        return getContact(id);
    }

    public void deleteContact(String ids) throws ServiceException {
        deleteItems(ids, com.lorlanix.cs.mailbox.MailItem.Type.CONTACT);
    }

    public void deleteMessage(String id) throws ServiceException {
        deleteItems(id, com.lorlanix.cs.mailbox.MailItem.Type.MESSAGE);
    }

    /** Deletes the items of the comma-separated ids (tagFilter is not used here). */
    public void deleteItem(String ids, String tagFilter) throws ServiceException {
        deleteItems(ids, com.lorlanix.cs.mailbox.MailItem.Type.UNKNOWN);
    }

    private void deleteItems(String ids, com.lorlanix.cs.mailbox.MailItem.Type type) throws ServiceException {
        for (String id : ids.split(",")) {
            com.lorlanix.cs.mailbox.MailItem item = item(id.trim(), type, com.lorlanix.cs.mailbox.ACL.RIGHT_WRITE);
            mailbox().delete(octxt(), item.getId(), item.getType());
            contactCache.remove(item.getId());
        }
    }

    public void flagMessage(String ids, boolean flag) throws ServiceException {
        alterFlag(ids, com.lorlanix.cs.mailbox.Flag.FlagInfo.FLAGGED, flag);
    }

    public void markMessageRead(String ids, boolean read) throws ServiceException {
        alterFlag(ids, com.lorlanix.cs.mailbox.Flag.FlagInfo.UNREAD, !read);
    }

    private void alterFlag(String ids, com.lorlanix.cs.mailbox.Flag.FlagInfo flag, boolean set) throws ServiceException {
        for (String id : ids.split(",")) {
            com.lorlanix.cs.mailbox.MailItem item = item(id.trim(), com.lorlanix.cs.mailbox.MailItem.Type.MESSAGE,
                    com.lorlanix.cs.mailbox.ACL.RIGHT_WRITE);
            mailbox().alterTag(octxt(), item.getId(), item.getType(), flag, set, null);
        }
    }

    /** The last change of the target mailbox. */
    public int getLastChangeID() throws ServiceException {
        return mailbox().getLastChangeID();
    }

    /**
     * The ids of the items of the folder that changes after lastSync made or changed, and of those
     * that they deleted from it (known from when the mailbox began keeping track of deletions).
     */
    public com.lorlanix.common.util.Pair<List<Integer>, List<Integer>> getIdsOfModifiedAndDeletedItemsInFolder(
            int lastSync, int folderId) throws ServiceException {
        com.lorlanix.cs.mailbox.Mailbox mbox = mailbox();
        if ((mbox.getEffectivePermissions(clientAccount(), false, folderId, com.lorlanix.cs.mailbox.MailItem.Type.UNKNOWN)
                & com.lorlanix.cs.mailbox.ACL.RIGHT_READ) == 0) {
            throw ServiceException.PERM_DENIED("you do not have sufficient permissions on folder " + folderId);
        }
        mbox.beginTrackingSync();
        List<Integer> modified = mbox.getModifiedItems(null, lastSync, com.lorlanix.cs.mailbox.MailItem.Type.UNKNOWN,
                java.util.Collections.singleton(folderId)).getFirst();
        List<Integer> deleted = lastSync >= mbox.getSyncCutoff() ? mbox.getDumpsterItems(lastSync, folderId, 0)
                : new java.util.ArrayList<>();
        return new com.lorlanix.common.util.Pair<>(modified, deleted);
    }

    /** The kinds of directory entry that a GAL search looks for. */
    public enum GalEntryType {
        account, resource, group, all
    }

    /** The entries that a GAL search found. */
    public static class ZSearchGalResult {
        private final List<ZContact> contacts;

        ZSearchGalResult(List<ZContact> contacts) {
            this.contacts = contacts;
        }

        public List<ZContact> getContacts() {
            return contacts;
        }
    }

    /**
     * Searches the directory (GAL) of the token's account's domain: the accounts (and calendar
     * resources) whose address, aliases, display name, first or last name hold the query; each as a
     * contact of its address (email), display name (fullName), first and last name. Groups this
     * directory has none of.
     */
    public ZSearchGalResult searchGal(String query, List<String> sortBy, GalEntryType type) throws ServiceException {
        com.lorlanix.cs.account.Account client = clientAccount();
        String q = query == null ? "" : query.trim().toLowerCase();
        List<ZContact> found = new java.util.ArrayList<>();
        for (com.lorlanix.cs.account.Account account : com.lorlanix.cs.account.ldap.LdapProv.getInst().getAllAccounts()) {
            if (!account.getDomainName().equalsIgnoreCase(client.getDomainName()) || account.isIsSystemResource()
                    || type == GalEntryType.group || (type == GalEntryType.account && account.isCalendarResource())
                    || (type == GalEntryType.resource && !account.isCalendarResource())) {
                continue;
            }
            java.util.List<String> names = new java.util.ArrayList<>(java.util.Arrays.asList(account.getAliases()));
            names.add(account.getName());
            for (String attr : new String[] { "displayName", "givenName", "sn", "cn" }) {
                if (account.getAttr(attr) != null) {
                    names.add(account.getAttr(attr));
                }
            }
            if (names.stream().anyMatch(name -> name.toLowerCase().contains(q))) {
                java.util.Map<String, String> attrs = new java.util.LinkedHashMap<>();
                attrs.put(com.lorlanix.common.mailbox.ContactConstants.A_email, account.getName());
                if (account.getAttr("displayName") != null) {
                    attrs.put("fullName", account.getAttr("displayName"));
                }
                if (account.getAttr("givenName") != null) {
                    attrs.put(com.lorlanix.common.mailbox.ContactConstants.A_firstName, account.getAttr("givenName"));
                }
                if (account.getAttr("sn") != null) {
                    attrs.put(com.lorlanix.common.mailbox.ContactConstants.A_lastName, account.getAttr("sn"));
                }
                found.add(new ZContact(account.getId(), attrs));
            }
        }
        return new ZSearchGalResult(found);
    }

    // ---- calendar items, read in the owner's mailbox with the token's account's rights ----

    /** The calendar item of the id ("[account:]id[-invite]") in the owner's mailbox, if the token's account may read it. */
    private com.lorlanix.soap.mail.type.CalendarItemInfo calItemInfo(String ownerId, com.lorlanix.cs.mailbox.CalendarItem calItem)
            throws ServiceException {
        com.lorlanix.cs.mailbox.Mailbox mbox = calItem.getMailbox();
        if ((mbox.getEffectivePermissions(clientAccount(), false, calItem.getId(), calItem.getType())
                & com.lorlanix.cs.mailbox.ACL.RIGHT_READ) == 0) {
            throw ServiceException.PERM_DENIED("you do not have sufficient permissions on item " + calItem.getId());
        }
        String prefix = ownerId == null || ownerId.equals(clientAccount().getId()) ? "" : ownerId + ":";
        return com.lorlanix.cs.service.mail.CalendarUtils.toCalendarItemInfo(calItem, prefix);
    }

    public ZAppointment getAppointment(String id) throws ServiceException {
        com.lorlanix.cs.service.util.ItemId iid = new com.lorlanix.cs.service.util.ItemId(id, getAccountId());
        com.lorlanix.cs.mailbox.Mailbox mbox = com.lorlanix.cs.mailbox.MailboxManager.getInstance()
                .getMailboxByAccountId(iid.getAccountId());
        return new ZAppointment(calItemInfo(mbox.getAccountId(), mbox.getCalendarItemById(null, iid.getId())));
    }

    /** The calendar item of the id ("[account:]id[-invite]") in the owner's mailbox. */
    public com.lorlanix.soap.mail.type.CalendarItemInfo getRemoteCalItemByID(String ownerId, String id,
            boolean includeInvites, boolean includeContent, boolean sync) throws ServiceException {
        com.lorlanix.cs.mailbox.Mailbox mbox = com.lorlanix.cs.mailbox.MailboxManager.getInstance().getMailboxByAccountId(ownerId);
        com.lorlanix.cs.service.util.ItemId iid = new com.lorlanix.cs.service.util.ItemId(id, ownerId);
        return calItemInfo(ownerId, mbox.getCalendarItemById(null, iid.getId()));
    }

    /** The calendar item of the UID in the owner's mailbox; mail.NO_SUCH_CALITEM when it has none. */
    public com.lorlanix.soap.mail.type.CalendarItemInfo getRemoteCalItemByUID(String ownerId, String uid,
            boolean includeInvites, boolean includeContent) throws ServiceException {
        com.lorlanix.cs.mailbox.Mailbox mbox = com.lorlanix.cs.mailbox.MailboxManager.getInstance().getMailboxByAccountId(ownerId);
        com.lorlanix.cs.mailbox.CalendarItem calItem = mbox.getCalendarItemByUid(null, uid);
        if (calItem == null) {
            throw com.lorlanix.cs.mailbox.MailServiceException.NO_SUCH_CALITEM(uid, "no such calendar item");
        }
        return calItemInfo(ownerId, calItem);
    }

    /** The series' invite (the one without recurrence id), else the first, or null. */
    public com.lorlanix.soap.mail.type.Invitation getDefaultInvite(com.lorlanix.soap.mail.type.CalendarItemInfo cii) {
        for (com.lorlanix.soap.mail.type.Invitation inv : cii.getInvites()) {
            if (inv.getRecurrenceId() == null) {
                return inv;
            }
        }
        return cii.getInvites().isEmpty() ? null : cii.getInvites().get(0);
    }
}
