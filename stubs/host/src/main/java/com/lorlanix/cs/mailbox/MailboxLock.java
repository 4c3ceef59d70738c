// Stand-in for the host server's mailbox lock.
package com.lorlanix.cs.mailbox;

import java.util.concurrent.locks.ReentrantLock;

public class MailboxLock {

    private final ReentrantLock lock = new ReentrantLock();

    public void lock() {
        lock.lock();
    }

    /** Takes the lock, for writing or for reading: this stand-in has one lock for both. */
    public void lock(boolean write) {
        lock.lock();
    }

    public void release() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
