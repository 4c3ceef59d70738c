/*
 * Gathers static helpers for opening documents in, or converting them with, an external document
 * server. loadSupportedExtensions must fill the three extension sets before getDocumentType or
 * isOnlyOfficeSupportedDocument runs, because the sets start null. Server lookups go through
 * Provisioning: the account's home server is used unless a separate document server host is
 * configured, and a server without the document service ends in OPERATION_DENIED. The other
 * helpers build file URLs, editor keys, the conversion endpoint and language codes from the
 * document, the account and local config.
 */
package com.lorlanix.cs.office.util;

import com.google.common.base.Splitter;
import com.lorlanix.common.localconfig.KnownKey;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.HttpUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.license.Feature;
import com.lorlanix.cs.license.LicenseAdaptor;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Document;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.office.config.DocServerLC;
import com.lorlanix.cs.office.config.OnlyOfficeConfig;
import com.lorlanix.cs.service.SharedFileServletContext;
import com.lorlanix.cs.service.UserServletContext;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimePart;

public class DocUtil {
    
    public static final String MAILBOX_SVC_HOST = "zmc-mailbox";

    public static final HashMap<String, String> languageMap = new HashMap<String, String>() {{
        // HashMap of supported languages in Onlyoffice to handle cases where the lorlanix language code do not match.
        // This will map lorlanix language code with their respective Onlyoffice equivalent if it differs.
        put("no", "nb"); // Example norwegian uses No in lorlanix but Onlyoffice uses nb.
    }};

    /**
     * Default callback port, kept when reading the configured port in the static block throws
     * ServiceException; that failure is only logged, so class loading still succeeds.
     */
    public static int allowedPort = 7074;
    static {
        try {
            allowedPort = Provisioning.getInstance().getConfig().getDocumentEditingCallbackPort();
        } catch (ServiceException e) {
            LorlanixLog.extensions.error("Exception occured while getting doc server callback port, default port will be used.", e);
        }
    }

    public static int getDocServerCallbackPort() {
        return allowedPort;
    }

    public static final String JWT_HEADER_NAME = "Authorization";
    public static final String NGINX_PATH = "/zdocument";
    public static final int DOCSERVICE_PORT = 7084;
    public static final String DEFAULT_DOC_SERVER = "lorlanix.com";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TYPE_VALUE = "application/json";
    public static final String HEADER_ACCEPT = "Accept";
    public static final String HEADER_ACCEPT_VALUE = "application/json";
    public static final String URL_ENCODING_CHARSET = "UTF-8";
    public static final String AUTH_HEADER_NAME = "Authorization";
    public static final String AUTH_SCHEME = "Bearer";
    
    /**
     * getDocConversionUrl fills the %s placeholder with the document server host, and the port
     * comes from DOCSERVICE_PORT.
     */
    public static final String CONVERSION_ENDPOINT = "https://%s:" + DOCSERVICE_PORT + "/ConvertService.ashx";
    public static final String CONVERSION_OUTPUT_TYPE = "pdf";
    public static final String CONVERSION_TITLE_KEY = "title";
    public static final String CONVERSION_URL_KEY = "url";
    public static final String CONVERSION_FILETYPE_KEY = "fileType";
    public static final String CONVERSION_KEY_KEY = "key";
    public static final String CONVERSION_OUTPUTTYPE_KEY = "outputtype";
    public static final String VIEW_PARAM = "view";
    public static final String DISP_PARAM = "disp";
    public static final String HTML_VIEW = "html";
    public static final String QP_CALLBACK = "callback";

    /**
     * Keys are the error codes as strings, so lookups must use the string form, e.g. "-3" and not
     * the integer -3.
     */
    public static Map<String, String> conversionErrorCodes = new HashMap<String, String>() {{
        put("-1", "Unknown error.");
        put("-2", "Conversion timeout error.");
        put("-3", "Conversion error.");
        put("-4", "Error while downloading the document file to be converted.");
        put("-5", "Incorrect password.");
        put("-6", "Error while accessing the conversion result database.");
        put("-7", "Input error.");
        put("-8", "Invalid token.");
    }};
    public static final String ZIMBRAID_ENCODED_KEY = "encodedServerLorlanixId";
    public static final String SERVER_HOST_KEY = "docServerHost";

    /**
     * Filled by loadSupportedExtensions and null until then. Each set holds extensions exactly as
     * split from config, with no trimming or case folding.
     */
    public static Set<String> documentExts;
    public static Set<String> spreadsheetExts;
    public static Set<String> presentationExts;

