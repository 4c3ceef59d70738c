/*
 * Sends signed JSON requests to a license daemon over HTTP and turns its replies into typed
 * objects. Each of get, post, delete and put builds a URL from the mutable baseUrl, adds
 * signature, authKey and alias headers through signRequest and sends the request through
 * executeRequest. Any status other than 200 becomes a LicenseHttpException; otherwise
 * verifyResponse checks the reply's own signature headers before Jackson parses the body. After a
 * failed connect or a connect timeout, the request is resent once refreshBaseUrl has fetched the
 * current daemon host, and that host stays in baseUrl for later calls. Errors whose message
 * mentions "Connection refused" are rethrown as a 500 LicenseHttpException that names the
 * configured host.
 */
package com.lorlanix.cs.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Config;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.license.common.SingletonObjectMapper;
import com.lorlanix.cs.license.config.LicenseDaemonClientConfig;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

final class DaemonServiceRestClient {
    /**
     * Charset for the URL-encoded form body that post builds from query parameters.
     */
    private static final String CHARACTER_SET = "UTF-8";


    /**
     * Holds the scheme, host and port; buildURL replaces its path with each endpoint. Both
     * setBaseUrl and refreshBaseUrl change it, and refreshBaseUrl does so after a failed
     * connection, so every later request uses the refreshed host.
     */
    private String baseUrl;
    private HttpClient httpClient;
    private ObjectMapper objectMapper;
    /**
     * Produces the request signature in signRequest and judges the reply signature in
     * verifyResponse.
     */
    private TLSValidation tlsValidation;

    protected DaemonServiceRestClient(String baseUrl, TLSValidation tlsValidation) {
        this.baseUrl = baseUrl;
        this.httpClient = LicenseDaemonClientConfig.getClient();
        this.objectMapper = SingletonObjectMapper.getInstance();
        this.tlsValidation = tlsValidation;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }


    /**
     * Only GET puts queryParams into the first URL. The reply must be 200 and carry valid
     * signature headers before its body is parsed into responseType. Any exception first passes
     * through checkConnectionRefusedError, which replaces it with a 500 LicenseHttpException when
     * its message mentions a refused connection; otherwise the original exception is rethrown
     * unchanged.
     */
    protected <T> T get(String endpoint, Map<String, String> queryParams, Class<T> responseType) throws IOException,
            URISyntaxException, LicenseHttpException {
        try {
            URL fullUrl = buildURL(endpoint, queryParams);
            LorlanixLog.store.debug(String.format("GET URL: %s", fullUrl));
            HttpGet request = new HttpGet(fullUrl.toURI());
            signRequest(request);
            HttpResponse response = executeRequest(request, endpoint, queryParams);
            int statusCode = response.getStatusLine().getStatusCode();
            String responseBody = EntityUtils.toString(response.getEntity());
            // Any status but 200, other 2xx codes included, fails here with the raw body as the
            // message, so error replies never reach the signature check.
            if (statusCode != HttpStatus.SC_OK) {
                throw new LicenseHttpException(statusCode, responseBody);
            }
            boolean isValidTLSResponse = verifyResponse(response);
            if (!isValidTLSResponse) {
                LorlanixLog.extensions.error("Authentication failed - invalid TLS request");
                throw new LicenseHttpException(HttpStatus.SC_UNAUTHORIZED, "Authentication failed - invalid TLS request");
            }
            return objectMapper.readValue(responseBody, responseType);
        } catch (Exception e) {
            // Java's precise rethrow lets this catch of Exception rethrow e while the method still
            // declares only its own checked exceptions.
            checkConnectionRefusedError(e.getMessage());
            throw e;
        }
    }

