// Stand-in for the host server's defanger: takes what a browser would run out of HTML or XML that
// is shown inline, with jsoup parsing it.
package com.lorlanix.cs.html;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class BrowserDefang {

    private static final String ACTIVE_ELEMENTS = "script, object, embed, applet, iframe, frame, frameset";

    private final boolean xml;

    BrowserDefang(boolean xml) {
        this.xml = xml;
    }

    /**
     * The content without script, embedded object and frame elements, event handler attributes
     * (on...) and javascript: or vbscript: values. With neuterImages, an image with an outside
     * address keeps it in dfsrc instead of src, so that showing it fetches nothing.
     */
    public String defang(Reader content, boolean neuterImages) throws IOException {
        StringWriter text = new StringWriter();
        content.transferTo(text);
        Document doc = xml ? Jsoup.parse(text.toString(), "", Parser.xmlParser()) : Jsoup.parse(text.toString());
        doc.select(ACTIVE_ELEMENTS).remove();
        for (Element element : doc.getAllElements()) {
            for (Attribute attr : new ArrayList<>(element.attributes().asList())) {
                String value = attr.getValue().trim().toLowerCase(Locale.ROOT);
                if (attr.getKey().toLowerCase(Locale.ROOT).startsWith("on") || value.startsWith("javascript:")
                        || value.startsWith("vbscript:")) {
                    element.removeAttr(attr.getKey());
                }
            }
            if (neuterImages && element.normalName().equals("img")
                    && element.attr("src").toLowerCase(Locale.ROOT).matches("https?:.*")) {
                element.attr("dfsrc", element.attr("src"));
                element.removeAttr("src");
            }
        }
        return doc.outerHtml();
    }
}
