/*
 * Serves GET requests under /doc and opens a stored document in the OnlyOffice editor. The caller
 * is the token's account, or the anonymous guest when there is no usable token. The caller's
 * effective rights on the document choose edit or view mode. The full editor configuration is
 * signed as an HS256 JWT with the extension's secret. It is then forwarded to the editor JSP as
 * the title, configJson and apiUrl request attributes. A document that cannot be resolved gives
 * 404, and ServiceExceptions become a 500 with fault headers.
 */
package com.lorlanix.cs.office;

import com.google.common.base.Strings;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AuthToken;
import com.lorlanix.cs.account.AuthTokenException;
import com.lorlanix.cs.account.GuestAccount;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.extension.ExtensionHttpHandler;
import com.lorlanix.cs.extension.LorlanixExtension;
import com.lorlanix.cs.mailbox.Document;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.office.config.DocServerLC;
import com.lorlanix.cs.office.config.OnlyOfficeConfig;
import com.lorlanix.cs.office.config.OnlyOfficeConfig.Customization;
import com.lorlanix.cs.office.config.OnlyOfficeConfig.DocType;
import com.lorlanix.cs.office.config.OnlyOfficeConfig.DocumentConfig;
import com.lorlanix.cs.office.config.OnlyOfficeConfig.EditorConfig;
import com.lorlanix.cs.office.config.OnlyOfficeConfig.Mode;
import com.lorlanix.cs.office.config.OnlyOfficeConfig.Permissions;
import com.lorlanix.cs.office.config.OnlyOfficeConfig.PlatformType;
import com.lorlanix.cs.office.util.DocUtil;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.cs.service.SharedFileServletContext.EncodedId;
import com.lorlanix.cs.servlet.LorlanixServlet;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.net.URL;
import java.security.Key;
import java.util.Map;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet which brings up the onlyoffice document editor UI.
 *
 */
public class DocumentServlet extends ExtensionHttpHandler {
    /**
     * Also used by getRequestedDocument to strip the "/doc/" prefix from the path info.
     */
    private static final String PATH = "/doc";

    @Override
    public String getPath() {
        return PATH;
    }

    @Override
    public void init(LorlanixExtension ext) throws ServiceException {
        super.init(ext);
    }

