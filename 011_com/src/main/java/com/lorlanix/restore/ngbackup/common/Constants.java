/*
 * Holds string and number constants for the restore command: its name, usage text and option
 * names, message texts, file and directory names of the backup layout, JSON keys of item metadata,
 * account attribute names and session status keys.
 */
package com.lorlanix.restore.ngbackup.common;

public class Constants {

    /*
     Constants for the zm-restore-ng-backup extension.
    */
    public static final String EXTENSION_NAME = "zm-restore-ng-backup";
    // zmrestorengbackup command usage
    public static final String ZM_RESTORE_NG_BACKUP_CMD_USAGE = "Restore account from NG backup data";
    // zmrestorengbackup command example
    public static final String ZM_RESTORE_NG_BACKUP_EXAMPLE = "usage example - " +
    		"restores emails and documents for account abc@test.com to restore_abc@test.com : \n " + 
            "       zmrestorengbackup -a abc@test.com -pre restore -itr MESSAGE DOCUMENT -dir /opt/lorlanix/mybackup/ \n";
    // zmrestorengbackup command arguments
    public static final String CLI_UTIL_NAME = "zmrestorengbackup";
    /**
     * Each option comes as a short name, long name and description triplet.
     */
    public static final String CLI_UTIL_OPTION_ACCOUNT_TO_RECOVER_SHORT = "a";
    public static final String CLI_UTIL_OPTION_ACCOUNT_TO_RECOVER_LONG = "account";
    public static final String CLI_UTIL_OPTION_ACCOUNT_TO_RECOVER_DESC =
            "Account email addresses, separated by white space or \"all\" " +
            "for restoring all accounts. Required.";
    public static final String CLI_UTIL_OPTION_NG_BACKUP_DIR_PATH_NAME_SHORT = "dir";
    public static final String CLI_UTIL_OPTION_NG_BACKUP_DIR_PATH_NAME_LONG = "ngbkdir";
    public static final String CLI_UTIL_OPTION_NG_BACKUP_DIR_PATH_NAME_DESC = "NG Backup extracted directory path";
    public static final String CLI_UTIL_OPTION_ITEMS_TO_RECOVER_SHORT = "itr";
    public static final String CLI_UTIL_OPTION_ITEMS_TO_RECOVER_LONG = "itemstorecover";
    /**
     * The words ALL, MESSAGE and DOCUMENT here match the constants of ItemToRecover.
     */
    public static final String CLI_UTIL_OPTION_ITEMS_TO_RECOVER_DESC =
            "Items to recover, either white space separated values DOCUMENT MESSAGE or ALL";
    public static final String CLI_UTIL_OPTION_PREFIX_ACCOUNT_NAME_SHORT = "pre";
    public static final String CLI_UTIL_OPTION_PREFIX_ACCOUNT_NAME_LONG = "prefix";
    public static final String CLI_UTIL_OPTION_PREFIX_ACCOUNT_NAME_DESC =
            "Restore to a new target account. " +
            		"A prefix is prepended to the original account names. " +
            		"Example: abc@test.com will restored as <prefix>_abc@test.com";

    public static final String ACCOUNT_NOT_EXIST = "Account doesn't exist in NG backup";
    public static final String ACCOUNT_ALREADY_EXIST = "email address already exists";
    public static final String DOCUMENT_ALREADY_EXIST = "document already exists";
    public static final String NO_DOMAIN_EXIST = "no such domain";
    public static final String ENV_LOG_PATH = "/opt/lorlanix/log/";
    /**
     * Begins with a hyphen, so it forms a file name only when appended to another string.
     */
    public static final String SESSIONS_JSON_FILE = "-ngrestore-session.json";
    public static final String FOLDER_NAME = "Recovery";
    /**
     * The standard MIME type of an email message.
     */
    public static final String MSG_CONTENT_TYPE = "message/rfc822";
    public static final int DIRECTORY_OFFSET = 2;
    /**
     * Entries under an items bucket whose names end with this are skipped when item ids are
     * collected.
     */
    public static final String DEL_EXT = ".del";
    public static final String PATH_SEPARATOR = "/";
    /**
     * Has slashes at both ends because it is concatenated directly between a base path and a
     * bucket name; PATH_SEPARATOR then goes between bucket and id, as in /items/34/1234.
     */
    public static final String ITEMS_DIR = "/items/";
    //item json metadata jsonobject
    public static final String DIGEST = "digest";
    /**
     * TYPE and META_DATA, like DIGEST, are keys read from an item's JSON state, each cast to a
     * string.
     */
    public static final String TYPE = "type";
    public static final String META_DATA = "metadata";
    public static final String SPACE = " ";
    // Account attributes
    public static final String A_ACCOUNTS = "accounts";
    /**
     * These names are passed to Paths.get as single path segments, so they carry no separators.
     */
    public static final String A_ACCOUNT_INFO = "account_info";
    public static final String A_ITEMS = "items";
    public static final String A_LORLANIX_ID = "lorlanixId";
    public static final String A_PASSWORD = "userPassword";
    // restore session status
    public static final String EMAILS_RESTORED = "emails";
    public static final String DOCUMENTS_RESTORED = "documents";
}
