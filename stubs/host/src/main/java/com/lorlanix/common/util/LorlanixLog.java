// Stand-in for the host server's named log categories.
package com.lorlanix.common.util;

public final class LorlanixLog {

    public static final Log system = LogFactory.getLog("lorlanix.system");
    public static final Log convert = LogFactory.getLog("lorlanix.convert");
    public static final Log store = LogFactory.getLog("lorlanix.store");
    public static final Log extensions = LogFactory.getLog("lorlanix.extensions");
    public static final Log security = LogFactory.getLog("lorlanix.security");
    public static final Log mailbox = LogFactory.getLog("lorlanix.mailbox");
    public static final Log smLog = LogFactory.getLog("lorlanix.sm");
    public static final Log test = LogFactory.getLog("lorlanix.test");
    public static final Log redolog = LogFactory.getLog("lorlanix.redolog");
    public static final Log smime = LogFactory.getLog("lorlanix.smime");
    public static final Log sync = LogFactory.getLog("lorlanix.sync");
    public static final Log account = LogFactory.getLog("lorlanix.account");
    public static final Log doc = LogFactory.getLog("lorlanix.doc");
    public static final Log calendar = LogFactory.getLog("lorlanix.calendar");
    public static final Log syncstate = LogFactory.getLog("lorlanix.syncstate");
    public static final Log ews = LogFactory.getLog("lorlanix.ews");
    public static final Log soap = LogFactory.getLog("lorlanix.soap");
    public static final Log misc = LogFactory.getLog("lorlanix.misc");

    private LorlanixLog() {
    }

    /** Log context of the current thread: the account and mailbox it works for. */
    public static void addMboxToContext(int mboxId) {
        org.apache.logging.log4j.ThreadContext.put("mid", Integer.toString(mboxId));
    }

    public static void addAccountNameToContext(String name) {
        org.apache.logging.log4j.ThreadContext.put("name", name);
    }

    /** Puts the client's address in the log context of the current thread. */
    public static void addIpToContext(String ip) {
        org.apache.logging.log4j.ThreadContext.put("ip", ip);
    }

    /** Puts the client's user agent in the log context of the current thread. */
    public static void addUserAgentToContext(String ua) {
        org.apache.logging.log4j.ThreadContext.put("ua", ua);
    }

    /** Puts the name and value in the log context of the current thread. */
    public static void addToContext(String name, String value) {
        org.apache.logging.log4j.ThreadContext.put(name, value);
    }

    public static void removeFromContext(String name) {
        org.apache.logging.log4j.ThreadContext.remove(name);
    }

    /** Puts the item that the current thread works on in its log context. */
    public static void addItemToContext(int itemId) {
        addToContext("item", Integer.toString(itemId));
    }

    public static void removeItemFromContext(int itemId) {
        removeFromContext("item");
    }

    /** Empties the log context of the current thread. */
    public static void clearContext() {
        org.apache.logging.log4j.ThreadContext.clearMap();
    }

    public static void removeAccountFromContext() {
        org.apache.logging.log4j.ThreadContext.remove("name");
        org.apache.logging.log4j.ThreadContext.remove("mid");
    }

    /** "name1=value1; name2=value2;" from alternating names and values. */
    public static String encodeAttrs(String[] args) {
        return encodeAttrs(args, null);
    }

    public static String encodeAttrs(String[] args, java.util.Map<String, String> extraAttrs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < args.length; i += 2) {
            sb.append(args[i]).append('=').append(args[i + 1]).append("; ");
        }
        if (extraAttrs != null) {
            extraAttrs.forEach((k, v) -> sb.append(k).append('=').append(v).append("; "));
        }
        return sb.toString().trim();
    }

    /** Logs at the level given to stderr, or as the log4j properties file says when there is one. */
    public static void toolSetupLog4j(String level, String propertiesFile) {
        if (propertiesFile != null && new java.io.File(propertiesFile).isFile()) {
            org.apache.log4j.PropertyConfigurator.configure(propertiesFile);
        } else {
            CliUtil.toolSetup(level);
        }
    }
}
