package com.lorlanix.cs.license.usageCollection;

import com.lorlanix.common.util.LorlanixLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Utility class for dumping account data to CSV files.
 */
public class AccountDumpUtil {

    // Constants for file naming and directory structure
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd-HH-mm-ss");
    private static final String BASE_DIR = "/opt/lorlanix/data";
    private static final String ZURM_DIR = "zurm";
    private static final String FILE_PREFIX = "zurm-mailboxes-";
    private static final String FILE_EXT = ".csv";

    /**
     * Dumps account data to a CSV file.
     *
     * @param mailboxes a map of email addresses to MailboxVO objects
     */
    public void dumpAccounts(Map<String, MailboxVO> mailboxes) {
        // With no mailboxes nothing is created on disk, not even the directory, and only an info
        // line is logged.
        if (mailboxes == null || mailboxes.isEmpty()) {
            LorlanixLog.system.info("No mailbox data available to dump.");
            return;
        }

        // The file name has one-second resolution, and FileWriter truncates, so a second dump
        // within the same second replaces the first file.
        String timestamp = SDF.format(new Timestamp(System.currentTimeMillis()));
        try {
            // Create directory if it doesn't exist
            File dumpDir = new File(BASE_DIR, ZURM_DIR);
            // mkdirs is tried only when the directory is missing; if that fails, no file is
            // written.
            if (!dumpDir.exists() && !dumpDir.mkdirs()) {
                LorlanixLog.system.error("Failed to create dump directory '{}'. Please ensure it exists with root-level permissions.",
                        dumpDir.getAbsolutePath());
                return;
            }

            // Construct the file name and ensure the parent directory exists
            File dumpFile = new File(dumpDir, FILE_PREFIX + timestamp + FILE_EXT);
            LorlanixLog.system.info("Writing mailbox usage data to file '{}'.", dumpFile.getAbsolutePath());
            dumpFile.getParentFile().mkdirs();

            // Write data to CSV file using try-with-resources for cleaner resource management
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(dumpFile))) {
                // Each row comes from MailboxVO.toString(), so its fields have to come in this
                // header's order.
                writer.write("email,domain, cos, CustomerCOS, lorlanixFeatureMAPIConnectorEnabled, lorlanixFeatureMobileSyncEnabled, " +
                        "lorlanixArchiveEnabled, lorlanixFeatureConversationsEnabled, lorlanixFeatureTaggingEnabled, " +
                        "lorlanixFeatureAdvancedSearchEnabled, lorlanixAttachmentsIndexingEnabled, lorlanixFeatureViewInHtmlEnabled, " +
                        "lorlanixFeatureGroupCalendarEnabled, lorlanixFreebusyExchangeURL, lorlanixFeatureSharingEnabled, " +
                        "lorlanixFeatureTasksEnabled, lorlanixFeatureBriefcasesEnabled, lorlanixFeatureSMIMEEnabled, " +
                        "lorlanixFeatureVoiceEnabled, lorlanixFeatureManageZimlets, lorlanixFeatureCalendarEnabled, lorlanixFeatureEwsEnabled");
                writer.newLine();
                // Write each MailboxVO object to the file
                for (MailboxVO mailbox : mailboxes.values()) {
                    writer.write(mailbox.toString());
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            // The error is logged, not rethrown; any rows written before the failure stay in the
            // file.
            LorlanixLog.system.error("Error writing accounts csv files ", e);
        }
    }
}
