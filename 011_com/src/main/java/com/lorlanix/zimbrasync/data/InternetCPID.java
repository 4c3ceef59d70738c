package com.lorlanix.zimbrasync.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Windows code page identifiers, which Email's InternetCPID names the character set of a message
 * with.
 */
public class InternetCPID {

    /**
     * The identifier of UTF-8, also given for a character set that is not in the table.
     */
    private static final int UTF_8 = 65001;

    private static final Map<String, Integer> CODE_PAGES = new HashMap<String, Integer>();

    static {
        CODE_PAGES.put("utf-8", UTF_8);
        CODE_PAGES.put("utf-16", 1200);
        CODE_PAGES.put("us-ascii", 20127);
        CODE_PAGES.put("iso-8859-1", 28591);
        CODE_PAGES.put("iso-8859-2", 28592);
        CODE_PAGES.put("iso-8859-5", 28595);
        CODE_PAGES.put("iso-8859-7", 28597);
        CODE_PAGES.put("iso-8859-15", 28605);
        CODE_PAGES.put("windows-1250", 1250);
        CODE_PAGES.put("windows-1251", 1251);
        CODE_PAGES.put("windows-1252", 1252);
        CODE_PAGES.put("koi8-r", 20866);
        CODE_PAGES.put("shift_jis", 932);
        CODE_PAGES.put("iso-2022-jp", 50220);
        CODE_PAGES.put("euc-jp", 51932);
        CODE_PAGES.put("gb2312", 936);
        CODE_PAGES.put("big5", 950);
        CODE_PAGES.put("euc-kr", 51949);
        CODE_PAGES.put("ks_c_5601-1987", 949);
    }

    public static int getInternetCPID(String charset) {
        Integer cpid = charset == null ? null : CODE_PAGES.get(charset.toLowerCase(Locale.ENGLISH));
        return cpid == null ? UTF_8 : cpid;
    }
}
