/*
 * Runs actions under striped locks chosen by byte-array content, inside a shared read-write lock.
 * Per-key actions hold the read lock plus the one stripe picked by the key's hash, so keys in
 * different stripes run in parallel. Global actions hold the write lock and so exclude every
 * per-key action.
 */
package kd.bos.fake.redis.ehcache;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

class SegmentExecutor {
    private final ReentrantReadWriteLock globalLock = new ReentrantReadWriteLock();

    private final ReentrantLock[] segmentLocks;

    /**
     * A zero segmentCount makes every withKey call throw ArithmeticException from the modulo.
     */
    public SegmentExecutor(int segmentCount) {
        this.segmentLocks = initLocks(segmentCount);
    }

    private ReentrantLock[] initLocks(int segmentCount) {
        ReentrantLock[] target = new ReentrantLock[segmentCount];
        for (int i = 0; i < target.length; i++) {
            target[i] = new ReentrantLock();
        }

        return target;
    }

    private int index(byte[] key) {
        // Masking the sign bit keeps the index non-negative: a hash of -1 becomes 2147483647,
        // which with 16 segments gives 15.
        return (Arrays.hashCode(key) & 0x7fffffff) % this.segmentLocks.length;
    }

    public <T> T withKey(byte[] key, Supplier<T> action) {
        this.globalLock.readLock().lock();
        try {
            ReentrantLock lock = this.segmentLocks[index(key)];
            lock.lock();
            try {
                return action.get();
            } finally {
                lock.unlock();
            }
        } finally {
            this.globalLock.readLock().unlock();
        }
    }

    public <T> T withGlobalLock(Supplier<T> action) {
        this.globalLock.writeLock().lock();
        try {
            return action.get();
        } finally {
            this.globalLock.writeLock().unlock();
        }
    }

    public void withGlobalLock(Runnable action) {
        withGlobalLock(() -> {
            action.run();
            return null;
        });
    }
}
