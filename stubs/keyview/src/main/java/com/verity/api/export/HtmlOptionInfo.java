// Stand-in for the KeyView export SDK's HTML options: the output character set (UTF-8 only here).
package com.verity.api.export;

public class HtmlOptionInfo {

    String outputCharSet = "KVCS_UTF8";

    public void setForceOutputCharSet(Boolean force) {
    }

    public void setOutputCharSet(String charSet) {
        outputCharSet = charSet;
    }

    public void setNoPictures(Boolean noPictures) {
    }
}