    protected <T> T post(String endpoint, Map<String, String> queryParams, Object requestBody, Class<T> responseType)
            throws IOException, URISyntaxException, LicenseHttpException {
        try {
            URL fullUrl = buildURL(endpoint, null);
            LorlanixLog.store.debug(String.format("POST URL: %s", fullUrl));
            HttpPost request = new HttpPost(fullUrl.toURI());
            signRequest(request);
            if (requestBody != null) {
                String requestJson = objectMapper.writeValueAsString(requestBody);
                StringEntity entity = new StringEntity(requestJson, StandardCharsets.UTF_8);
                entity.setContentType("application/json");
                request.setEntity(entity);
            }
            // setEntity overwrites, so when both are present only the form is sent. For example,
            // body {x} plus params {a=1} sends a=1 form-encoded and no JSON.
            if (queryParams != null && queryParams.size() > 0) {
                request.setEntity(new UrlEncodedFormEntity(buildPostParameters(queryParams), CHARACTER_SET));
            }
            HttpResponse response = null;

            // executeRequest already retries once after a host refresh. If that retry also fails
            // to connect, this catch refreshes the host and sends the request a third time. A
            // timeout on that last attempt surfaces as a ConnectException with no message, which
            // checkConnectionRefusedError lets through unchanged.
            try {
                response = executeRequest(request, endpoint, queryParams);
            } catch (HttpHostConnectException | ConnectTimeoutException e) {
                // Retry after refreshing the LDS host url.
                try {
                    response = retryWithLDSHostRefresh(request, endpoint, queryParams);
                } catch (SocketTimeoutException | ConnectTimeoutException e1) {
                    // A timeout on the retry is reported as a connection failure.
                    throw new ConnectException();
                }
            }

            int statusCode = response.getStatusLine().getStatusCode();
            String responseBody = EntityUtils.toString(response.getEntity());
            if (statusCode != HttpStatus.SC_OK) {
                throw new LicenseHttpException(statusCode, responseBody);
            }
            boolean isValidTLSResponse = verifyResponse(response);
            if (!isValidTLSResponse) {
                LorlanixLog.extensions.error("Authentication failed - invalid TLS request");
                throw new LicenseHttpException(HttpStatus.SC_UNAUTHORIZED, "Authentication failed - invalid TLS request");
            }
            return objectMapper.readValue(responseBody, responseType);
        } catch (Exception e) {
            checkConnectionRefusedError(e.getMessage());
            throw e;
        }
    }

    /**
     * Follows the same flow as get, except that the first URL has no query string.
     */
    protected <T> T delete(String endpoint, Map<String, String> queryParams, Object requestBody, Class<T> responseType)
            throws IOException, URISyntaxException, LicenseHttpException {
        try {
            URL fullUrl = buildURL(endpoint, null);
            LorlanixLog.store.debug(String.format("DELETE URL: %s", fullUrl));
            HttpDelete request = new HttpDelete(fullUrl.toURI());
            signRequest(request);
            HttpResponse response = executeRequest(request, endpoint, queryParams);
            int statusCode = response.getStatusLine().getStatusCode();
            String responseBody = EntityUtils.toString(response.getEntity());
            if (statusCode != HttpStatus.SC_OK) {
                // A 5xx body that contains "Connection refused" becomes the 500 reachability
                // error. Any other non-200 reply is thrown with its own status and body.
                if (statusCode >= 500) {
                    checkConnectionRefusedError(responseBody);
                }
                throw new LicenseHttpException(statusCode, responseBody);
            }
            boolean isValidTLSResponse = verifyResponse(response);
            if (!isValidTLSResponse) {
                LorlanixLog.extensions.error("Authentication failed - invalid TLS request");
                throw new LicenseHttpException(HttpStatus.SC_UNAUTHORIZED, "Authentication failed - invalid TLS request");
            }
            return objectMapper.readValue(responseBody, responseType);
        } catch (Exception e) {
            checkConnectionRefusedError(e.getMessage());
            throw e;
        }
    }

