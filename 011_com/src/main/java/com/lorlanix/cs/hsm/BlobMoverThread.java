package com.lorlanix.cs.hsm;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Log;
import com.lorlanix.common.util.LogFactory;
import com.lorlanix.cs.hsm.blobmover.LorlanixBlobMover;
import com.lorlanix.cs.hsm.blobmover.LorlanixBlobMoverAdaptor;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.util.Lorlanix;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for running BlobMover in its own thread.
 */
public class BlobMoverThread implements Runnable {
    public static class Parameters {
        public Set<MailItem.Type> types;
        public String query;
    }

    private static final Log mLog = LogFactory.getLog(BlobMoverThread.class);
    private static BlobMoverThread sThread;
    private static BlobMoverStatus sStatus;
    private List<Short> mSourceVolumeIds;
    private short mDestVolumeId;
    Collection<Parameters> mPolicy;
    private LorlanixBlobMover mMover;

    private BlobMoverThread(Collection<Parameters> policy, List<Short> sourceVolumeIds,
                            short destinationVolumeId) throws ServiceException {
        if (LC.lorlanix_hybrid_blob_mover_enabled.booleanValue()) {
            mMover = new LorlanixBlobMoverAdaptor();
        } else {
            mMover = new BlobMover();
        }
        mPolicy = policy;
        mSourceVolumeIds = sourceVolumeIds;
        mDestVolumeId = destinationVolumeId;
    }



    /**
     * Starts the thread.  Only one thread may be started at a time, so this function
     * throws an error if a BlobMoverThread is already running.
     */
    public synchronized static void startThread(Collection<Parameters> policy,
                                                List<Short> sourceVolumeIds,
                                                short destinationVolumeId) throws ServiceException {
            if (isRunning()) {
                throw ServiceException.FAILURE("Attempted to start a second BlobMover thread.", null);
            }
            sThread = new BlobMoverThread(policy, sourceVolumeIds, destinationVolumeId);
            // The status is taken before the thread starts, so getLatestStatus and abort can use
            // it at once. It stays readable after the run ends.
            sStatus = sThread.mMover.getStatus();
            Thread thread = new Thread(sThread);
            thread.setName("BlobMover");
            thread.start();
    }

    /**
     * Gets the status of the most recently started BlobMover thread, or
     * 'null' if no BlobMover thread has been started yet.
     */
    public synchronized static BlobMoverStatus getLatestStatus() {
        return sStatus;
    }

    public synchronized static boolean isRunning() {
        return sThread != null;
    }

    /**
     * Sets the abort flag for the currently running BlobMover thread.
     * If no BlobMover thread is currently running, this method will do nothing.
     * 
     * @return 'true' if the abort flag was set, 'false' otherwise.
     */
    public synchronized static boolean abort() {
        if (isRunning()) {
            // Abort only sets a flag on the shared status; the thread is not interrupted and keeps
            // running until the mover acts on the flag.
            sStatus.setShouldAbort(true);
            return true;
        } else {
            return false;
        }
    }

    public void run() {
        try {
            // Each policy entry is a separate move pass, run in collection order. An exception
            // stops all remaining entries.
            for (Parameters p : mPolicy) {
            	mLog.debug("Calling BlobMover for types %s, query %s.", MailItem.Type.toString(p.types), p.query);
            	mMover.moveBlobs(p.query, p.types, mSourceVolumeIds, mDestVolumeId, null, 0, null);
            }
        } catch (Throwable t) {
            // An OutOfMemoryError halts the server instead of being recorded as the run's error.
            if (t instanceof OutOfMemoryError) {
                Lorlanix.halt("OutOfMemoryError occurred while running BlobMover", t);
            }
            mMover.getStatus().setError(t);
            com.lorlanix.cs.hsm.util.Log.hsm.error("An error occurred while running BlobMover", t);
        } finally {
            // Clearing the slot under the class lock lets startThread run again. Doing it in
            // finally means a failed run never blocks later starts.
            synchronized (BlobMoverThread.class) {
                sThread = null;
            }
        }
    }
}
