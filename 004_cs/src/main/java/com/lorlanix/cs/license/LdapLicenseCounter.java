/*
 * Caches three license counts (user accounts, archiving accounts and X accounts) in atomic longs
 * and refreshes them from LDAP on a single daemon thread. start schedules the first count 10
 * seconds later. Each CountTask schedules its successor, which keeps a self-renewing chain
 * running. count cancels queued tasks and runs one at once. An optional Listener can skip a run,
 * which is then retried an hour later, and it is told when each run ends. The inc and dec methods
 * adjust the cache between refreshes.
 */
package com.lorlanix.cs.license;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Log;
import com.lorlanix.common.util.LogFactory;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.ldap.LdapProv;
import com.lorlanix.soap.admin.type.CountObjectsType;

import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class LdapLicenseCounter implements LicenseCounter {
  private static final Log LOG = LogFactory.getLog(LdapLicenseCounter.class);

  private final Provisioning prov = Provisioning.getInstance();

  private ScheduledThreadPoolExecutor executor;
  private Listener listener;

  /**
   * -1 means the count has not been loaded yet; the getters return it as is until the first query
   * succeeds.
   */
  private final AtomicLong accountCount = new AtomicLong(-1);
  private final AtomicLong archivingCount = new AtomicLong(-1);
  private final AtomicLong lorlanixXAccountCount = new AtomicLong(-1);

  /** in seconds */
  private long interval = 3600;

  @Override
  public void start() {
    Preconditions.checkState(executor == null, "LicenseCounter has already started");
    // One worker thread means count tasks never run at the same time. The daemon flag keeps the
    // thread from holding the JVM open.
    executor = new ScheduledThreadPoolExecutor(1,
        new ThreadFactoryBuilder().setNameFormat("LicenseCounter").setDaemon(true).build(),
        new ThreadPoolExecutor.AbortPolicy());
    executor.schedule(new CountTask(), 10, TimeUnit.SECONDS);
  }

  @Override
  public void count() {
    Preconditions.checkState(executor != null, "LicenseCounter has not started yet");

    // Queued scheduled tasks are cancelled without interrupting one that is already running, so
    // the immediate task below replaces the pending run instead of adding a second chain.
    for (Runnable task : executor.getQueue()) {
      ((ScheduledFuture<?>)task).cancel(false);
    }

    try {
      executor.schedule(new CountTask(), 0, TimeUnit.SECONDS);
    } catch (RejectedExecutionException e) {
      LOG.warn("The other LicenseCounter task is already running", e);
    }
  }

  @Override
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * The stored value is used as the delay, in seconds, when CountTask schedules its successor; it
   * applies from the next reschedule.
   */
  @Override
  public void setInterval(long ms) {
    interval = ms;
  }

  @Override
  public long getAccountCount() {
    return accountCount.get();
  }

  @Override
  public long getArchvingCount() {
    return archivingCount.get();
  }

  @Override
  public long getLorlanixXAccountCount() {
    return lorlanixXAccountCount.get();
  }

  /**
   * Adjusts the cached value only; the next successful query overwrites it with the LDAP count.
   * Incrementing from the initial -1 gives 0.
   */
  @Override
  public void incAccountCount() {
    accountCount.incrementAndGet();
  }

  @Override
  public void decAccountCount() {
    accountCount.decrementAndGet();
  }

  @Override
  public void incArchivingCount() {
    archivingCount.incrementAndGet();
  }

  @Override
  public void decArchivingCount() {
    archivingCount.decrementAndGet();
  }

  /**
   * Only an LdapProv provisioning can count objects; any other class makes the run fail with a
   * ServiceException, which CountTask logs.
   */
  private void query() throws ServiceException {
    if (!(prov instanceof LdapProv)) {
      throw ServiceException.FAILURE(
          "Not supported provisioning class: "
              + prov.getClass().getCanonicalName(), null);
    }
    LdapProv ldapProv = (LdapProv) prov;

    long accounts = ldapProv.countObjects(CountObjectsType.internalUserAccount, null, null);
    long archiving = ldapProv.countObjects(CountObjectsType.internalArchivingAccount, null, null);

    // Both counts are fetched before either is stored, so if either of the first two queries
    // throws, no cached count changes.
    accountCount.set(accounts);
    archivingCount.set(archiving);
    // Counted after the two above, so a failure here leaves them updated.
    lorlanixXAccountCount.set(ldapProv.countObjects(CountObjectsType.internalUserAccountX, null, null));
  }

  /**
   * Each instance runs once; continuing the refresh cycle depends on run scheduling a new task.
   */
  private class CountTask extends TimerTask {
    @Override
    public void run() {
      // A veto from the listener skips the query and afterCount, and the retry uses a fixed hour
      // instead of interval.
      if (listener != null && !listener.beforeCount(LdapLicenseCounter.this)) {
        LOG.info("Disabled");
        executor.schedule(new CountTask(), 3600, TimeUnit.SECONDS); // retry in 1 hour
        return;
      }

      LOG.info("Begin account=%d,archiving=%d",
          new Object[]{getAccountCount(), getArchvingCount()});
      try {
        query();
      } catch (Throwable e) {
        LOG.error(e.getMessage(), e);
      } finally {
        if (listener != null) {
          listener.afterCount(LdapLicenseCounter.this);
        }
        executor.schedule(new CountTask(), interval, TimeUnit.SECONDS);
      }
      LOG.info("End account=%d,archiving=%d,next=%d",
          new Object[]{getAccountCount(), getArchvingCount(), interval});
    }
  }
}
