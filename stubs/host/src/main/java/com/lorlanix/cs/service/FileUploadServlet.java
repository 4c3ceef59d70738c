// Stand-in for the host server's upload servlet: keeps each uploaded file in memory under an id for
// the account that uploaded it. A POST of multipart/form-data answers, with fmt=raw,
// "200,'null','<id>[,<id>...]'".
package com.lorlanix.cs.service;

import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.AuthToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class FileUploadServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();

    public static class Upload {
        private final String id = UUID.randomUUID().toString();
        private final String accountId;
        private final String name;
        private final String contentType;
        private final byte[] content;

        Upload(String accountId, String name, String contentType, byte[] content) {
            this.accountId = accountId;
            this.name = name;
            this.contentType = contentType;
            this.content = content;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getContentType() {
            return contentType;
        }

        public long getSize() {
            return content.length;
        }

        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(content);
        }
    }

    public static Upload saveUpload(InputStream in, String name, String contentType, String accountId)
            throws ServiceException, IOException {
        Upload upload = new Upload(accountId, name, contentType, in.readAllBytes());
        UPLOADS.put(upload.getId(), upload);
        return upload;
    }

    /** The upload of this id that the account made; another account's or an unknown id is refused. */
    public static Upload fetchUpload(String accountId, String uploadId, AuthToken authToken) throws ServiceException {
        Upload upload = uploadId == null ? null : UPLOADS.get(uploadId);
        if (upload == null || !upload.accountId.equals(accountId)) {
            throw ServiceException.INVALID_REQUEST("no such upload: " + uploadId, null);
        }
        return upload;
    }

    public static void deleteUpload(Upload upload) {
        if (upload != null) {
            UPLOADS.remove(upload.getId());
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String token = null;
        if (req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                if (cookie.getName().equals(ZAuthToken.COOKIE_ADMIN_AUTH_TOKEN)
                        || cookie.getName().equals(ZAuthToken.COOKIE_AUTH_TOKEN)) {
                    token = cookie.getValue();
                }
            }
        }
        AuthToken authToken = AuthToken.getAuthToken(token);
        if (authToken == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "no valid auth token");
            return;
        }
        List<String> ids = new ArrayList<>();
        try {
            for (Part part : req.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    try (InputStream in = part.getInputStream()) {
                        ids.add(saveUpload(in, part.getSubmittedFileName(), part.getContentType(),
                                authToken.getAccountId()).getId());
                    }
                }
            }
        } catch (ServiceException e) {
            throw new ServletException(e);
        }
        resp.setContentType("text/plain; charset=utf-8");
        resp.getWriter().write("200,'null','" + String.join(",", ids) + "'");
    }
}
