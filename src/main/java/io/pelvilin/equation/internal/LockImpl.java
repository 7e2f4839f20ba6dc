package io.pelvilin.equation.internal;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Serialises libsignal store access; usable as {@code try (var l = lock.acquire()) { ... }}. All instances share one
 * reentrant lock, because callers create a new LockImpl per decryption while the sender encrypts with its own.
 */
public class LockImpl {

    private static final ReentrantLock LOCK = new ReentrantLock();

    public Held acquire() {
        LOCK.lock();
        return LOCK::unlock;
    }

    public interface Held extends AutoCloseable {
        @Override
        void close();
    }
}
