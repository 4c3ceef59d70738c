/*
 * Presents one status view over several child BlobMoverStatus objects, one for each blob mover
 * running in a session. Counts and byte totals are summed, mailbox counts are set unions, and
 * abort flags are ORed across children. Setters fan out to every child. Start date, destination
 * volume, query and maximum bytes come from the first child added, so children must be registered
 * through addStatusToWatch before those getters run, or Optional.get throws.
 */
package com.lorlanix.cs.hsm.blobmover;

import com.lorlanix.cs.hsm.BlobMoverStatus;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CombinedBlobMoverStatus extends BlobMoverStatus {
  /**
   * Keeps insertion order, so findFirst always yields the first child registered.
   */
  private Set<BlobMoverStatus> combineBlobMoverStatus = new CopyOnWriteArraySet<>();
  public void addStatusToWatch(BlobMoverStatus blobMoverStatus){
    combineBlobMoverStatus.add(blobMoverStatus);
  }

  @Override
  public Date getStartDate(){
    return combineBlobMoverStatus.stream().findFirst().get().getStartDate();
  }

  @Override
  public Date getEndDate(){
    // Null while any child has no end date yet, otherwise the latest child end date; an empty set
    // also gives null. Example: end dates of 10:00 and 10:05 give 10:05.
    boolean running = false;
    Date highestDate = null;
    for (BlobMoverStatus status:combineBlobMoverStatus){
      if (status.getEndDate() == null){
        running = true;
        break;
      }else {
        if (highestDate == null){
          highestDate = status.getEndDate();
        }
        if (highestDate.before(status.getEndDate())){
          highestDate = status.getEndDate();
        }
      }
    }
    if (!running){
      return highestDate;
    }
    return null;
  }
  @Override
  public short getDestVolumeId(){
    return  combineBlobMoverStatus.stream().findFirst().get().getDestVolumeId();
  }

  @Override
  public int getNumMailboxes(){
    // A set union, so a mailbox recorded by both the internal and external mover counts once:
    // {1,2} and {2,3} give 3.
    Set<Integer> integerSet = new HashSet<>();
    combineBlobMoverStatus.forEach((status)->{
      integerSet.addAll(status.getMailboxMoved());
    });
    return  integerSet.size();
  }

  @Override
  public int getNumBlobsMoved(){
    return combineBlobMoverStatus.stream().mapToInt(BlobMoverStatus::getNumBlobsMoved).sum();
  }

  @Override
  public int getTotalMailboxes(){
    Set<Integer> integerSet = new HashSet<>();
    combineBlobMoverStatus.forEach((status)->{
      integerSet.addAll(status.getMailboxToMove());
    });
    return  integerSet.size();
  }

  @Override
  public String getQuery(){
    return combineBlobMoverStatus.stream().findFirst().get().getQuery();
  }

  @Override
  public boolean wasAborted(){
    for (BlobMoverStatus status:combineBlobMoverStatus){
      if (status.wasAborted()){
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean shouldAbort(){
    for (BlobMoverStatus status:combineBlobMoverStatus){
      if (status.shouldAbort()){
        return true;
      }
    }
    return false;
  }

  @Override
  public Throwable getError(){
    // Every error found is attached as a suppressed exception of this fresh Throwable; callers get
    // null when there is none.
    Throwable throwable = new Throwable();
    boolean errorOccured = false;
    // The session's own error, as the adaptor sets it, counts with the children's.
    if (super.getError() != null){
      errorOccured = true;
      throwable.addSuppressed(super.getError());
    }
    for (BlobMoverStatus status:combineBlobMoverStatus){
      if (status.getError() != null){
        errorOccured = true;
        throwable.addSuppressed(status.getError());
      }
    }
    if (errorOccured){
      return throwable;
    }
    return null;
  }

  @Override
  public void incrementNumMoved(int numMoved) {
    // Credits only the first child; getNumBlobsMoved then adds that count to the other children's.
    combineBlobMoverStatus.stream().findFirst().ifPresent((blobMoverStatus)-> blobMoverStatus.incrementNumMoved(numMoved));
  }

  @Override
  public void setShouldAbort(boolean shouldAbort) {
    combineBlobMoverStatus.forEach((blobMoverStatus)-> blobMoverStatus.setShouldAbort(shouldAbort));
  }

  @Override
  public void setEndDate() {
    combineBlobMoverStatus.forEach((blobMoverStatus)-> blobMoverStatus.setEndDate());
  }

  @Override
  public void setWasAborted(boolean wasAborted) {
    combineBlobMoverStatus.forEach((blobMoverStatus)-> blobMoverStatus.setWasAborted(wasAborted));
  }

  @Override
  public void setMaxBytes(long maxBytes) {
    // Stored on this object as well, but getMaxBytes reads the first child instead.
    super.setMaxBytes(maxBytes);
    combineBlobMoverStatus.forEach((blobMoverStatus)-> blobMoverStatus.setMaxBytes(maxBytes));
  }

  @Override
  public long getMaxBytes() {
      return combineBlobMoverStatus.stream().findFirst().get().getMaxBytes();
  }

  @Override
  public long getNumBytesMoved() {
    return combineBlobMoverStatus.stream().mapToLong(BlobMoverStatus::getNumBytesMoved).sum();
  }
}
