/*
 * Serves stored documents and message attachments to an external document-editing server, and
 * applies the status callbacks that server posts back. A GET must carry a JWT whose signed payload
 * URL equals the request URL; it then streams either a mailbox Document found by encoded uuids or
 * a MIME part of a message or calendar item found by an encoded binary record. A POST resolves the
 * Document, reads callback data from a signed token or a JSON body, and dispatches on its status
 * through a handler map that init fills. The readyForSaving handler downloads the edited file and
 * adds it as a new revision. For both GET and POST on a Document, the request is first forwarded
 * to the account's mail host when the account is not local, and that server's response is relayed.
 */
package com.lorlanix.cs.office;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.lorlanix.client.GetMethodInputStream;
import com.lorlanix.common.httpclient.HttpClientUtil;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.ByteUtil;
import com.lorlanix.common.util.HttpUtil;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.Log;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixHttpConnectionManager;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.extension.ExtensionHttpHandler;
import com.lorlanix.cs.extension.LorlanixExtension;
import com.lorlanix.cs.httpclient.HttpProxyUtil;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Document;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.mime.ParsedDocument;
import com.lorlanix.cs.office.config.DocServerLC;
import com.lorlanix.cs.office.util.DocUtil;
import com.lorlanix.cs.service.SharedFileServletContext;
import com.lorlanix.cs.store.Blob;
import com.lorlanix.cs.store.StoreManager;
import com.lorlanix.cs.zimlet.ProxyServlet;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered under PATH by the extension framework; init must run before any POST, because the
 * callback map it fills is the only route from a callback status to its handler.
 */
public class DocumentCallbackServlet extends ExtensionHttpHandler {

    /**
     * getRequestedDocument removes PATH plus one slash from the path info, so a path info of
     * "/d/ABC" gives the identifier "ABC".
     */
    public static final String PATH = "/d";
    public static final String MIME = "mime";
    /**
     * Resolves to "/d/mime"; getRequestedMessageDocument removes its length plus one (8
     * characters), so "/d/mime/XYZ" gives "XYZ".
     */
    public static final String MIME_PATH = PATH + "/" + MIME;

    private static final Log log = LorlanixLog.doc;

    /**
     * One proxy instance is shared by every request and used by proxyRequestIfRequired for both
     * GET and POST.
     */
    private final DocProxyServlet docProxyServlet = new DocProxyServlet();
    
    /**
     * @return {@link #PATH}
     *
     * @see com.lorlanix.cs.extension.ExtensionHttpHandler#getPath()
     */
    @Override
    public String getPath() {
        return PATH;
    }

    public DocumentCallbackServlet() {
        super();
    }

    @Override
    public void init(LorlanixExtension ext) throws ServiceException {
        super.init(ext);
        // Sets the inherited allowedPort field from DocUtil's callback port before the handlers
        // are registered.
        allowedPort = DocUtil.getDocServerCallbackPort();
        
        // Fills the map that CallbackContext.execute reads; without this step every callback would
        // only be logged at debug.
        initCallbacks();
    }

    /**
     * One handler per status. A status with no entry, including a null status from an unknown
     * code, finds nothing in execute and is logged and ignored.
     */
    private Map<CallbackStatus, CallbackHandler> callbacks = new HashMap<CallbackStatus, CallbackHandler>();

    private void initCallbacks() {

        // Only this handler changes the mailbox; every other registered status just writes a log
        // line.
        addCallback(CallbackStatus.readyForSaving, new SaveDocumentCallback());

        addCallback(CallbackStatus.beingEdited, cb -> {
            log.info("document %s (%s) is opened for editing", cb.getDocId(), cb.getDocName());
        });

        addCallback(CallbackStatus.noChanges, cb -> {
            log.info("document %s (%s) is closed with no changes", cb.getDocId(), cb.getDocName());
        });

        addCallback(CallbackStatus.saveError, cb -> {
            log.warn("save error encountered for document %s (%s), see onlyoffice logs for details", cb.getDocId(),
                    cb.getDocName());
        });

        // A force save request only logs a warning, so no revision is created for it.
        addCallback(CallbackStatus.forceSave, cb -> {
            log.warn("received force save request, but force saving is not supported");
        });

        addCallback(CallbackStatus.forceSaveError, cb -> {
            log.warn("force save error encountered for document %s (%s), see onlyoffice logs for details", cb.getDocId(),
                    cb.getDocName());
        });

    }

    private void addCallback(CallbackStatus status, CallbackHandler callback) {
        LorlanixLog.doc.debug("adding callback %s for status %s", callback.getClass().getSimpleName(), status);
        // HashMap.put replaces any handler already registered for the same status, so the last
        // call for a status wins.
        callbacks.put(status, callback);
    }