    /**
     * gets file extension from document name
     */
    public static String getFileType(Document doc) {
        String docName = doc.getName();
        // lastIndexOf gives -1 when the name has no dot, so adding 1 yields 0 and the whole name
        // is returned. For "q3.report.xlsx" only "xlsx" comes back, with its case kept.
        String ext = docName.substring(docName.lastIndexOf(".") + 1);
        return ext;
    }

    /**
     * builds file url for given doc
     */
    public static String getFileUrl(Document doc) throws ServiceException, IOException {
        Account account = doc.getAccount();
        String uriPrefix = DocServerLC.document_server_callback_uri_prefix.value();
        // With the default prefix the path is /service/extension/d/ followed by the encoded id.
        // The host is the account's mail host and the port is the callback port.
        String uri = uriPrefix + "/d" + "/" + encodeDoc(account, doc);
        return new URL("https", account.getMailHost(), getDocServerCallbackPort(), uri).toString();
    }

    /**
     * generates key for a given document. 
     */
    public static String generateKey(Document doc) {
        // Uses the document's current version, so each version of the same document gets a
        // different key.
        return generateKey(doc, doc.getVersion());
    }

    /**
     * generates key for a given document for a given version. 
     */
    public static String generateKey(Document doc, int version) {
        String uuid = doc.getUuid();
        // Joins the first dash-separated segment of the uuid with the version: uuid "a1b2-c3" and
        // version 4 give "a1b24". A uuid without a dash is used whole.
        return uuid.split("-")[0] + Integer.toString(version);
    }

    public static String encodeDoc(Account account, Document doc) throws ServiceException {
        // Packs the document uuid and the owning account id into the single token that getFileUrl
        // places in the file path.
        return new SharedFileServletContext.EncodedId(doc.getUuid(), account.getId(), false, "v2").encode();
    }

    public static int getVersion(UserServletContext context) {
        String v = (String) context.params.get("ver");
        // A missing ver parameter yields -1, and a value that is not an integer makes
        // Integer.parseInt throw NumberFormatException.
        int version = v != null ? Integer.parseInt(v): -1;
        return version;
    }

    public static OnlyOfficeConfig.DocType getDocumentType(Document doc) throws ServiceException {
        String ext = getFileType(doc);
        // The sets are checked in this order, so an extension listed for more than one kind is
        // treated as the first matching kind.
        if (documentExts.contains(ext)) {
            return OnlyOfficeConfig.DocType.text;
        }

        if (spreadsheetExts.contains(ext)) {
            return OnlyOfficeConfig.DocType.spreadsheet;
        }

        if (presentationExts.contains(ext)) {
            return OnlyOfficeConfig.DocType.presentation;
        }

        throw ServiceException.INVALID_REQUEST("unsupported document type for " + doc.getName(), null);
    }

    public static String getDocConversionUrl(Account account) throws ServiceException {
        Map<String, String> serverDtls = getDocServerDtls(account);
        if (serverDtls == null) {
            throw ServiceException.OPERATION_DENIED("OnlyOffice server is missing or not configured.");
        }

        // Fills the endpoint's host placeholder with the host chosen by getDocServerDtls, which
        // may be a separate document server rather than the account's own.
        return String.format(CONVERSION_ENDPOINT, serverDtls.get(SERVER_HOST_KEY));
    }

    public static String getOfficeCommand() {
        return LC.oo_linux_install_path.value();
    }

    public static void loadSupportedExtensions() {
        documentExts = readExtensionsFromLC(LC.doc_editing_supported_document_formats);
        spreadsheetExts = readExtensionsFromLC(LC.doc_editing_supported_spreadsheet_formats);
        presentationExts = readExtensionsFromLC(LC.doc_editing_supported_presentation_formats);
    }

    public static Set<String> readExtensionsFromLC(KnownKey key) {
        // split & fetch formats by ","
        List<String> extensions = Splitter.on(",").omitEmptyStrings().splitToList(key.value());
        return new HashSet<String>(extensions);
    }