    /**
     * Mirrors delete with an HttpPut: a first URL without a query, 5xx bodies checked for a
     * refused connection, then the signature check and parsing.
     */
    protected <T> T put(String endpoint, Map<String, String> queryParams, Object requestBody, Class<T> responseType)
            throws IOException, URISyntaxException, LicenseHttpException {
        try {
            URL fullUrl = buildURL(endpoint, null);
            LorlanixLog.store.debug(String.format("PUT URL: %s", fullUrl));
            HttpPut request = new HttpPut(fullUrl.toURI());
            signRequest(request);
            HttpResponse response = executeRequest(request, endpoint, queryParams);
            int statusCode = response.getStatusLine().getStatusCode();
            String responseBody = EntityUtils.toString(response.getEntity());
            if (statusCode != HttpStatus.SC_OK) {
                if (statusCode >= 500) {
                    checkConnectionRefusedError(responseBody);
                }
                throw new LicenseHttpException(statusCode, responseBody);
            }
            boolean isValidTLSResponse = verifyResponse(response);
            if (!isValidTLSResponse) {
                LorlanixLog.extensions.error("Authentication failed - invalid TLS request");
                throw new LicenseHttpException(HttpStatus.SC_UNAUTHORIZED, "Authentication failed - invalid TLS request");
            }
            return objectMapper.readValue(responseBody, responseType);
        } catch (Exception e) {
            checkConnectionRefusedError(e.getMessage());
            throw e;
        }
    }

    protected URL buildURL(String endpoint, Map<String, String> queryParams) throws URISyntaxException,
            MalformedURLException {
        URIBuilder uriBuilder = new URIBuilder(this.baseUrl);
        uriBuilder.setPath(endpoint);
        if (queryParams != null) {
            uriBuilder.addParameters(buildPostParameters(queryParams));
        }
        return uriBuilder.build().toURL();
    }

    private String buildQueryString(Map<String, String> queryParams) {
        if (queryParams == null || queryParams.isEmpty()) {
            return "";
        }
        StringBuilder queryString = new StringBuilder("?");
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            queryString.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        return queryString.substring(0, queryString.length() - 1);
    }

    /**
     * Pairs follow the map's iteration order, and null or empty input yields a new empty list.
     */
    private List<NameValuePair> buildPostParameters(Map<String, String> queryParams) {
        List<NameValuePair> postParameters = new ArrayList<>();
        if (queryParams == null || queryParams.isEmpty()) {
            return postParameters;
        }
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            postParameters.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return postParameters;
    }

    /**
     * A missing signature or empty data is rejected with a 400 before anything is sent; only alias
     * may be null. The data bytes are sent as UTF-8 text in authKey, the header that
     * verifyResponse requires to be a UUID on replies. setHeaders replaces every header already on
     * the request, so this must run before any other header is added.
     */
    protected void signRequest(HttpRequest request) throws LicenseHttpException {
        Header[] headers = new Header[3];

        SignedData signedData = tlsValidation.getSignedRequest("tls");
        if (null == signedData || null == signedData.getSignValue() || signedData.getSignValue().length() == 0 ||
                null == signedData.getData() || signedData.getData().length == 0) {
            throw new LicenseHttpException(HttpStatus.SC_BAD_REQUEST, "failed to sign the request");
        }
        String signature = signedData.getSignValue();
        String responseKey = new String(signedData.getData(), StandardCharsets.UTF_8);
        String alias = signedData.getAlias();
        headers[0] = new BasicHeader("signature", signature);
        headers[1] = new BasicHeader("authKey", responseKey);
        headers[2] = new BasicHeader("alias", alias);
        request.setHeaders(headers);
    }

    /**
     * Header names are compared case-sensitively, and the last header of each name wins. A missing
     * or non-UUID authKey, or a missing alias or signature, throws a 400 instead of returning
     * false. False comes only from validateTLSResponse, and callers turn it into a 401. The
     * authKey string is re-encoded as UTF-8 to rebuild the signed data.
     */
    private boolean verifyResponse(HttpResponse response) throws LicenseHttpException {
        Header[] headers = response.getAllHeaders();
        String alias = null;
        String authKey = null;
        String signature = null;

        for (Header header : headers) {
            if ("alias".equals(header.getName())) {
                alias = header.getValue();
            } else if ("authKey".equals(header.getName())) {
                authKey = header.getValue();
            } else if ("signature".equals(header.getName())) {
                signature = header.getValue();
            }
        }

        if (null == authKey || !isValidRequestKey(authKey)) {
            LorlanixLog.extensions.error("invalid request key");
            throw new LicenseHttpException(HttpStatus.SC_BAD_REQUEST, "invalid request key");
        }
        if (null == alias || null == signature) {
            LorlanixLog.extensions.error("alias and signature values shouldn't be empty in request headers");
            throw new LicenseHttpException(HttpStatus.SC_BAD_REQUEST, "alias and signature values shouldn't be empty in request headers");
        }
        byte[] data = authKey.getBytes(StandardCharsets.UTF_8);
        SignedData signedData = new SignedData(data, signature, alias);

        return tlsValidation.validateTLSResponse(signedData);
    }

