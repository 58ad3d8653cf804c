/* Stand-in for the host platform's kd.bos.mq.MessageAcker. */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
