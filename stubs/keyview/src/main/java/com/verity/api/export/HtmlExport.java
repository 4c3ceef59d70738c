// Stand-in for the KeyView export SDK's HTML export: Apache Tika writes the document's HTML. With a
// template, its top replaces the HTML head: $SUMMARYnn is the nn-th summary element (01 Title,
// 03 Author), $CHARSET the output charset, $HEADER nothing. Pictures are not exported; the session
// calls only mark the out-of-process run.
package com.verity.api.export;

import com.verity.api.filter.FilterException;
import com.verity.api.filter.SummaryInfo;
import com.verity.api.filter.TikaDocument;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class HtmlExport {

    private HtmlOptionInfo options = new HtmlOptionInfo();
    private HtmlTemplateInfo template = new HtmlTemplateInfo();
    private InputStream input;

    public void setIniFileName(String iniFileName) {
    }

    public void setExportDirectory(String dir) {
    }

    public void setOptionInfo(HtmlOptionInfo options) {
        this.options = options;
    }

    public HtmlTemplateInfo getTemplateInfo() {
        return template;
    }

    public void setTemplateInfo(HtmlTemplateInfo template) {
        this.template = template;
    }

    public void setInputSource(InputStream in) {
        this.input = in;
    }

    public void startOOPSession() throws ExportException {
    }

    public void endOOPSession(boolean end) throws IOException, ExportException {
    }

    public void convertTo(String path) throws ExportException, IOException {
        if (!"KVCS_UTF8".equals(options.outputCharSet)) {
            throw new ExportException("unsupported character set " + options.outputCharSet, null);
        }
        try {
            TikaDocument document = new TikaDocument(input);
            String html = document.html();
            if (template.mainTop != null) {
                int start = html.indexOf('>', html.indexOf("<body")) + 1;
                int end = html.lastIndexOf("</body>");
                String top = template.mainTop.replace("$CHARSET", "UTF-8").replace("$HEADER", "");
                SummaryInfo[] summary = document.summary();
                for (int i = summary.length; i > 0; i--) {
                    byte[] data = summary[i - 1].getData();
                    String value = data != null ? new String(data, StandardCharsets.UTF_8)
                            : summary[i - 1].getDateTime() != null ? summary[i - 1].getDateTime() : "";
                    top = top.replace(String.format("$SUMMARY%02d", i), value);
                }
                html = top + html.substring(start, end) + "</body></html>";
            }
            Files.write(Paths.get(path), html.getBytes(StandardCharsets.UTF_8));
        } catch (FilterException e) {
            throw new ExportException(e.getMessage(), e);
        }
    }
}
