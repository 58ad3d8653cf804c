/* Stand-in for the host platform's kd.bos.mq.MessagePublisher. */
package kd.bos.mq;

public interface MessagePublisher {
    void publish(byte[] body);

    void publish(String body);

    void publish(Object body);

    void publishInDbTranscation(String routKey, Object message);

    void publishInDbTranscation(Object message);

    void publishDelayInDbTranscation(Object message, int seconds);

    void publishDelay(Object message, int seconds);

    void publish(Object message, String partitionKey);

    void publishInDbTranscation(String routKey, Object message, String partitionKey);

    void publishDelay(Object message, int seconds, String partitionKey);

    void close();
}
