// Part of the KeyView filter SDK stand-in: one document read into memory and parsed by Apache Tika,
// for its format, text, metadata and HTML.
package com.verity.api.filter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Office;
import org.apache.tika.metadata.OfficeOpenXMLExtended;
import org.apache.tika.metadata.Property;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.ToHTMLContentHandler;
import org.xml.sax.ContentHandler;

public final class TikaDocument {

    /** The summary elements in the order that the stand-in numbers them: $SUMMARY01 is Title. */
    private static final String[] NAMES = { "Title", "Subject", "Author", "Keywords", "Company", "LastAuthor", "CreateDate" };
    private static final Property[] PROPERTIES = { TikaCoreProperties.TITLE, TikaCoreProperties.SUBJECT,
            TikaCoreProperties.CREATOR, Office.KEYWORDS, OfficeOpenXMLExtended.COMPANY, TikaCoreProperties.MODIFIER,
            TikaCoreProperties.CREATED };

    private final AutoDetectParser parser = new AutoDetectParser();
    private final byte[] content;
    private Metadata metadata;
    private String text;

    public TikaDocument(InputStream in) throws IOException {
        content = in.readAllBytes();
    }

    public MediaType detect() throws IOException {
        return parser.getDetector().detect(new ByteArrayInputStream(content), new Metadata()).getBaseType();
    }

    public boolean canParse() throws IOException {
        return parser.getParsers().containsKey(detect());
    }

    public String text() throws FilterException {
        if (text == null) {
            BodyContentHandler handler = new BodyContentHandler(-1);
            parse(handler);
            text = handler.toString();
        }
        return text;
    }

    public String html() throws FilterException {
        ToHTMLContentHandler handler = new ToHTMLContentHandler();
        parse(handler);
        return handler.toString();
    }

    public SummaryInfo[] summary() throws FilterException {
        if (metadata == null) {
            text();
        }
        List<SummaryInfo> infos = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            infos.add(new SummaryInfo(NAMES[i], metadata.get(PROPERTIES[i]), PROPERTIES[i] == TikaCoreProperties.CREATED));
        }
        return infos.toArray(new SummaryInfo[0]);
    }

    private void parse(ContentHandler handler) throws FilterException {
        Metadata parsed = new Metadata();
        try {
            parser.parse(new ByteArrayInputStream(content), handler, parsed, new ParseContext());
        } catch (Exception e) {
            throw new FilterException("cannot parse document: " + e.getMessage(), e);
        }
        metadata = parsed;
    }
}