    /**
     * Accepts any string that UUID.fromString parses; a parse failure is logged and mapped to
     * false rather than thrown.
     */
    private boolean isValidRequestKey(String responseKey) {
        try {
            UUID.fromString(responseKey);
            return true;
        } catch (IllegalArgumentException ex) {
            LorlanixLog.extensions.error("error occured while validating the response key", ex);
            return false;
        }
    }

    /**
     * Only connection-phase failures, a failed connect or a connect timeout, trigger the single
     * retry. A socket read timeout or any other IOException propagates unchanged.
     */
    private HttpResponse executeRequest(HttpRequestBase request, String endpoint, Map<String, String> queryParams) throws IOException, URISyntaxException {
        HttpResponse response = null;
        try {
            response = this.httpClient.execute(request);
        } catch (HttpHostConnectException | ConnectTimeoutException e) {
            LorlanixLog.store.debug("Caught exception: %s. Retrying the request with the latest LDS host.", e.getClass().getName());
            response = retryWithLDSHostRefresh(request, endpoint, queryParams);
        }
        return response;
    }

    /**
     * The same request object is reused with only its URI changed, so the signature headers and
     * any entity from the first attempt are sent again as they were. The URL is rebuilt from the
     * refreshed baseUrl with queryParams in its query string. Only the four request types used
     * above are accepted.
     */
    private HttpResponse retryWithLDSHostRefresh(HttpRequestBase request, String endpoint, Map<String,
            String> queryParams) throws IOException, URISyntaxException {
        refreshBaseUrl();
        URI newUri = buildURL(endpoint, queryParams).toURI();
        if (request instanceof HttpDelete) {
            ((HttpDelete) request).setURI(newUri);
        } else if (request instanceof HttpPost) {
            ((HttpPost) request).setURI(newUri);
        } else if (request instanceof HttpGet) {
            ((HttpGet) request).setURI(newUri);
        } else if (request instanceof HttpPut) {
            ((HttpPut) request).setURI(newUri);
        } else {
            throw new UnsupportedOperationException("Unsupported request type: " + request.getClass().getName());
        }
        return this.httpClient.execute(request);
    }

    /**
     * A ServiceException is logged and swallowed, leaving baseUrl unchanged, so the retry goes to
     * the same host.
     */
    private void refreshBaseUrl()  {
        try {
            String existingLDSUrl = this.baseUrl;
            this.baseUrl = DaemonServiceClientProvider.getLicenseDaemonServerHost();
            if(!existingLDSUrl.equals(this.baseUrl)) {
                LorlanixLog.store.debug("LDS host url has changed from %s to %s", existingLDSUrl, this.baseUrl);
            }
        } catch (ServiceException e) {
            LorlanixLog.store.info("An error occurred while retrieving the LicenseDaemonServerHost URL.");
        }

    }

    /**
     * The host in the message comes from the lorlanixLicenseDaemonServerHost attribute, not from
     * baseUrl. If that attribute cannot be read, the message shows "null".
     */
    private void checkConnectionRefusedError(String message) throws LicenseHttpException {
        // Matches a plain substring. A null message, such as the one from the bare
        // ConnectException in post, returns without throwing, and the caller then rethrows its own
        // exception.
        if (message != null && message.contains("Connection refused")) {
            String licenseDaemonServerHost = null;
            String hostdetails = "";
            try {
                Config config = Provisioning.getInstance().getConfig();
                licenseDaemonServerHost = config.getAttr("lorlanixLicenseDaemonServerHost");
            } catch (ServiceException ex) {
                LorlanixLog.store.debug("Error occurred while fetching lorlanixLicenseDaemonServerHost", ex);
            }
            throw new LicenseHttpException(HttpStatus.SC_INTERNAL_SERVER_ERROR, String.format("The license daemon service is not reachable at %s. " +
                    "Please check LDS state \"zmlicensectl --service status\"", licenseDaemonServerHost));
        }
    }
}
