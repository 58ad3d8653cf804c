/*
 * Callback each Channel consumer thread calls once per message it takes.
 */
package kd.bos.fake.mq.rabbitmqfake;

/**
 * Takes one message that the Channel delivers.
 */
public interface Consume {
    void consume(Object messageWrapper);
}
