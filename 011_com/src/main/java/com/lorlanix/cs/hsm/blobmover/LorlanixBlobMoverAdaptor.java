/*
 * Runs one HSM session over every mailbox. It splits the source volumes into external and
 * non-external groups and gives each group its own mover from BlobMoverFactory. Both movers'
 * statuses go into one CombinedBlobMoverStatus, which getStatus and moveBlobs return. blobMovement
 * then calls each mover for each mailbox in turn and checks for an abort request before each one.
 * The finally block in moveBlobs closes the session whether or not it failed.
 */
package com.lorlanix.cs.hsm.blobmover;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.hsm.BlobMoverStatus;
import com.lorlanix.cs.hsm.util.BlobMoverHelper;
import com.lorlanix.cs.hsm.util.Log;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.volume.Volume;
import com.lorlanix.cs.volume.VolumeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LorlanixBlobMoverAdaptor implements LorlanixBlobMover {

	private CombinedBlobMoverStatus combinedBlobMoverStatus;
	private int batchSize;
	public LorlanixBlobMoverAdaptor() throws ServiceException {
		combinedBlobMoverStatus = new CombinedBlobMoverStatus();
		// Default batch size comes from the local server's HSM setting; setBatchSize can replace
		// it before moveBlobs passes it to the movers.
		batchSize = Provisioning.getInstance().getLocalServer().getHsmBatchSize();
	}
	@Override
	public BlobMoverStatus getStatus() {
		return combinedBlobMoverStatus;
	}

	@Override
	public void setBatchSize(int size) {
		this.batchSize = size;
	}

	@Override
	public BlobMoverStatus moveBlobs(String query, Set<MailItem.Type> types,
			List<Short> srcVolumeIds, short dstVolumeId, Long maxBytes, int mboxId, String accountId) throws ServiceException {
		// Every source volume whose store type is not EXTERNAL joins the internal group.
		List<Short> internalSrcVolumeId = new ArrayList<>();
		List<Short> externalSrcVolumeId = new ArrayList<>();
		VolumeManager volumeManager = VolumeManager.getInstance();
		Volume dstVolume = volumeManager.getVolume(dstVolumeId);
		for (Short srcVolumeId : srcVolumeIds) {
			Volume srcVolume = volumeManager.getVolume(srcVolumeId);
			if (srcVolume.getStoreType() == Volume.StoreType.EXTERNAL) {
				externalSrcVolumeId.add(srcVolumeId);
			} else {
				internalSrcVolumeId.add(srcVolumeId);
			}
		}
		int[] mailboxIdList;
		try {
		  mailboxIdList = MailboxManager.getInstance().getMailboxIds();
      // The same id set seeds both movers' to-move lists, so the combined total counts distinct
      // mailboxes.
      Set<Integer> set = new HashSet<>();
      for (int mId: mailboxIdList){
        set.add(mId);
      }
      LorlanixBlobMover internalLorlanixBlobMover = null, externalLorlanixBlobMover = null;
      // The internal mover registers first, so the combined status's first-child getters report
      // its values; with only external volumes, the external mover's status comes first.
      if (!internalSrcVolumeId.isEmpty()){
        Volume.StoreType srcInternalStoreType = volumeManager.getVolume(internalSrcVolumeId.get(0)).getStoreType();
        internalLorlanixBlobMover = BlobMoverFactory.getBlobMover(srcInternalStoreType,
                                                                dstVolume.getStoreType());
        internalLorlanixBlobMover.getStatus().setTotalMailboxes(mailboxIdList.length);
        internalLorlanixBlobMover.getStatus().addMailboxToMove(set);
        internalLorlanixBlobMover.setBatchSize(batchSize);
        combinedBlobMoverStatus.addStatusToWatch(internalLorlanixBlobMover.getStatus());
      }
      if (!externalSrcVolumeId.isEmpty()){
        Volume.StoreType srcExternalStoreType = volumeManager.getVolume(externalSrcVolumeId.get(0)).getStoreType();
        externalLorlanixBlobMover = BlobMoverFactory.getBlobMover(srcExternalStoreType,
                                                                dstVolume.getStoreType());
        externalLorlanixBlobMover.getStatus().setTotalMailboxes(mailboxIdList.length);
        externalLorlanixBlobMover.getStatus().addMailboxToMove(set);
        externalLorlanixBlobMover.setBatchSize(batchSize);
        combinedBlobMoverStatus.addStatusToWatch(externalLorlanixBlobMover.getStatus());
      }
			// Maps mailbox id to account id; a mailbox missing from the map passes a null account
			// to the movers.
			Map<Integer, String> mailboxesAndAccounts = BlobMoverHelper.getAccountIdMap();
			blobMovement(mailboxIdList, query, types, dstVolumeId, maxBytes,
          internalLorlanixBlobMover, externalLorlanixBlobMover,
          internalSrcVolumeId, externalSrcVolumeId, mailboxesAndAccounts);

		}catch (ServiceException e){
			// A failure while preparing the session marks it aborted and stores the error on the
			// combined status itself, where its getError picks it up.
			combinedBlobMoverStatus.setWasAborted(true);
			combinedBlobMoverStatus.setError(e);
			Log.hsm.error("unable to move blobs from srcVolume %s to dstVolume %s", srcVolumeIds, dstVolumeId, e);
		} finally {
			// Runs on success and on failure: clears any pending abort request, stamps an end date
			// on every child so getEndDate stops returning null, and removes the account from the
			// log context.
			combinedBlobMoverStatus.setShouldAbort(false);
			combinedBlobMoverStatus.setEndDate();
			LorlanixLog.removeAccountFromContext();
			Log.hsm.info("Finished moving blobs for all mailboxes.");
		}
		return combinedBlobMoverStatus;
	}

	private void blobMovement(int[] mboxIds, String query, Set<MailItem.Type> types,
	                               short dstVolumeId, Long maxBytes, LorlanixBlobMover internalLorlanixBlobMover,
	                               LorlanixBlobMover externalLorlanixBlobMover, List<Short> internalSrcVolumeId,
	                               List<Short> externalSrcVolumeId, Map<Integer, String> mailboxesAndAccounts) throws ServiceException {
		int mboxId = 0;
		for (int i = 0; i < mboxIds.length; i++){
			// Any child asked to abort stops the loop before the next mailbox; every child is then
			// marked aborted and its request cleared, and i is the number of mailboxes already
			// handled.
			if (combinedBlobMoverStatus.shouldAbort()) {
				combinedBlobMoverStatus.setWasAborted(true);
				combinedBlobMoverStatus.setShouldAbort(false);
				Log.hsm.debug("Aborting BlobMover session after mailbox count: %d", i);
				break;
			}
			try {
				mboxId = mboxIds[i];
				if (internalLorlanixBlobMover != null) {
					BlobMoverStatus blobMoverStatus = internalLorlanixBlobMover.moveBlobs(query, types,
							internalSrcVolumeId, dstVolumeId, maxBytes, mboxId, mailboxesAndAccounts.get(mboxId));
					// Recorded only after the mover returns, so getNumMailboxes counts the
					// mailboxes this mover finished.
					blobMoverStatus.addMovedMailboxId(mboxId);
				}
				if (externalLorlanixBlobMover != null) {
					BlobMoverStatus blobMoverStatus = externalLorlanixBlobMover.moveBlobs(query, types,
							externalSrcVolumeId, dstVolumeId, maxBytes, mboxId, mailboxesAndAccounts.get(mboxId));
					blobMoverStatus.addMovedMailboxId(mboxId);
				}
			} catch (ServiceException e){
				// A failure in one mailbox marks the session aborted and stores the error, but the
				// loop goes on to the next mailbox.
				combinedBlobMoverStatus.setWasAborted(true);
				combinedBlobMoverStatus.setError(e);
				Log.hsm.error("unable to move blobs for mailbox %d", mboxId, e);
			}
		}
	}
}
