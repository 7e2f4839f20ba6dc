package io.pelvilin.equation.internal;

import java.util.concurrent.locks.ReentrantLock;

// One reentrant lock shared by all instances, as callers create a LockImpl per decryption.
public class LockImpl {

    private static final ReentrantLock LOCK = new ReentrantLock();

    public Held acquire() {
        LOCK.lock();
        return LOCK::unlock;
    }

    public interface Held extends AutoCloseable {
        void close();
    }
}
