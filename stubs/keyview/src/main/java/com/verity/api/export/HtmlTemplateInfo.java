// Stand-in for the KeyView export SDK's HTML template: the text written before the document body.
package com.verity.api.export;

public class HtmlTemplateInfo {

    String mainTop;

    public void setMainTop(String mainTop) {
        this.mainTop = mainTop;
    }
}
