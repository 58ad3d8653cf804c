/* Stand-in for the host platform's kd.bos.db.tx.TX: one transaction per thread, in memory. */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TX {
    private static final ThreadLocal<TXContext> current = new ThreadLocal<>();
    private static final AtomicLong ids = new AtomicLong();

    /**
     * The open transaction of this thread, opened with a new id if none is open.
     */
    public static TXContext __getTXContext() {
        TXContext context = current.get();
        if (context == null) {
            context = new TXContext(ids.incrementAndGet());
            current.set(context);
        }
        return context;
    }

    public static String getWrittenRouteKey() {
        TXContext context = current.get();
        return context == null ? null : context.writtenRouteKey;
    }

    public static void addCommitListener(CommitListener listener) {
        __getTXContext().listeners.add(listener);
    }

    public static class TXContext {
        private final long id;
        private final List<CommitListener> listeners = new ArrayList<>();
        private String writtenRouteKey;

        TXContext(long id) {
            this.id = id;
        }

        public long id() {
            return id;
        }

        public void setWrittenRouteKey(String writtenRouteKey) {
            this.writtenRouteKey = writtenRouteKey;
        }

        public void commit() {
            listeners.forEach(CommitListener::onCommitted);
            current.remove();
        }

        public void rollback() {
            listeners.forEach(CommitListener::onRollbacked);
            current.remove();
        }
    }
}
