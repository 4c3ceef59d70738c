// Stand-in for the host server's MIME helpers: what a content type says of S/MIME, the parts of a
// message and its text body, and a message that keeps its Message-ID and the signers of the
// PKCS7-signed message it was decoded from.
package com.lorlanix.cs.mime;

import com.lorlanix.soap.account.type.CertificateInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParseException;

public final class Mime {

    private Mime() {
    }

    public static boolean isMultipartSigned(String contentType) {
        return "multipart/signed".equals(baseType(contentType));
    }

    /** application/pkcs7-mime (or x-pkcs7-mime) with smime-type=signed-data: signed, opaque. */
    public static boolean isPKCS7Signed(String contentType) {
        return isPKCS7Mime(contentType) && "signed-data".equalsIgnoreCase(smimeType(contentType));
    }

    /** application/pkcs7-mime (or x-pkcs7-mime) with smime-type=enveloped-data, or with none. */
    public static boolean isEncrypted(String contentType) {
        String smimeType = smimeType(contentType);
        return isPKCS7Mime(contentType) && (smimeType == null || "enveloped-data".equalsIgnoreCase(smimeType));
    }

    private static boolean isPKCS7Mime(String contentType) {
        String base = baseType(contentType);
        return "application/pkcs7-mime".equals(base) || "application/x-pkcs7-mime".equals(base);
    }

    private static String baseType(String contentType) {
        if (contentType == null) {
            return null;
        }
        try {
            return new ContentType(contentType).getBaseType().toLowerCase();
        } catch (ParseException e) {
            return contentType.split(";", 2)[0].trim().toLowerCase();
        }
    }

    private static String smimeType(String contentType) {
        try {
            return new ContentType(contentType).getParameter("smime-type");
        } catch (ParseException e) {
            return null;
        }
    }

    /** The message's raw bytes. */
    public static InputStream getInputStream(MimeMessage mm) throws IOException, MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mm.writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** The message and its parts, depth first, each named as IMAP names parts ("1", "1.2", ...). */
    public static List<MPartInfo> getParts(MimeMessage mm) throws IOException, MessagingException {
        List<MPartInfo> parts = new ArrayList<>();
        addParts(parts, mm, "", null);
        return parts;
    }

