/*
 * Turns the boolean rules into exceptions. Each method runs a new rule on one path and returns
 * quietly when it passes. Otherwise it logs the rule's reason and throws a permission-denied
 * ServiceException carrying that reason.
 */
package com.lorlanix.restore.ngbackup.validation;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;

public class FileValidation {

    public static void validateFile(String filePath) throws ServiceException {
        // A new rule per call means its failure reason is never shared with other callers.
        Rule fileRule = new FileRule();
        if (fileRule.execute(filePath)){
            return;
        }
        else {
            LorlanixLog.extensions.error("Validation failed for: %s .", fileRule.getMessage());
            throw ServiceException.PERM_DENIED(fileRule.getMessage());
        }
    }

    public static void validateDirectory(String filePath) throws ServiceException {
        Rule directoryRuleRule = new DirectoryRule();
        if (directoryRuleRule.execute(filePath)){
            return;
        }
        else {
            LorlanixLog.extensions.error("Validation failed for : %s", directoryRuleRule.getMessage());
            throw ServiceException.PERM_DENIED(directoryRuleRule.getMessage());
        }
    }
}
