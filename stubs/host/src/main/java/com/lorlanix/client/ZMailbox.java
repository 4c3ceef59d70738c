// Stand-in for the host server's mailbox client: mail SOAP requests (to the server's /service/soap)
// and uploads (to its /service/upload) with an auth token, for a target account.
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
}
