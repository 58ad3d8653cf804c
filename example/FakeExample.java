/*
 * Runs a short tour of the fakes in one process. A JedisFakeEhcache named "example" takes string,
 * counter, hash, list, set and key-pattern commands and prints each result. Then a
 * RabbitConsumerFake and a RabbitPublisherFake on "exampleQueue" exchange one plain message and
 * two messages tied to the stub TX of the main thread. The consumer runs on its own thread, so the
 * main thread waits on a latch and then sleeps briefly before printing what arrived.
 */
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.db.tx.TX;
import kd.bos.fake.mq.RabbitConsumerFake;
import kd.bos.fake.mq.rabbitmqfake.RabbitPublisherFake;
import kd.bos.fake.redis.JedisFake;
import kd.bos.fake.redis.ehcache.JedisFakeEhcache;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import redis.clients.jedis.ScanParams;

/**
 * Plays the host platform's part: creates the Redis and MQ fakes and runs a few commands of each kind.
 */
public class FakeExample {
    public static void main(String[] args) throws InterruptedException {
        JedisFake redis = new JedisFakeEhcache("example");
        System.out.println("set: " + redis.set("greeting", "hello") + ", get: " + redis.get("greeting"));
        System.out.println("expire: " + redis.expire("greeting", 60) + ", ttl: " + redis.ttl("greeting"));
        // The counter key does not exist yet, so incr starts from 0: it prints 1, then 11, then
        // 10.
        System.out.println("incr: " + redis.incr("counter") + ", incrBy 10: " + redis.incrBy("counter", 10)
                + ", decr: " + redis.decr("counter"));
        Map<String, String> user = new HashMap<>();
        user.put("name", "ann");
        user.put("city", "oslo");
        user.put("nick", "annie");
        redis.hmset("user", user);
        System.out.println("hset: " + redis.hset("user", "age", "30") + ", hgetAll: " + new TreeMap<>(redis.hgetAll("user")));
        System.out.println("hscan n*: " + redis.hscan("user", ScanParams.SCAN_POINTER_START, new ScanParams().match("n*")).getResult());
        redis.rpush("letters", new String[]{"a", "b", "c"});
        System.out.println("rpush a b c, lrange 0 -1: " + redis.lrange("letters", 0, -1) + ", lindex -1: " + redis.lindex("letters", -1));
        // "red" is given twice but counts once, so sadd prints 2; the TreeSet only fixes the print
        // order.
        System.out.println("sadd: " + redis.sadd("colors", new String[]{"red", "blue", "red"}) + ", smembers: " + new TreeSet<>(redis.smembers("colors")));
        // Of the keys written above, greeting, counter, user and letters contain an e, and colors
        // does not.
        System.out.println("keys *e*: " + new TreeSet<>(redis.keys("*e*")));

        List<Object> received = new CopyOnWriteArrayList<>();
        // Two arrivals are expected, the plain and the committed message; the rolled back one must
        // never count down.
        CountDownLatch delivered = new CountDownLatch(2);
        new RabbitConsumerFake("example", "exampleQueue", false, 1, new MessageConsumer() {
            @Override
            public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
                System.out.println("received: " + body);
                received.add(body);
                acker.ack(messageId);
                delivered.countDown();
            }
        }, 100);
        RabbitPublisherFake publisher = new RabbitPublisherFake("example", "exampleQueue");
        publisher.publish("plain message");
        publisher.publishInDbTranscation("committed message");
        TX.__getTXContext().commit();
        publisher.publishInDbTranscation("rolled back message");
        TX.__getTXContext().rollback();
        delivered.await(10, TimeUnit.SECONDS);
        // gives the consumer time to discard the rolled back message
        Thread.sleep(500);
        System.out.println("arrived: " + received);
    }
}