    /*
     * This method will determine affinity and proxy GET and POST document
     * request to user's affinity server based on request URL.
     */
    private boolean proxyRequestIfRequired(HttpServletRequest req, HttpServletResponse resp, Document doc) {
        // True means the proxy has already written the response. False tells the caller to serve
        // the request from the local mailbox.
        boolean proxied = false;

        if (req == null || resp == null || doc == null) {
            return proxied;
        }

        String reqMethod = req.getMethod();

        // Proxying is only considered when the request URL contains this literal context text; any
        // other URL is served locally even for a remote account.
        String requestUrl = req.getRequestURL().toString();
        final String MAILBOX_CONTEXT = "zmc-mailbox";
        if (requestUrl.contains(MAILBOX_CONTEXT)) {
            try {
                Account account = doc.getAccount();
                // If the user is not on a local server, figure out their
                // affinity and proxy
                if (account != null && !Provisioning.onLocalServer(account)) {
                    String affinityHost = account.getMailHost();

                    requestUrl = requestUrl.replaceAll(MAILBOX_CONTEXT, affinityHost);
                    LorlanixLog.doc.debug("Doc proxying %s request to users affinity server host '%s'", reqMethod,
                            affinityHost);

                    // doDocProxy writes status, headers and body to resp itself, so the caller
                    // must not write anything further.
                    docProxyServlet.doDocProxy(req, resp, requestUrl);
                    proxied = true;
                }
            } catch (ServiceException | IOException e) {
                LorlanixLog.doc.error(String.format("Doc affinity check failed to identify, %s request will not get proxied", reqMethod), e);
                proxied = false;
            }

        }
        return proxied;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // The token may come with or without the "Bearer " prefix; both forms are accepted.
        String jwtHeader = req.getHeader("Authorization");

        String jwtToken = null;

        // A missing or empty header gets a 400 with the localized not-found message and no body.
        if (Strings.isNullOrEmpty(jwtHeader)) {
            LorlanixLog.extensions.info("missing JWT token");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    L10nUtil.getMessage(L10nUtil.MsgKey.errMessageNotFound, req));
            return;
        } else {
            LorlanixLog.extensions.debug("jwt header: %s", jwtHeader);

            if (jwtHeader.startsWith("Bearer ")) {
                // For example, "Bearer abc.def.ghi" yields "abc.def.ghi".
                jwtToken = jwtHeader.substring("Bearer ".length());
            } else {
                jwtToken = jwtHeader;
            }

            LorlanixLog.extensions.debug("jwt token: %s", jwtToken);
        }

        String jwtUrl = null;

