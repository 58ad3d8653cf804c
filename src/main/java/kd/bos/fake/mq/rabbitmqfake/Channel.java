/*
 * Keeps one unbounded in-memory queue per queue name in a static map, so every publisher and
 * consumer in the JVM that names the same queue shares it. A queue is created on the first
 * declare, consume or publish, so messages published before any consumer wait in it. Each consumer
 * thread takes one message at a time, so a message goes to exactly one consumer.
 */
package kd.bos.fake.mq.rabbitmqfake;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.mq.rabbit.ExceptionLogger;

/**
 * The in-memory broker. Only the default exchange "" is used, which routes by queue name. A queue
 * holds its messages until a consumer takes them, and the consumers of one queue share them.
 */
public class Channel {
    private static final Map<String, BlockingQueue<Object>> queues = new ConcurrentHashMap<>();

    public static void queueDeclare(String exchange, String queue) {
        queue(queue);
    }

    /**
     * Each consumer gets its own daemon thread, which takes one message at a time. An exception
     * from one delivery is logged and delivery goes on.
     */
    public static void basicConsume(String exchange, String queue, Consume consume) {
        BlockingQueue<Object> messages = queue(queue);
        Thread thread = new Thread(() -> {
            while (true) {
                Object message;
                try {
                    message = messages.take();
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    consume.consume(message);
                } catch (Throwable e) {
                    ExceptionLogger.log("mq fake consume error of queue " + queue, e);
                }
            }
        }, "mqFakeConsumer-" + queue);
        // Daemon, so a consumer left blocked in take does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    public static void publish(String exchange, String queue, Object message) {
        queue(queue).add(message);
    }

    private static BlockingQueue<Object> queue(String queue) {
        // computeIfAbsent makes concurrent first uses of a name get the same queue.
        return queues.computeIfAbsent(queue, k -> new LinkedBlockingQueue<>());
    }
}
