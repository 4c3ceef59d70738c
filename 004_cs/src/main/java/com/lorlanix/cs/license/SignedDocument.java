package com.lorlanix.cs.license;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * A document of named items under the root element that the subclass names, signed with a key
 * from a JKS keystore and verified against the certificate that {@link Certs} holds for the
 * signing alias:
 *
 * <pre>
 * &lt;LorlanixLicense&gt;
 *   &lt;item name="LicenseId" value="..."/&gt;
 *   ...
 *   &lt;signature alias="zk1"&gt;hex of the SHA1withRSA signature&lt;/signature&gt;
 * &lt;/LorlanixLicense&gt;
 * </pre>
 *
 * The signature covers every item in document order, each as name=value and a newline, in UTF-8.
 * Dates are items in the form yyyyMMddHHmmss'Z', in UTC.
 */
public abstract class SignedDocument {

    private static final String E_ITEM = "item";
    private static final String E_SIGNATURE = "signature";
    private static final String A_NAME = "name";
    private static final String A_VALUE = "value";
    private static final String A_ALIAS = "alias";
    private static final String ALGORITHM = "SHA1withRSA";
    private static final String DATE_FORMAT = "yyyyMMddHHmmss'Z'";

    private final Map<String, String> items = new LinkedHashMap<String, String>();
    private String signature;
    private String alias;
    private String text;

    /**
     * An empty document: no items, no signature.
     */
    SignedDocument() {
    }

    SignedDocument(String text) throws LicenseException {
        this.text = text;
        Document doc;
        try {
            doc = DocumentHelper.parseText(text);
        } catch (DocumentException e) {
            throw new LicenseException("malformed " + getRootElementName(), e);
        }
        Element root = doc.getRootElement();
        if (!getRootElementName().equals(root.getName())) {
            throw new LicenseException("root element is " + root.getName() + ", not " + getRootElementName());
        }
        for (Element item : root.elements(E_ITEM)) {
            String name = item.attributeValue(A_NAME);
            if (name == null) {
                throw new LicenseException("item without a name");
            }
            items.put(name, item.attributeValue(A_VALUE));
        }
        Element sig = root.element(E_SIGNATURE);
        if (sig != null) {
            signature = sig.getTextTrim();
            alias = sig.attributeValue(A_ALIAS);
        }
    }

    SignedDocument(InputStream src) throws LicenseException {
        this(read(src));
    }

    SignedDocument(File file) throws LicenseException {
        this(read(file));
    }

    private static String read(InputStream src) throws LicenseException {
        try {
            return new String(ByteStreams.toByteArray(src), Charsets.UTF_8);
        } catch (IOException e) {
            throw new LicenseException("failed to read document", e);
        }
    }

    private static String read(File file) throws LicenseException {
        try {
            return Files.toString(file, Charsets.UTF_8);
        } catch (IOException e) {
            throw new LicenseException("failed to read " + file, e);
        }
    }

    /**
     * The name of the document's root element.
     */
    protected abstract String getRootElementName();

    public String getItemValue(String name) {
        return items.get(name);
    }

    /**
     * Returns the item as a date, or null when it is missing or not in the date form.
     */
    public Date getItemDate(String name) {
        String value = items.get(name);
        if (value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public Map<String, String> getItems() {
        return Collections.unmodifiableMap(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * True when the document has items and a signature that the certificate in Certs for its
     * alias verifies.
     */
    public boolean isValid() {
        if (isEmpty() || signature == null || alias == null) {
            return false;
        }
        byte[] cert = Certs.certs.get(alias);
        if (cert == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance(ALGORITHM);
            sig.initVerify(CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert)).getPublicKey());
            sig.update(signedData());
            return sig.verify(Hex.decodeHex(signature.toCharArray()));
        } catch (GeneralSecurityException | DecoderException e) {
            return false;
        }
    }

    /**
     * Signs the items with the key stored under alias in the JKS keystore.
     */
    public void sign(String keystore, char[] storepass, String alias, char[] keypass)
            throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, storepass);
        }
        PrivateKey key = (PrivateKey) ks.getKey(alias, keypass);
        if (key == null) {
            throw new GeneralSecurityException("no key " + alias + " in " + keystore);
        }
        Signature sig = Signature.getInstance(ALGORITHM);
        sig.initSign(key);
        sig.update(signedData());
        this.signature = new String(Hex.encodeHex(sig.sign()));
        this.alias = alias;
        this.text = null;
    }

    private byte[] signedData() {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> item : items.entrySet()) {
            data.append(item.getKey()).append('=').append(item.getValue()).append('\n');
        }
        return data.toString().getBytes(Charsets.UTF_8);
    }

    /**
     * Writes the document, with its signature when it has one, as XML.
     */
    public void toXML(Writer out) throws IOException {
        Element root = DocumentHelper.createElement(getRootElementName());
        for (Map.Entry<String, String> item : items.entrySet()) {
            root.addElement(E_ITEM).addAttribute(A_NAME, item.getKey()).addAttribute(A_VALUE, item.getValue());
        }
        if (signature != null) {
            root.addElement(E_SIGNATURE).addAttribute(A_ALIAS, alias).setText(signature);
        }
        XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
        writer.write(DocumentHelper.createDocument(root));
        writer.flush();
    }

    /**
     * Prints each item as name: value, one a line.
     */
    public void print(PrintStream out) {
        for (Map.Entry<String, String> item : items.entrySet()) {
            out.println(item.getKey() + ": " + item.getValue());
        }
    }

    /**
     * True when text is the text that this document was read from.
     */
    public boolean equals(String text) {
        return text != null && text.equals(this.text);
    }
}
