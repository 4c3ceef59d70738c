package com.lorlanix.cs.license.usageCollection;

import com.lorlanix.common.util.LorlanixLog;

import java.util.HashMap;

/**
 * A class to manage a collection of mailboxes and provide functionality for CSV data dumping.
 */
public class AccountsCsv {
    private HashMap<String, MailboxVO> mailboxes;

    /**
     * Constructor initializes an empty mailboxes collection.
     */
    public AccountsCsv() {
        this.mailboxes = new HashMap<>();
    }

    /**
     * Adds a mailbox to the collection.
     *
     * @param email The email address of the account
     * @param mbox The mailbox object containing account details
     */
    public void addAccount(String email, MailboxVO mbox) {
        // A repeated email replaces the earlier mailbox, so each address yields one CSV row.
        mailboxes.put(email, mbox);
    }

    /**
     * Returns the collection of mailboxes.
     *
     * @return HashMap containing all mailboxes
     */
    public HashMap<String, MailboxVO> getMailboxes() {
        // This is the live map, so changes made by callers show up in the next dump.
        return mailboxes;
    }

    /**
     * Executes the CSV dump operation for all mailboxes.
     * Logs an error if the dump operation fails.
     */
    public void executeCSVDump() {
        // Catching Exception keeps runtime failures, for example from toString(), away from the
        // caller; dumpAccounts already logs IOException.
        try {
            AccountDumpUtil dumpUtil = new AccountDumpUtil();
            dumpUtil.dumpAccounts(getMailboxes());
        } catch (Exception e) {
            LorlanixLog.system.error("Failed to output mailboxes to file: ", e);
        }
    }
}
