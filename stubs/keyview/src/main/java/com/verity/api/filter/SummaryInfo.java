// Stand-in for the KeyView filter SDK's summary entry: one metadata element of a document.
package com.verity.api.filter;

import java.nio.charset.StandardCharsets;

public class SummaryInfo {

    private final String elementName;
    private final String value;
    private final boolean dateTime;

    SummaryInfo(String elementName, String value, boolean dateTime) {
        this.elementName = elementName;
        this.value = value;
        this.dateTime = dateTime;
    }

    public String getElementName() {
        return elementName;
    }

    public boolean getIsValid() {
        return value != null;
    }

    public boolean isDateTimeType() {
        return dateTime;
    }

    public String getDateTime() {
        return dateTime ? value : null;
    }

    public byte[] getData() {
        return dateTime || value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }
}
