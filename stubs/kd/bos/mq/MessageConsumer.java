/* Stand-in for the host platform's kd.bos.mq.MessageConsumer. */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);

    /**
     * Null unless the consumer names a route key.
     */
    default String getRouteKey() {
        return null;
    }
}
