package com.lorlanix.cs.hsm.blobmover;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.hsm.BlobMover;
import com.lorlanix.cs.volume.Volume;

public class BlobMoverFactory {

	/**
	 * Only INTERNAL to INTERNAL uses BlobMover. Every other pairing, including any EXTERNAL side,
	 * uses LorlanixBlobMoverImpl.
	 */
	public static LorlanixBlobMover getBlobMover(
			Volume.StoreType srcStoreType, Volume.StoreType dstStoreType)
			throws ServiceException {
		if (srcStoreType.equals(Volume.StoreType.INTERNAL)
				&& dstStoreType.equals(Volume.StoreType.INTERNAL)) {
			return new BlobMover();
		}
		return new LorlanixBlobMoverImpl();
	}
}