        try {
            // validateJwt checks the HS256 signature with the extension's secret. The verified
            // claims must hold a "payload" map whose "url" entry names the one URL this token may
            // fetch.
            Claims claims = validateJwt(jwtToken);
            Map<String, Object> payload = claims.get("payload", Map.class);

            jwtUrl = (String) payload.get("url");

        } catch (SignatureException e) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    L10nUtil.getMessage(L10nUtil.MsgKey.errMessageNotFound, req));
            return;
        }


        // only serve the URL that was signed in the token
        if (!StringUtil.isNullOrEmpty(jwtUrl) && req.getRequestURL().toString().equals(jwtUrl)) {
            // The branch is chosen from the signed URL text: any URL that contains "mime" in any
            // letter case is read as a message part identifier.
            if (jwtUrl.toLowerCase().contains("mime")) {
                try {
                    MimePart mp = getRequestedMessageDocument(req);

                    if (mp != null) {
                        LorlanixLog.doc.debug("document server requesting document %s (%s)", mp.getContentID(),
                                mp.getFileName());

                        // The header value is the bare file name of the part.
                        resp.addHeader("Content-Disposition", mp.getFileName());
                        ByteUtil.copy(mp.getInputStream(), true, resp.getOutputStream(), false);
                        return;
                    } else {
                        resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                                L10nUtil.getMessage(L10nUtil.MsgKey.errMessageNotFound, req));
                        return;
                    }

                } catch (ServiceException | MessagingException e) {
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    e.printStackTrace();
                    return;
                }
            } else {

                try {
                    // The Document is loaded from the local mailbox first; only then does the
                    // account's location decide whether to proxy.
                    Document doc = getRequestedDocument(req);
                    if (doc != null) {
                        // if doc is on another server, simply proxy to that
                        // server and return proxied response
                        boolean proxyDone = proxyRequestIfRequired(req, resp, doc);
                        if (proxyDone) {
                            return;
                        }

                        LorlanixLog.doc.debug("document server requesting document %s (%s)", doc.getId(), doc.getName());

                        // The header value is the bare document name.
                        resp.addHeader("Content-Disposition", doc.getName());
                        ByteUtil.copy(doc.getContentStream(), true, resp.getOutputStream(), false);
                        return;
                    } else {
                        resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                                L10nUtil.getMessage(L10nUtil.MsgKey.errMessageNotFound, req));
                        return;
                    }

                } catch (ServiceException e) {
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
            }
        } else {
            // A token signed for a different URL gets the same 400 as a missing one.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    L10nUtil.getMessage(L10nUtil.MsgKey.errMessageNotFound, req));
            return;
        }

    }

    private Document getRequestedDocument(HttpServletRequest req) throws ServiceException {
        // The log context is cleared before this request's mailbox id is added, so log lines do
        // not carry context left over from earlier work on the thread.
        LorlanixLog.clearContext();
        String path = req.getPathInfo();
        // Precondition: the path info starts with PATH and a slash. With "/d/ABC" this takes
        // substring(3), giving "ABC".
        String identifier = path.substring(PATH.length() + 1);
        LorlanixLog.extensions.debug("Doc: document identifier: %s", identifier);

        // The decoded id holds a container uuid, used here as the account id, and the item's uuid.
        SharedFileServletContext.EncodedId encoded = SharedFileServletContext.EncodedId.decode(identifier);

        String accountId = encoded.getContainerUuid();
        String itemUuid = encoded.getItemUuid();

        // The operation runs in the context of the owning account itself.
        OperationContext octxt = new OperationContext(accountId);
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccountId(accountId);

        LorlanixLog.addMboxToContext(mbox.getId());

        // The lookup is limited to the DOCUMENT type, so the cast below holds for whatever this
        // call returns.
        MailItem item = mbox.getItemByUuid(octxt, itemUuid, MailItem.Type.DOCUMENT);

        return (Document) item;
    }

    private MimePart getRequestedMessageDocument(HttpServletRequest req) throws ServiceException {
        LorlanixLog.clearContext();
        String path = req.getPathInfo();
        // With "/d/mime/XYZ" this takes substring(8), giving the base64 text "XYZ".
        String identifier = path.substring(MIME_PATH.length() + 1);
        LorlanixLog.extensions.debug("Doc: message document identifier: %s", identifier);

        // The identifier is file-system-safe base64 of a packed binary record.
        byte[] buffer = ByteUtil.decodeFSSafeBase64(identifier);

        DataInputStream dis = null;
        long itemId;
        long subItemId;
        String part, accountId;
        
        try {

            // Record layout, read in this order: long item id, long sub-item id, modified-UTF part
            // name with a two-byte length, then two longs forming the account UUID (most
            // significant first). A one-character part therefore needs 8+8+3+8+8 = 35 bytes.
            dis = new DataInputStream(new ByteArrayInputStream(buffer));

            itemId = dis.readLong();
            subItemId = dis.readLong();
            part = dis.readUTF();
            long msb = dis.readLong();
            long lsb = dis.readLong();
            // UUID.toString gives the canonical 36-character form used as the account id.
            accountId = (new UUID(msb, lsb)).toString();
        } catch (IOException e) {
            // A truncated record ends in an EOFException, which is rethrown as a FAILURE naming
            // the identifier.
            LorlanixLog.extensions.error(e);
            throw ServiceException.FAILURE("can't decode " + identifier, e);
        } finally {
            ByteUtil.closeStream(dis);
        }
        LorlanixLog.extensions.debug("Doc: decoded identifier item id: %d, part: %s, account: %s", itemId, part,
                accountId);

        OperationContext octxt = new OperationContext(accountId);
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccountId(accountId);

        LorlanixLog.addMboxToContext(mbox.getId());

        MailItem item = null;
        try {
            // The item id is narrowed to int. UNKNOWN allows any item kind, since it may be a
            // message or a calendar item.
            item = mbox.getItemById(octxt, (int) itemId, MailItem.Type.UNKNOWN);
        } catch (ServiceException e) {
            LorlanixLog.extensions.info("Exception while gettign item by id - %s", itemId);
            LorlanixLog.extensions.error(e);
            throw e;
        }

        MimePart mp = null;
        if (item != null) {
            try {
                // A positive sub-item id selects the calendar path; the item must then be a
                // CalendarItem and the id names its embedded message.
                if (subItemId > 0L) {
                    // calendar item case
                    CalendarItem ci = (CalendarItem) item;
                    MimeMessage mbp = ci.getSubpartMessage((int) subItemId);
                    mp = Mime.getMimePart(mbp, String.valueOf(part));
                } else {
                    // Otherwise the item is read as a Message and DocUtil extracts the named part
                    // from it.
                    mp = DocUtil.getMimePart((Message) item, String.valueOf(part));
                }
            } catch (IOException | MessagingException e) {
                LorlanixLog.extensions.error(e);
                throw ServiceException.FAILURE("can't read part " + part, e);
            }
        }

        // Null only when no item came back; doGet answers that case with 400.
        return mp;
    }
    
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Document doc;
        try {
            // A document that cannot be resolved is only logged, and the callback gets an empty
            // response with no JSON body.
            doc = getRequestedDocument(req);
        } catch (ServiceException e) {
            LorlanixLog.doc.error("error getting document during callback", e);
            return;
        }

        // if doc is on another server, simply proxy to that server and return
        // proxied response
        boolean proxyDone = proxyRequestIfRequired(req, resp, doc);
        if (proxyDone) {
            return;
        }

        // The body is read in both modes, but only the JSON mode parses it.
        String body = CharStreams.toString(req.getReader());

        JSONObject response = new JSONObject();
        // The document server receives {"error":0} after a handled callback, or {"error":1} when
        // parsing or the handler failed with a ServiceException or JSONException.
        int respStatus = 0;
        try {
            CallbackData callbackData;
            // A configuration switch picks the source: a signed token in the Authorization header,
            // or the plain JSON request body.
            if (DocServerLC.document_server_use_jwt_in_callback.booleanValue()) {
                String jwtHeader = req.getHeader("Authorization");

                if (Strings.isNullOrEmpty(jwtHeader)) {
                    // In token mode a missing header is a FAILURE and is reported as error 1.
                    throw ServiceException.FAILURE("missing JWT token", null);
                }

                String jwtToken;
                if (jwtHeader.startsWith("Bearer ")) {
                    jwtToken = jwtHeader.substring("Bearer ".length());
                } else {
                    jwtToken = jwtHeader;
                }

                callbackData = getCallbackDataFromJWT(jwtToken);
            } else {
                JSONObject bodyPayload = new JSONObject(body);
                callbackData = getCallbackDataFromJSON(bodyPayload);
            }
            // The document and parsed data are paired so that handlers can read both through one
            // object.
            CallbackContext callback = new CallbackContext(doc, callbackData);
            callback.execute();

        } catch (ServiceException | JSONException e) {
            LorlanixLog.doc.error(e);
            respStatus = 1;
        }

        try {
            response.put("error", respStatus);
        } catch (JSONException e) {
        }

        // The JSON object is written as the whole response body.
        resp.getWriter().write(response.toString());
    }

    private CallbackData getCallbackDataFromJSON(JSONObject json) throws JSONException {
        CallbackData data = new CallbackData();

        // key and status are required; getString and getInt throw JSONException when either is
        // missing, which doPost reports as error 1.
        data.key = json.getString("key");
        // An unknown code, for example 5, gives a null status, which execute then logs and
        // ignores.
        data.status = CallbackStatus.fromCode(json.getInt("status"));
        // url is null when absent, while changesurl and userdata become empty strings when absent.
        data.url = json.optString("url", null);
        data.changesUrl = json.optString("changesurl");
        data.userData = json.optString("userdata");

        // forceSaveType stays null unless the field is present.
        if (json.has("forceSaveType")) {
            data.forceSaveType = json.getInt("forceSaveType");
        }

        // Each action object must have both type and userid, otherwise the whole callback fails.
        JSONArray actionsArr = json.optJSONArray("actions");
        if (actionsArr != null) {
            data.actions = new ArrayList<Action>(actionsArr.length());
            for (int i = 0; i < actionsArr.length(); i++) {
                JSONObject actionObj = actionsArr.getJSONObject(i);
                int actionType = actionObj.getInt("type");
                String userId = actionObj.getString("userid");
                data.actions.add(new Action(actionType, userId));
            }
        }

        JSONArray userArr = json.optJSONArray("users");
        if (userArr != null) {
            data.users = new ArrayList<String>(userArr.length());
            for (int i = 0; i < userArr.length(); i++) {
                data.users.add(userArr.getString(i));
            }
        }

        // When history is present, serverVersion and changes are required, and each change needs
        // created plus a user object with name and id.
        JSONObject historyObj = json.optJSONObject("history");
        if (historyObj != null) {
            String serverVersion = historyObj.getString("serverVersion");
            JSONArray changesArr = historyObj.getJSONArray("changes");

            List<History.HistoryEntry> historyEntries = new ArrayList<>();

            for (int i = 0; i < changesArr.length(); i++) {
                JSONObject changeObj = changesArr.getJSONObject(i);
                String created = changeObj.getString("created");
                JSONObject userObj = changeObj.getJSONObject("user");
                String userName = userObj.getString("name");
                String userId = userObj.getString("id");

                historyEntries.add(new History.HistoryEntry(created, userId, userName));
            }

            data.history = new History(serverVersion, historyEntries);
        }

        return data;
    }

    private DocServerExtension getDocServerExtension() {
        return (DocServerExtension)this.mExtension;
    }

    private CallbackData getCallbackDataFromJWT(String jwtToken) {
        String secret = getDocServerExtension().getJwtSecret();
        // The key is built from the extension secret's bytes in the platform default charset and
        // used as an HS256 HMAC key, exactly as in validateJwt.
        Key key = new SecretKeySpec(secret.getBytes(), SignatureAlgorithm.HS256.getJcaName());
        // parseClaimsJws verifies the signature before any claim is read; a failed check surfaces
        // as an exception from the JWT library.
        Claims claims = Jwts.parser().setSigningKey(key).parseClaimsJws(jwtToken).getBody();

        CallbackData data = new CallbackData();

        // The payload claim uses the same field names as the JSON body, but arrives as Java maps,
        // lists and boxed numbers.
        Map<String, Object> payload = claims.get("payload", Map.class);

        data.key = (String) payload.get("key");
        // The status claim must be an Integer; it is unboxed for fromCode.
        data.status = CallbackStatus.fromCode((Integer) payload.get("status"));
        data.url = (String) payload.get("url");
        data.changesUrl = (String) payload.get("changesurl");
        // Stays null when the claim is absent.
        data.forceSaveType = (Integer) payload.get("forceSaveType");

        List<Map<String, Object>> actionsClaim = (List<Map<String, Object>>) payload.get("actions");
        if (actionsClaim != null) {
            data.actions = new ArrayList<>();
            for (Map<String, Object> action : actionsClaim) {
                int type = (Integer) action.get("type");
                String userId = (String) action.get("userid");
                data.actions.add(new Action(type, userId));
            }
        }

        List<String> usersClaim = (List<String>) payload.get("users");
        if (usersClaim != null) {
            // The claim's list is used as is, without a copy.
            data.users = usersClaim;
        }

        // userdata is not read in this mode, so userData stays null and toString omits it.
        Map<String, Object> historyClaim = (Map<String, Object>) payload.get("history");
        if (historyClaim != null) {
            String serverVersion = (String) historyClaim.get("serverVersion");

            List<Map<String, Object>> changesList = (List<Map<String, Object>>) historyClaim.get("changes");

            List<History.HistoryEntry> historyEntries = new ArrayList<History.HistoryEntry>();

            // A history claim must contain a changes list; each change must carry a user map.
            for (Map<String, Object> change : changesList) {
                String created = (String) change.get("created");
                Map<String, Object> user = (Map<String, Object>) change.get("user");

                String userId = (String) user.get("id");
                String userName = (String) user.get("name");
                historyEntries.add(new History.HistoryEntry(created, userId, userName));
            }

            data.history = new History(serverVersion, historyEntries);
        }

        return data;
    }

    private Claims validateJwt(String jwtToken) throws SignatureException {
        String secret = getDocServerExtension().getJwtSecret();

        Key key = new SecretKeySpec(secret.getBytes(), SignatureAlgorithm.HS256.getJcaName());
        // Returns the claims only after the signature check has passed.
        Claims claims = Jwts.parser().setSigningKey(key).parseClaimsJws(jwtToken).getBody();

        return claims;
    }

    /**
     * Filled by one of the two parsers. Null fields mean the value was absent, except changesUrl
     * and userData, which the JSON parser sets to empty strings.
     */
    private static class CallbackData {
        private String key;
        private CallbackStatus status;
        private Integer forceSaveType;
        private String url;
        private String changesUrl;
        private List<Action> actions;
        private List<String> users;
        private History history;
        private String userData;
    }

    /**
     * Non-static so that execute can reach the servlet's callback map.
     */
    private class CallbackContext {
        private Document doc;
        private CallbackData data;

        public CallbackContext(Document doc, CallbackData data) throws ServiceException {
            this.doc = doc;
            this.data = data;
        }

        public Document getDocument() {
            return doc;
        }

        public String getKey() {
            return data.key;
        }

        public String getDocName() {
            return doc.getName();
        }

        public int getDocId() {
            return doc.getId();
        }

        public CallbackStatus getStatus() {
            return data.status;
        }

        public String getUrl() {
            return data.url;
        }

        public void execute() throws ServiceException, IOException {

            // The guard avoids building the toString text when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug(this);
            }

            // HashMap.get with a null status returns null, because no null key is ever registered.
            CallbackHandler handler = callbacks.get(data.status);
            if (handler != null) {
                handler.handle(this);
            } else {
                LorlanixLog.doc.debug("no callback registered for status %s", data.status);
            }
        }

        @Override
        public String toString() {
            // key and status always appear; each optional field is added only when non-null.
            MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this).add("key", data.key).add("status", data.status);

            if (data.url != null) {
                helper.add("url", data.url);
            }
            if (data.changesUrl != null) {
                helper.add("changesUrl", data.changesUrl);
            }
            if (data.forceSaveType != null) {
                helper.add("forceSaveType", data.forceSaveType);
            }
            if (data.actions != null) {
                helper.add("actions", data.actions);
            }
            if (data.users != null) {
                helper.add("users", data.users);
            }
            if (data.history != null) {
                helper.add("history", data.history);
            }
            if (data.userData != null) {
                helper.add("userData", data.userData);
            }

            return helper.toString();
        }

    }

    private static enum CallbackStatus {
        /**
         * Code 5 has no constant, so fromCode maps it to null like any other unknown code.
         */
        beingEdited(1), readyForSaving(2), saveError(3), noChanges(4), forceSave(6), forceSaveError(7);

        private int code;

        private CallbackStatus(int code) {
            this.code = code;
        }

        /**
         * A linear scan over the six constants; for example, 2 gives readyForSaving and 9 gives
         * null.
         */
        public static CallbackStatus fromCode(int code) {
            for (CallbackStatus status : CallbackStatus.values()) {
                if (code == status.code) {
                    return status;
                }
            }

            return null;
        }
    }

    /**
     * One entry from the callback's actions array: an action type and the user it belongs to.
     */
    private static class Action {
        private int type;
        private String userId;

        public Action(int type, String userId) {
            this.type = type;
            this.userId = userId;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("type", type).add("userId", userId).toString();
        }
    }

    /**
     * toString calls changes.toString(), so changes must be non-null; both parsers always pass a
     * list, which may be empty.
     */
    private static class History {
        private String serverVersion;
        private List<HistoryEntry> changes;

        public History(String serverVersion, List<HistoryEntry> changes) {
            this.serverVersion = serverVersion;
            this.changes = changes;

        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("serverVersion", serverVersion)
                    .add("changes", changes.toString()).toString();
        }

        private static class HistoryEntry {
            private String created;
            private String userId;
            private String userName;

            public HistoryEntry(String created, String userId, String userName) {
                this.created = created;
                this.userId = userId;
                this.userName = userName;
            }

            @Override
            public String toString() {
                // userId is kept in the entry but left out of its text form.
                return MoreObjects.toStringHelper(this).add("created", created).add("user", userName).toString();
            }

        }
    }

    /**
     * A single abstract method, so initCallbacks can register lambdas alongside
     * SaveDocumentCallback.
     */
    @FunctionalInterface
    private interface CallbackHandler {
        public void handle(CallbackContext callback) throws ServiceException, IOException;
    }


    /**
     * Extends ProxyServlet to reuse copyPostedData for the request body and canProxyHeader for
     * filtering response headers.
     */
    public class DocProxyServlet extends ProxyServlet {

        /**
         * This will proxy GET and POST request to target server
         */

        protected void doDocProxy(HttpServletRequest req, HttpServletResponse resp, String requestUrl)
                throws IOException {

            // The posted body is copied before the method is inspected, and is used only when
            // building a POST.
            byte[] body = copyPostedData(req);

            if (requestUrl == null || requestUrl.isEmpty()) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            }

            LorlanixLog.extensions.debug("Doc Proxy: affinity URL: %s", requestUrl);

            LorlanixLog.extensions.debug("Doc Proxy: Request Method: %s", req.getMethod());
            LorlanixLog.extensions.debug("Doc Proxy: Request Content Type: %s", req.getContentType());

            HttpRequestBase method = null;
            String reqMethod = req.getMethod();
            // Only GET and POST are forwarded; any other method gets a 405.
            if (reqMethod.equalsIgnoreCase("GET")) {
                method = new HttpGet(requestUrl);
            } else if (reqMethod.equalsIgnoreCase("POST")) {
                HttpPost post = new HttpPost(requestUrl);
                if (body != null) {
                    // The forwarded body keeps the incoming request's content type.
                    post.setEntity(new ByteArrayEntity(body, ContentType.parse(req.getContentType())));
                }
                method = post;
            } else {
                // For now only GET and POST will be supported in this doc proxy
                LorlanixLog.extensions.info("Doc Proxy: unsupported request method: %s", reqMethod);
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }

            try {

                // pass the auth token received in header
                method.addHeader("Authorization", req.getHeader("Authorization"));

                // execute method
                HttpClientBuilder clientBuilder = LorlanixHttpConnectionManager.getExternalHttpConnMgr()
                        .newHttpClient();
                HttpProxyUtil.configureProxy(clientBuilder);
                HttpResponse response = HttpClientUtil.executeMethod(clientBuilder.build(), method);

                // A null response is answered with 500 and a fixed message.
                if (response == null) {
                    LorlanixLog.extensions.error("Doc Proxy: Empty response from doc proxy call");
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            "Doc Proxy: Empty response from doc proxy call");
                    return;
                }

                // Proxy the response
                int status = response.getStatusLine().getStatusCode();
                LorlanixLog.extensions.debug("Doc Proxy: response status: %d", status);
                // A 401 from the target is reported to the caller as a 404.
                if (status == HttpServletResponse.SC_UNAUTHORIZED) {
                    LorlanixLog.extensions.error("Doc Proxy: request identifiction failed");
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }

                // Used only when the target sends no Content-Type header.
                String contentType = "text/xml"; // default
                InputStream targetResponseBody = null;

                Header ctHeader = response.getFirstHeader("Content-Type");

                if (ctHeader != null && ctHeader.getValue() != null) {
                    contentType = ctHeader.getValue();
                }

                HttpEntity targetResponseEntity = response.getEntity();
                if (targetResponseEntity != null) {
                    targetResponseBody = targetResponseEntity.getContent();
                }

                // Status and content type are set before headers and body are written.
                resp.setStatus(status);
                resp.setContentType(contentType);

                // Copy the target response headers to the servlet response.
                for (Header h : response.getAllHeaders()) {
                    // canProxyHeader decides which target headers are copied.
                    if (canProxyHeader(h.getName())) {
                        resp.addHeader(h.getName(), h.getValue());
                    }
                }

                if (targetResponseBody != null) {
                    // The target body is streamed straight into the servlet response.
                    ByteUtil.copy(targetResponseBody, true, resp.getOutputStream(), true);
                }
            } catch (HttpException ex) {
                LorlanixLog.extensions.info("Doc Proxy: HttpException while proxying " + requestUrl, ex);
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            } catch (Exception ex) {
                LorlanixLog.extensions.info("Doc Proxy: Exception while proxying " + requestUrl, ex);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            } finally {
                // The connection is released on every path once a method object exists.
                if (method != null) {
                    method.releaseConnection();                    
                }
            }
        }
    }

    /**
     * Handles readyForSaving: it builds the download URL from the callback, fetches the edited
     * file, and stores it as a new revision of the same document.
     */
    private static class SaveDocumentCallback implements CallbackHandler {

        /**
         * Documents with this extension are renamed to .docx when saved.
         */
        private static final String TXT_EXTENSION = "txt";
        private static final String DOCX_EXTENSION = "docx";
        private static final String FILENAME_SEPERATOR = ".";
        private static final String FILENAME_COUNTER_SEPERATOR_START = "(";
        private static final String FILENAME_COUNTER_SEPERATOR_END = ")";
        private static final String DOCX_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        /**
         * The counter runs from 0 to 20, so at most 21 names are tried before giving up.
         */
        private static final int LOOP_LIMIT = 20;
        /**
         * Path segments from this index onward form the download path; index 0 is empty and index
         * 1 holds the host id.
         */
        private static final int LOOP_START = 2;
        /**
         * Index of the encoded host server id in the split path.
         */
        private static final int ZIMBRAID_POS = 1;

        @Override
        public void handle(CallbackContext callback) throws ServiceException, IOException {
            log.info("document %s (%s) is ready for saving", callback.getDocId(), callback.getDocName());

            Document doc = callback.getDocument();
            Mailbox mbox = doc.getMailbox();

            ParsedDocument pd = null;

            // The callback url has the form /zdocument/<encoded lorlanix id>/<path>,
            // where the lorlanix id names the server hosting the document; the
            // download url is rebuilt against that server.
            
            URL url = new URL(callback.getUrl());

            // For example, "/zdocument/ENC/a/b.docx" becomes "/ENC/a/b.docx" and splits into ["",
            // "ENC", "a", "b.docx"]. URL.getFile keeps any query string, so a query stays on the
            // last segment.
            String[] parts = url.getFile().replaceFirst("^/zdocument", "").split("/");

            // HttpUtil.fetchDecoded turns the encoded segment into the id used for the server
            // lookup.
            String hostServerLorlanixId = HttpUtil.fetchDecoded(parts[ZIMBRAID_POS]);

            StringBuffer sb = new StringBuffer();
            sb.append("/");
            // Rejoins the segments from index 2 with slashes, so the example above yields
            // "/a/b.docx".
            for (int i = LOOP_START; i < parts.length; i++) {
                sb.append(parts[i]);
                if (i < parts.length - 1) {
                    sb.append("/");
                }
            }
            // The server found by that id provides the host name for the rebuilt URL.
            Server hostServer = Provisioning.getInstance().getServerById(hostServerLorlanixId);

            LorlanixLog.doc.debug("The Onlyoffice Host Server is : %s , and the file URL from CallBack is : %s", hostServer.getName(), sb.toString());

            // The download URL keeps the callback's protocol, but uses the host server's name, the
            // fixed port 7084 and the rebuilt path.
            URL realUrl = new URL(url.getProtocol(), hostServer.getName(), 7084, sb.toString());
            OperationContext octxt = new OperationContext(mbox);
            // getParsedDocumentFromURL returns a document or throws; a failure propagates to
            // doPost.
            pd = getParsedDocumentFromURL(doc, realUrl, mbox, octxt);

            if (pd != null) {
                // The revision is added to the existing item id, so the document keeps its
                // identity and its version number increases.
                Document newDoc = mbox.addDocumentRevision(octxt, doc.getId(), pd);
                LorlanixLog.doc.info("%s (id=%s) is now at version %s", newDoc.getName(), newDoc.getId(),
                        newDoc.getVersion());

            } else {
                return;
            }
        }

        private ParsedDocument getParsedDocumentFromURL(Document origDoc, URL url, Mailbox mbox, OperationContext octxt)
                throws ServiceException, IOException {
            log.debug("get parsed document from url '%s'", url.toString());

            // Uses the internal connection manager with no outbound proxy configuration, unlike
            // doDocProxy.
            HttpClientBuilder clientBuilder = LorlanixHttpConnectionManager.getInternalHttpConnMgr().newHttpClient();

            HttpGet method = new HttpGet(url.toString());

            try {
                HttpResponse response = HttpClientUtil.executeMethod(clientBuilder.build(), method);

                int statusCode = response.getStatusLine().getStatusCode();

                // Only 200 is accepted; any other status throws a FAILURE that includes the status
                // code.
                if (statusCode == HttpServletResponse.SC_OK) {

                    InputStream in = new GetMethodInputStream(response.getEntity().getContent());

                    // Name, content type, description and its flag are taken from the original
                    // document. The author is the owning account's name.
                    String name = origDoc.getName();
                    String ct = origDoc.getContentType();
                    String author = origDoc.getAccount().getName();
                    String desc = origDoc.getDescription();
                    boolean descEnabled = origDoc.isDescriptionEnabled();

                    // The downloaded content is stored as an incoming blob before any renaming
                    // takes place.
                    Blob blob = StoreManager.getInstance().storeIncoming(in);

                    // A .txt document is saved as a .docx revision: the item is renamed and the
                    // content type switched below.
                    if (isTextFile(name)) {
                        // Splits on literal dots. "notes.txt" gives ["notes","txt"], and its last
                        // element becomes "docx". Only the first element carries the counter, so
                        // "a.b.txt" is tried as "a.b.docx", then "a(1).b.docx".
                        String[] fileNameParts = name.split("\\" + FILENAME_SEPERATOR);
                        LorlanixLog.doc.info(" Original file name : %s ", name);
                        fileNameParts[fileNameParts.length - 1] = DOCX_EXTENSION;
                        StringBuffer sb = new StringBuffer();
                        String fName = fileNameParts[0];
                        LorlanixLog.doc.debug(" Original file name without extension : %s ", fName);
                        int num = 0;
                        // Attempt 0 tries "notes.docx", attempt 1 "notes(1).docx", and so on up to
                        // "notes(20).docx".
                        while (num <= LOOP_LIMIT) {

                            sb.append(fName);
                            if (num > 0) {
                                sb.append(FILENAME_COUNTER_SEPERATOR_START);
                                sb.append(num);
                                sb.append(FILENAME_COUNTER_SEPERATOR_END);
                            }
                            fileNameParts[0] = sb.toString();
                            name = String.join(FILENAME_SEPERATOR, fileNameParts);

                            try {
                                // The rename is applied to the existing item in its own folder at
                                // once, before handle adds the revision.
                                mbox.rename(octxt, origDoc.getId(), MailItem.Type.DOCUMENT, name, origDoc.getFolderId());
                            } catch (MailServiceException e) {
                                // Only a name clash moves on to the next counter; any other rename
                                // error is rethrown.
                                if (e.getCode().equals(MailServiceException.ALREADY_EXISTS)) {
                                    LorlanixLog.doc.info("Rename failed. Document with same name exists. %s", name);
                                    // The buffer is cleared so that the next attempt starts again
                                    // from the base name.
                                    sb.setLength(0);
                                    num++;
                                    continue;
                                } else {
                                    LorlanixLog.doc.info("Rename failed while converting to docx format. %s", e);
                                    throw e;
                                }
                            }
                            // Leaves the loop after the first successful rename.
                            break;
                        }
                        // num goes past the limit only when all 21 names already existed.
                        if (num > LOOP_LIMIT) {
                            throw ServiceException.FAILURE("no free name to convert document " + origDoc.getId(), null);
                        }
                        LorlanixLog.doc.info(" Updated File name : %s", name);

                        ct = DOCX_CONTENT_TYPE;
                        LorlanixLog.doc.info(
                                " Converting Document to : name : %s , ContentType : %s , author ; %s , description : %s ",
                                name, ct, author, desc);
                    }

                    // The revision is stamped with the current time.
                    return new ParsedDocument(blob, name, ct, System.currentTimeMillis(), author, desc, descEnabled);

                } else {
                    LorlanixLog.doc.error("GET from doc server failed, status=%d: %s", statusCode,
                            response.getStatusLine().getReasonPhrase());
                    throw ServiceException.FAILURE("GET from doc server failed, status=" + statusCode, null);
                }

            } catch (HttpException e) {
                throw new IOException(e);
            } finally {
                // The connection is released whether the download succeeded or failed.
                method.releaseConnection();
            }
        }

        private boolean isTextFile(String fileName) {
            // Guava returns the text after the last dot, or an empty string when there is none.
            // The comparison is case-sensitive, so "NOTES.TXT" is not treated as text.
            String extension = Files.getFileExtension(fileName);

            LorlanixLog.doc.info(" Extension : %s , isTextFile() : %s", extension, TXT_EXTENSION.equals(extension));

            return TXT_EXTENSION.equals(extension);
        }
    }

}
