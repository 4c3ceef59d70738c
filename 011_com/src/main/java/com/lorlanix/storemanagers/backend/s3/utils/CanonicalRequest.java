package com.lorlanix.storemanagers.backend.s3.utils;

import java.security.InvalidKeyException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The canonical form of a request that Signature Version 4 signs: method, URI-encoded path,
 * sorted query, the headers in lower case sorted by name, the signed header names and the payload
 * hash, one a line.
 */
public class CanonicalRequest {

    private String method;
    private String path;
    private String queryString;
    private final Map<String, List<String>> headers = new TreeMap<>();
    private String payloadSignature;

    public void setMethod(String method) {
        this.method = method;
    }

    /** The decoded path of the URI; it is encoded here, segment by segment. */
    public void setPath(String path) {
        this.path = path;
    }

    /** The decoded query, or null when there is none. */
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /** Adds a header to sign; a header given twice is signed with its values joined by commas. */
    public void addHeader(String name, String value) {
        headers.computeIfAbsent(name.toLowerCase(), n -> new ArrayList<>())
                .add(value == null ? "" : value.trim().replaceAll(" +", " "));
    }

    /** The hex SHA-256 of the body, or UNSIGNED-PAYLOAD; sent as X-Amz-Content-SHA256 too. */
    public void setPayloadSignature(String payloadSignature) {
        this.payloadSignature = payloadSignature;
    }

    public String getSignedHeaders() {
        return String.join(";", headers.keySet());
    }

    @Override
    public String toString() {
        StringBuilder request = new StringBuilder();
        request.append(method).append('\n');
        request.append(path == null || path.isEmpty() ? "/" : AwsUtil.uriEncode(path, true)).append('\n');
        request.append(canonicalQuery()).append('\n');
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            request.append(header.getKey()).append(':').append(String.join(",", header.getValue())).append('\n');
        }
        request.append('\n');
        request.append(getSignedHeaders()).append('\n');
        request.append(payloadSignature);
        return request.toString();
    }

    /**
     * Signs the request for the time given, which must be the one of its X-Amz-Date header.
     */
    public Signature sign(SigningKey signingKey, Instant date) throws InvalidKeyException {
        String stringToSign = AwsUtil.ALGORITHM + "\n" + AwsUtil.getTimestamp(date) + "\n" + signingKey.getScope()
                + "\n" + AwsUtil.sha256Hex(toString());
        return new Signature(signingKey.getScope(), getSignedHeaders(), AwsUtil.hex(signingKey.sign(stringToSign)));
    }

    private String canonicalQuery() {
        if (queryString == null || queryString.isEmpty()) {
            return "";
        }
        // Sorted by encoded name, then by encoded value.
        List<String[]> params = new ArrayList<>();
        for (String param : queryString.split("&")) {
            int eq = param.indexOf('=');
            String name = eq < 0 ? param : param.substring(0, eq);
            String value = eq < 0 ? "" : param.substring(eq + 1);
            params.add(new String[] { AwsUtil.uriEncode(name, false), AwsUtil.uriEncode(value, false) });
        }
        params.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        List<String> pairs = new ArrayList<>();
        for (String[] param : params) {
            pairs.add(param[0] + "=" + param[1]);
        }
        return String.join("&", pairs);
    }
}
