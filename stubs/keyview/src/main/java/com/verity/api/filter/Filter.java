// Stand-in for the KeyView filter SDK's text filter: it hands the document to Apache Tika for its
// format, text and summary. Only UTF-8 output (KVCS_UTF8) is made; the filter directory and the
// out-of-process flag have no use here.
package com.verity.api.filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Filter {

    private TikaDocument document;

    public Filter(String charSet, long flags) throws FilterException {
        if (!"KVCS_UTF8".equals(charSet)) {
            throw new FilterException("unsupported character set " + charSet, null);
        }
    }

    public void setFilterDirectory(String dir) {
    }

    public void setInputSource(InputStream in) throws FilterException {
        try {
            document = new TikaDocument(in);
        } catch (IOException e) {
            throw new FilterException("cannot read document", e);
        }
    }

    public DocFormatInfo getDocFormatInfo() throws FilterException {
        try {
            return new DocFormatInfo(document.detect().toString());
        } catch (IOException e) {
            throw new FilterException("cannot detect format", e);
        }
    }

    public boolean canFilter() throws FilterException {
        try {
            return document.canParse();
        } catch (IOException e) {
            throw new FilterException("cannot detect format", e);
        }
    }

    public void filterTo(OutputStream out) throws FilterException {
        try {
            out.write(document.text().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FilterException("cannot write text", e);
        }
    }

    public SummaryInfo[] getSummaryInfo() throws FilterException {
        return document.summary();
    }
}
