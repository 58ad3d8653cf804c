/* Stand-in for the host platform's kd.bos.id.IDService: unique, increasing ids in this JVM. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {
    private static final IDService instance = new IDService();

    private final AtomicLong last = new AtomicLong(System.currentTimeMillis());

    public static IDService get() {
        return instance;
    }

    public long genLongId() {
        return last.incrementAndGet();
    }
}
