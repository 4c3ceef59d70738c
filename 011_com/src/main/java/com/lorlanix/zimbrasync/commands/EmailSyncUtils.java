package com.lorlanix.zimbrasync.commands;

import com.lorlanix.cs.mime.MPartInfo;

public class EmailSyncUtils {
    /**
     * The part's parent must be non-null. A null grandparent means the part sits directly under
     * the root part.
     */
    public static boolean isTopLevelAttachment(MPartInfo part) {
        if (part.isFilterableAttachment() &&
        	part.getParent().getParent() == null) {
        	return true;
        }
        return false;
    }
}