    public static Map<String, String> getDocServerDtls(Account account) throws ServiceException {
        // A null account is logged and ends in FAILURE before any provisioning call.
        if (account == null) {
            LorlanixLog.doc.info("Account missing, onlyoffice server cannot be determined.");
            throw ServiceException.FAILURE("Account missing, onlyoffice server cannot be determined.", null);
        }

        Server server = Provisioning.getInstance().getServer(account);
        String serverName = server.getAttr(Provisioning.A_lorlanixServiceHostname, "");
        String lorlanixId = server.getAttr(Provisioning.A_lorlanixId, "");
        boolean hasOnlyOfficeServer = server.hasOnlyOfficeService();
        // Attributes are read with an empty-string default, so an unset document server host
        // arrives as "" and fails the non-blank test below.
        String docServerHost = server.getAttr(Provisioning.A_lorlanixDocumentServerHost, "");

        LorlanixLog.doc.debug(String.format("Document server host received from config : %s", docServerHost));

        // Switches to another server only when the configured host is non-blank and differs from
        // both DEFAULT_DOC_SERVER and this server's own hostname. Otherwise the home server's
        // name, id and service flag stay in use.
        if (docServerHost != null && docServerHost.trim().length() > 0 && !docServerHost.trim().equals(DEFAULT_DOC_SERVER)
                && !serverName.trim().equals(docServerHost.trim())) {
            Server docServer = Provisioning.getInstance().getServerByName(docServerHost);
            lorlanixId = docServer.getId();
            serverName = docServerHost;
            hasOnlyOfficeServer = docServer.hasOnlyOfficeService();
        }

        // Checked after any switch, so the flag belongs to the server whose details are returned.
        if (!hasOnlyOfficeServer) {
            throw ServiceException.OPERATION_DENIED("OnlyOffice server is missing or not configured.");
        }

        LorlanixLog.doc.debug(String.format("Onlyoffice host server name is : %s and host server lorlanixId is : %s", serverName, lorlanixId));
        // The returned map holds two entries: the id as returned by HttpUtil.fetchEncoded under
        // ZIMBRAID_ENCODED_KEY, and the host name under SERVER_HOST_KEY.
        String encodedServerLorlanixId = HttpUtil.fetchEncoded(lorlanixId);
        Map<String, String> serverDtls = new HashMap<>();
        serverDtls.put(ZIMBRAID_ENCODED_KEY, encodedServerLorlanixId);
        serverDtls.put(SERVER_HOST_KEY, serverName);
        return serverDtls;
    }

    public static String getDocServerLorlanixIdForAccount(Account acc) throws ServiceException {
        // get document server detail 
        Server server = Provisioning.getInstance().getServer(acc);
        String serverName = server.getServiceHostname();
        String lorlanixId = server.getId();
        boolean hasOnlyOfficeServer = server.hasOnlyOfficeService();
        String docServerHost = server.getDocumentServerHost();

        LorlanixLog.doc.debug(String.format("Document server host received from config : %s", docServerHost));

        // Unlike getDocServerDtls, any non-blank configured host triggers the lookup, even the
        // default host name or this server's own name. The raw server id is returned, not an
        // encoded one.
        if (docServerHost != null && docServerHost.trim().length() > 0) {
            Server docServer = Provisioning.getInstance().getServerByName(docServerHost);
            lorlanixId = docServer.getId();
            serverName = docServerHost;
            hasOnlyOfficeServer = docServer.hasOnlyOfficeService();
        }

        if (!hasOnlyOfficeServer) {
            throw ServiceException.OPERATION_DENIED("OnlyOffice server is missing or not configured.");
        }

        LorlanixLog.doc.debug(String.format("Onlyoffice host server name is : %s and host server lorlanixId is : %s", serverName, lorlanixId));
        return lorlanixId;
    }

    public static boolean isOnlyOfficeSupportedDocument(Document doc) {
        boolean isSupported = true;
        try {
            // Only whether an exception is thrown matters; the returned type is discarded, so an
            // extension in none of the sets gives false.
            getDocumentType(doc);
        } catch (ServiceException e) {
            isSupported = false;
        }

        return isSupported;
    }

    public static MimePart getMimePart(Message msg, String part) throws IOException, MessagingException, ServiceException {
        return Mime.getMimePart(msg.getMimeMessage(), part);
    }

    public static String getLanguageCode(String lang) {
        // Exact, case-sensitive match: "no" becomes "nb", and any code without an entry is
        // returned unchanged.
        if(languageMap.containsKey(lang)) {
            return languageMap.get(lang);
        }
        return lang;
    }

    public static MimePart getMimePart(CalendarItem calItem, String part) throws IOException, MessagingException, ServiceException {
        return Mime.getMimePart(calItem.getMimeMessage(), part);
    }

    public static void featureCheckForDocumentEditing() throws ServiceException {
        // Returns normally only when the license enables the document editing feature; otherwise
        // it logs and throws FAILURE.
        boolean isDocumentEditEnabled = LicenseAdaptor.getInstance().getLicense().isFeatureEnabled(Feature.DOCUMENT_EDITING_ACCOUNTS_LIMIT);
        if (!isDocumentEditEnabled) {
            LorlanixLog.extensions.error("No rights for editing documents");
            throw ServiceException.FAILURE("Error: Document editing not supported.", null);
        }
    }
}