    /**
     * Works only after init, since super.init sets mExtension. The cast assumes this handler was
     * registered by DocServerExtension.
     */
    private DocServerExtension getDocServerExtension() {
        return (DocServerExtension) mExtension;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
    	// dont serve the request for editing if feature is not present
    	try {
    		// The feature check runs before any token or logging-context work, so unlicensed
    		// requests end here with a 500.
    		DocUtil.featureCheckForDocumentEditing();
    	} catch(ServiceException e) {
    		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No rights for editing documents");
    		return;
    	}

        // Resets this thread's logging context before this request's IP and account name are
        // added.
        LorlanixLog.clearContext();
        LorlanixServlet.addRemoteIpToLoggingContext(req);
        // A missing or unreadable token does not reject the request; it falls back to the
        // anonymous guest account below.
        AuthToken authToken = getAuthToken(req);
        try {
            Account account;
            if (authToken != null) {
                account = authToken.getAccount();
            } else {
                account = GuestAccount.ANONYMOUS_ACCT;
            }
            LorlanixLog.addAccountNameToContext(account.getName());

            // A null result covers malformed paths, guest access by numeric id, bad numbers and a
            // missing owner id, and all of these become 404.
            Document doc = getRequestedDocument(account, req, resp);
            if (doc == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "document not found");
                return;
            }
            LorlanixLog.doc.info("opening document %s (%s) for editing", doc.getId(), doc.getName());

            PlatformType platform = getPlatformType(req);
            DocType docType = DocUtil.getDocumentType(doc);
            // Computed once and used for both document permissions and editor mode, so the two
            // always agree.
            Mode mode = getMode(account, doc);

            DocumentConfig document = new DocumentConfig();
            document.title = doc.getName();
            document.url = getFileUrl(doc);
            document.fileType = DocUtil.getFileType(doc);
            document.key = DocUtil.generateKey(doc);
            document.permissions = new Permissions(mode);

            EditorConfig editor = new EditorConfig();
            editor.user.name = getEditingUserName(account);
            editor.user.id = account.getId();
            editor.callbackUrl = getCallbackUrl(doc);
            LorlanixLog.doc.debug("Callback URL %s", editor.callbackUrl);
            editor.lang = DocUtil.getLanguageCode(account.getPrefLocale());
            editor.mode = mode;
            Customization customization = new Customization();
            customization.forcesave = false;
            editor.customization = customization;
            OnlyOfficeConfig config = new OnlyOfficeConfig(docType, platform, document, editor);
            // Must run after every config field is filled in, because the type, documentType,
            // document and editorConfig values are copied into the token's claims. Later changes
            // to config would not appear in the signature.
            config.token = encodeJwtToken(config);
            req.setAttribute("title", doc.getName());
            req.setAttribute("configJson", config.serialize());
            //FetchAPI URL
            Account acc = doc.getAccount();
            // Server details are looked up for the document owner's account, not the caller's. A
            // null result raises OPERATION_DENIED, which the catch below turns into a 500.
            Map<String, String> serverDtls = DocUtil.getDocServerDtls(acc);
            if(serverDtls == null) {
            	throw ServiceException.OPERATION_DENIED("OnlyOffice server is missing or not configured.");
            }
            // For example, an encoded id "abc" gives
            // "/zdocument/abc/web-apps/apps/api/documents/api.js".
            String apiUrl = "/zdocument/"+serverDtls.get("encodedServerLorlanixId")+"/web-apps/apps/api/documents/api.js";
            LorlanixLog.doc.debug(String.format("Onlyoffice host server encrypted is : %s and API JS URL : %s",
            		serverDtls.get("encodedServerLorlanixId"), apiUrl));
            req.setAttribute("apiUrl", apiUrl);
            req.getRequestDispatcher(DocServerLC.document_editor_jsp.value()).forward(req, resp);
        } catch (ServiceException e) {
            LorlanixLog.doc.error(e);
            returnError(resp, e);
        }
    }

    /**
     * Sends no body; the fault code and message travel only in headers alongside status 500.
     */
    private void returnError(HttpServletResponse resp, ServiceException e) {
        resp.setHeader("X-Lorlanix-Fault-Code", e.getCode());
        resp.setHeader("X-Lorlanix-Fault-Message", e.getMessage());
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    /**
     * Token errors are logged and treated as no token, which doGet maps to the anonymous guest.
     */
    private AuthToken getAuthToken(HttpServletRequest req) {
        try {
            return AuthProvider.getAuthToken(req, false);
        } catch (AuthTokenException e) {
            LorlanixLog.doc.error("error getting auth token from request", e);
            return null;
        }
    }

    /**
     * Returns requested document. Valid path syntax:
     * - documentId - e.g. /doc/4738
     * - {@link EncodedId} - e.g. /doc/AAZndjdnbnYzMHpxajJjc2Y2OW
     */
    private Document getRequestedDocument(Account account, HttpServletRequest req, HttpServletResponse resp)
    throws ServiceException, IOException {
        String path = req.getPathInfo();
        // "/doc" (length equal to PATH) and "/doc/" carry no identifier, so they are rejected
        // before the substring below.
        if (path == null || path.length() <= PATH.length() || path.equals("/doc/")) {
            return null;
        }

        // Skips PATH plus the following slash: "/doc/4738" becomes "4738".
        String docStr = path.substring(PATH.length()+1);
        if (pathIsDocumentId(docStr)) {
            // Numeric ids are resolved in the caller's own mailbox, so guests must use an encoded
            // id instead.
            if (account instanceof GuestAccount) {
                LorlanixLog.doc.error("guest account can't access documents by ID");
                return null;
            }
            int docId;
            try {
                // pathIsDocumentId has already parsed this same string, so this catch is reached
                // only if that check changes.
                docId = Integer.parseInt(docStr);
            } catch (NumberFormatException e) {
                LorlanixLog.doc.error("invalid document ID: " + docStr);
                return null;
            }
            Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(account);
            OperationContext octxt = new OperationContext(account);
            return mbox.getDocumentById(octxt, docId);
        } else {
            EncodedId encoded = EncodedId.decode(docStr);
            String containerId = encoded.getContainerUuid();
            String uuid = encoded.getItemUuid();
            String ownerAccountId;
            // For shares without version "v2", the container id names a share locator that must be
            // resolved to its owner. Non-share ids and v2 ids carry the owner account id directly,
            // which is the form encodeDoc produces.
            if (encoded.isShare() && (encoded.getVersion() == null || !encoded.getVersion().equals("v2"))) {
                 ownerAccountId = Provisioning.getInstance().getShareLocatorById(containerId).getShareOwnerAccountId();
            } else {
            	ownerAccountId = containerId;
            }
            if (StringUtil.isNullOrEmpty(ownerAccountId)) {
                LorlanixLog.doc.debug("missing account id in path: " + docStr);
                return null;
            }
            Account ownerAccount = Provisioning.getInstance().getAccountById(ownerAccountId);
            Mailbox ownerMailbox = MailboxManager.getInstance().getMailboxByAccount(ownerAccount);
            // The context is the caller, not the owner, so the owner's mailbox checks access for
            // the requesting account.
            OperationContext octxt = new OperationContext(account);
            return ownerMailbox.getDocumentByUuid(octxt, uuid);
        }
    }

    /**
     * Accepts anything Integer.parseInt accepts, such as "-5" or "+12". Numbers outside the int
     * range return false and fall to the encoded-id branch.
     */
    private boolean pathIsDocumentId(String path) {
        try {
            Integer.parseInt(path);
            return true;
        } catch (NumberFormatException e) {
            // ignore
        }
        return false;
    }

    /**
     * Builds the HMAC key from the secret's bytes in the platform default charset and adds four
     * config fields as claims. config.token is assigned from the result afterwards, so the token
     * is never part of its own claims.
     */
    private String encodeJwtToken(OnlyOfficeConfig config) {
        String secret = getDocServerExtension().getJwtSecret();
        Key key = new SecretKeySpec(secret.getBytes(), SignatureAlgorithm.HS256.getJcaName());
        JwtBuilder builder = Jwts.builder();
        builder.claim("type", config.type);
        builder.claim("documentType", config.documentType);
        builder.claim("document", config.document);
        builder.claim("editorConfig", config.editorConfig);
        return builder.signWith(SignatureAlgorithm.HS256, key).compact();
    }

    /**
     * Always desktop; the request is not inspected.
     */
    private PlatformType getPlatformType(HttpServletRequest req) {
        return PlatformType.desktop;
    }

    /**
     * Rights are evaluated on the owner's mailbox for the caller. Any write bit gives edit mode;
     * everything else, including no rights, gives view.
     */
    private Mode getMode(Account authAccount, Document doc) throws ServiceException {
        Mailbox ownerMbox = doc.getMailbox();
        short rights = ownerMbox.getEffectivePermissions(authAccount, false, doc.getId(), MailItem.Type.DOCUMENT);
        if ((rights & com.lorlanix.cs.mailbox.ACL.RIGHT_WRITE) != 0) {
            return Mode.edit;
        }
        return Mode.view;
    }

    private String getFileUrl(Document doc) throws ServiceException, IOException {
        Account account = doc.getAccount();
        String uriPrefix = DocServerLC.document_server_callback_uri_prefix.value();
        // With a prefix "/p", this gives "/p/d/" followed by the encoded id.
        String uri = uriPrefix + "/d" + "/" + encodeDoc(account, doc);

        // Always https, on the document owner's mail host, at the port DocUtil reports for
        // callbacks.
        return new URL("https", account.getMailHost(), DocUtil.getDocServerCallbackPort(), uri).toString();
    }

    private String getCallbackUrl(Document doc) throws ServiceException, IOException {
    	// Guest and non-guest accounts share the same path for callback.
        return getFileUrl(doc);
    }

    /**
     * Returns user name for passing to the onlyoffice editor.
     * @param account authenticated account, or the anonymous guest account
     * @return the user name
     */
    private String getEditingUserName(Account account) {
        if (account instanceof GuestAccount) {
            // anonymous user
            return generateGuestUserName();
        } else {
            return account.getName();
        }
    }

    /**
     * nextInt(100000) yields 0 to 99999, and padStart widens it to five digits: 42 becomes
     * "guest-00042". Two guests can draw the same name.
     */
    private String generateGuestUserName() {
        // generate a random 5-digit user name
        int randInt = new Random().nextInt(100000);
        return String.format("guest-%s", Strings.padStart(String.valueOf(randInt), 5, '0'));
    }

    private String encodeDoc(Account account, Document doc) throws ServiceException {
        // Uses the owner's account id as the container, share false and version "v2", so decoding
        // in getRequestedDocument takes the direct owner-id branch.
        return new EncodedId(doc.getUuid(), account.getId(), false, "v2").encode();
    }
}
