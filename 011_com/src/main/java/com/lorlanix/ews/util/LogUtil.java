/*
 * Renders a throwable's stack trace as a string for logging.
 */
package com.lorlanix.ews.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {

    public static final String NEWLINE = System.getProperty("line.separator");

    public static String getStackTrace(Throwable e) {
        StringWriter stInStringWriter = new StringWriter();
        PrintWriter err = new PrintWriter(stInStringWriter);
        // The leading line separator makes the trace start on its own line when appended after
        // message text.
        err.print(NEWLINE);
        e.printStackTrace(err);
        return stInStringWriter.toString();
    }

}
