// Stand-in for the host server's HTML text extractor: the text of an HTML document, without its
// tags, scripts and styles, up to a number of characters.
package com.lorlanix.common.util;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.xml.sax.SAXException;

public final class HtmlBodyTextExtractor {

    private HtmlBodyTextExtractor() {
    }

    /** The text of the HTML that the reader gives, at most maxLength characters of it (all of it for a negative maxLength). */
    public static String extract(Reader reader, int maxLength) throws IOException, SAXException {
        StringBuilder text = new StringBuilder();
        HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
            private int skipDepth;

            @Override
            public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
                if (tag == HTML.Tag.SCRIPT || tag == HTML.Tag.STYLE) {
                    skipDepth++;
                } else if (tag.breaksFlow()) {
                    newLine();
                }
            }

            @Override
            public void handleEndTag(HTML.Tag tag, int pos) {
                if (tag == HTML.Tag.SCRIPT || tag == HTML.Tag.STYLE) {
                    skipDepth--;
                } else if (tag.breaksFlow()) {
                    newLine();
                }
            }

            @Override
            public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
                if (tag == HTML.Tag.BR) {
                    text.append('\n');
                }
            }

            @Override
            public void handleText(char[] data, int pos) {
                if (skipDepth == 0) {
                    text.append(data);
                }
            }

            private void newLine() {
                if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                    text.append('\n');
                }
            }
        };
        new ParserDelegator().parse(reader, callback, true);
        String result = text.toString().trim();
        return maxLength >= 0 && result.length() > maxLength ? result.substring(0, maxLength) : result;
    }
}