    private static void addParts(List<MPartInfo> parts, MimePart part, String name, MPartInfo parent)
            throws IOException, MessagingException {
        MPartInfo info = new MPartInfo(part, name, new ContentType(part.getContentType()).getBaseType().toLowerCase());
        info.setPlace(parent, parts.size());
        parts.add(info);
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart child = multipart.getBodyPart(i);
                addParts(parts, (MimePart) child, name.isEmpty() ? String.valueOf(i + 1) : name + "." + (i + 1), info);
            }
        } else if (part.isMimeType("message/rfc822") && part.getContent() instanceof MimeMessage) {
            // an attached message's parts are its children ("2.1", "2.2", ...), its body's when it is a multipart
            MimeMessage inner = (MimeMessage) part.getContent();
            if (inner.isMimeType("multipart/*")) {
                Multipart multipart = (Multipart) inner.getContent();
                for (int i = 0; i < multipart.getCount(); i++) {
                    addParts(parts, (MimePart) multipart.getBodyPart(i), name + "." + (i + 1), info);
                }
            } else {
                addParts(parts, inner, name + ".1", info);
            }
        }
    }

    /** The first inline text/plain part (text/html first when preferHtml), or null. */
    public static MPartInfo getTextBody(List<MPartInfo> parts, boolean preferHtml) throws MessagingException {
        String[] types = preferHtml ? new String[] { "text/html", "text/plain" } : new String[] { "text/plain", "text/html" };
        for (String type : types) {
            for (MPartInfo part : parts) {
                if (type.equals(part.getContentType()) && !Part.ATTACHMENT.equalsIgnoreCase(part.getMimePart().getDisposition())) {
                    return part;
                }
            }
        }
        return null;
    }

    /** The part of the message with the name ("" for the message itself, else "1", "1.2", ...), or null. */
    public static MimePart getMimePart(MimePart mp, String part) throws IOException, MessagingException {
        if (mp == null) {
            return null;
        }
        List<MPartInfo> parts = new ArrayList<>();
        addParts(parts, mp, "", null);
        for (MPartInfo info : parts) {
            if (info.getPartName().equals(part)) {
                return info.getMimePart();
            }
        }
        return null;
    }

    /** The part's file name (from Content-Disposition, else the Content-Type name), decoded, or null. */
    public static String getFilename(MimePart mp) throws MessagingException {
        String name = mp.getFileName();
        if (name == null) {
            try {
                name = new ContentType(mp.getContentType()).getParameter("name");
            } catch (ParseException e) {
                return null;
            }
        }
        try {
            return name == null ? null : javax.mail.internet.MimeUtility.decodeText(name);
        } catch (java.io.UnsupportedEncodingException e) {
            return name;
        }
    }

    /** The base type of a content type (without parameters), as given; "" for none. */
    public static String getContentType(String contentType) {
        return contentType == null ? "" : contentType.split(";", 2)[0].trim();
    }

    /** The base type of the part's content type, in lower case. */
    public static String getContentType(MimePart mp) throws MessagingException {
        return getContentType(mp.getContentType()).toLowerCase();
    }

    /** The charset parameter of the content type, or null. */
    public static String getCharset(String contentType) {
        try {
            return contentType == null ? null : new ContentType(contentType).getParameter("charset");
        } catch (ParseException e) {
            return null;
        }
    }

    /** The text in the charset that its content type names, else the default one, else UTF-8. */
    public static java.io.Reader getTextReader(InputStream is, String contentType, String defaultCharset) {
        String charset = getCharset(contentType);
        if (charset == null || !java.nio.charset.Charset.isSupported(charset)) {
            charset = defaultCharset != null && java.nio.charset.Charset.isSupported(defaultCharset) ? defaultCharset : "UTF-8";
        }
        return new java.io.InputStreamReader(is, java.nio.charset.Charset.forName(charset));
    }

    /** The message's subject, decoded, or null when it has none. */
    public static String getSubject(MimeMessage mm) throws MessagingException {
        return mm.getSubject();
    }

    /** The size of the part's decoded content. */
    public static int getSize(MimePart part) throws IOException, MessagingException {
        try (InputStream in = part.getInputStream()) {
            return in.readAllBytes().length;
        }
    }

    /** Whether any of the parts is an attachment. */
    public static boolean hasAttachment(List<MPartInfo> parts) {
        for (MPartInfo part : parts) {
            if (part.isFilterableAttachment()) {
                return true;
            }
        }
        return false;
    }

    /** The multipart of the part (of that content type). */
    public static javax.mail.internet.MimeMultipart getMultipartContent(MimePart part, String contentType)
            throws IOException, MessagingException {
        Object content = part.getContent();
        if (content instanceof javax.mail.internet.MimeMultipart) {
            return (javax.mail.internet.MimeMultipart) content;
        }
        try (InputStream in = part.getInputStream()) {
            return new javax.mail.internet.MimeMultipart(new javax.mail.util.ByteArrayDataSource(in, contentType));
        }
    }

    /** The text of the part, in the charset that its content type names, else the default, else UTF-8. */
    public static String getStringContent(MimePart part, String defaultCharset) throws IOException, MessagingException {
        try (java.io.Reader reader = getTextReader(part.getInputStream(), part.getContentType(), defaultCharset)) {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[8192];
            for (int n; (n = reader.read(buf)) > 0;) {
                text.append(buf, 0, n);
            }
            return text.toString();
        }
    }

    private static final java.util.Set<String> TRANSFER_ENCODINGS = java.util.Set.of("7bit", "8bit", "binary", "base64",
            "quoted-printable", "uuencode", "x-uuencode", "x-uue");

    /** Drops each transfer encoding that is none JavaMail knows, so that saving the message picks one. */
    public static void recursiveRepairTransferEncoding(MimeMessage mm) throws IOException, MessagingException {
        for (MPartInfo info : getParts(mm)) {
            MimePart part = info.getMimePart();
            String cte = part.getEncoding();
            if (!info.isMultipart() && cte != null && !TRANSFER_ENCODINGS.contains(cte.trim().toLowerCase())) {
                part.removeHeader("Content-Transfer-Encoding");
            }
        }
    }

    /** Encodes each base64 body part again, so that its lines are folded as the standard wants. */
    public static void fixBase64MimePartLineFolding(MimeMessage mm) throws IOException, MessagingException {
        for (MPartInfo info : getParts(mm)) {
            MimePart part = info.getMimePart();
            if (part != mm && !info.isMultipart() && "base64".equalsIgnoreCase(part.getEncoding())) {
                byte[] data;
                try (InputStream in = part.getInputStream()) {
                    data = in.readAllBytes();
                }
                part.setDataHandler(new javax.activation.DataHandler(
                        new javax.mail.util.ByteArrayDataSource(data, part.getContentType())));
                part.setHeader("Content-Transfer-Encoding", "base64");
            }
        }
    }

    /** A message that keeps its Message-ID when saved, and knows the signers it was decoded with. */
    public static class FixedMimeMessage extends MimeMessage {
        private boolean pkcs7Signed;
        private List<CertificateInfo> signerCerts = new ArrayList<>();

        public FixedMimeMessage(Session session, InputStream in) throws MessagingException {
            super(session, in);
        }

        public FixedMimeMessage(Session session) {
            super(session);
        }

        public FixedMimeMessage(MimeMessage source) throws MessagingException {
            super(source);
        }

        @Override
        protected void updateMessageID() throws MessagingException {
            if (getHeader("Message-ID") == null) {
                super.updateMessageID();
            }
        }

        public boolean isPKCS7Signed() {
            return pkcs7Signed;
        }

        public void setPKCS7Signed(boolean pkcs7Signed) {
            this.pkcs7Signed = pkcs7Signed;
        }

        public List<CertificateInfo> getSignerCerts() {
            return signerCerts;
        }

        public void setSignerCerts(List<CertificateInfo> signerCerts) {
            this.signerCerts = signerCerts;
        }
    }

    /** The message that a message/rfc822 part holds. */
    public static MimeMessage getMessageContent(MimePart part) throws IOException, MessagingException {
        Object content = part.getContent();
        if (content instanceof MimeMessage) {
            return (MimeMessage) content;
        }
        try (InputStream in = part.getInputStream()) {
            return new MimeMessage(com.lorlanix.cs.util.JMSession.getSession(), in);
        }
    }
}
