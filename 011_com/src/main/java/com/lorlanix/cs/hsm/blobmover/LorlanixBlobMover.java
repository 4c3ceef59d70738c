/*
 * Contract for a blob mover: set the batch size, run moveBlobs between volumes, and read progress
 * through getStatus.
 */
package com.lorlanix.cs.hsm.blobmover;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.hsm.BlobMoverStatus;
import com.lorlanix.cs.mailbox.MailItem;

import java.util.List;
import java.util.Set;

public interface LorlanixBlobMover {
	BlobMoverStatus getStatus();

	void setBatchSize(int size);

	BlobMoverStatus moveBlobs(String query, Set<MailItem.Type> types,
			List<Short> srcVolumeIds, short dstVolumeId, Long maxBytes, int mboxId, String accountId) throws ServiceException;

}
