/*
 * Drives RabbitPublisherFake and RabbitConsumerFake through the static Channel, one queue name per
 * test, because Channel queues and their consumer threads live for the whole JVM and a shared name
 * would let an earlier test's consumer take the messages. Each consumer records into received,
 * which next() reads with a 5 s timeout so that a missing message fails an assertion instead of
 * hanging. Transactional publishing is tied to the stub TX of the test thread.
 */
package kd.bos.fake.mq;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.fake.mq.rabbitmqfake.Channel;
import kd.bos.fake.mq.rabbitmqfake.RabbitAckerFake;
import kd.bos.fake.mq.rabbitmqfake.RabbitPublisherFake;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.TranscationSupport;

public class RabbitFakeTest {
    private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

    /**
     * A consumer that acks each message, then records it, and a publisher on the same queue.
     */
    private RabbitPublisherFake connect(String queue) {
        new RabbitConsumerFake("test", queue, false, 1, (body, messageId, resend, acker) -> {
            // Acking before recording means that once next() returns, the ack has already run,
            // which the repeat test relies on when it checks the consumed xid right after.
            acker.ack(messageId);
            // Anything other than an empty message id without the resend flag is recorded as
            // "unexpected", so the equality checks catch it.
            received.add("".equals(messageId) && !resend ? body : "unexpected");
        }, 100);
        return new RabbitPublisherFake("test", queue);
    }

    private Object next() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void plainPublishReachesConsumer() throws InterruptedException {
        RabbitPublisherFake publisher = connect("plain");
        byte[] bytes = {1, 2};
        publisher.publish(bytes);
        publisher.publish("text");
        publisher.publish((Object) 7);
        publisher.publishDelay("delayed", 60);
        publisher.$$publishConfirm(bytes);
        // One consumer thread takes from a FIFO queue, so messages arrive in publish order;
        // assertSame shows the array passes through uncopied, and the 60 delay is not waited out.
        assertSame(bytes, next());
        assertEquals("text", next());
        assertEquals(7, next());
        assertEquals("delayed", next());
        assertSame(bytes, next());
    }

    @Test
    public void transactionalPublishWaitsForCommit() throws InterruptedException {
        RabbitPublisherFake publisher = connect("committed");
        publisher.publishInDbTranscation("rk", "a");
        publisher.publishInDbTranscation("b");
        publisher.publishDelayInDbTranscation("c", 60);
        assertNull(received.poll(50, TimeUnit.MILLISECONDS));
        TX.__getTXContext().commit();
        assertEquals("a", next());
        assertEquals("b", next());
        assertEquals("c", next());
    }

    @Test
    public void rolledBackAndNeverCommittedMessagesAreDropped() throws InterruptedException {
        RabbitPublisherFake publisher = connect("dropped");
        publisher.publishInDbTranscation("rk", "rolled back");
        TX.__getTXContext().rollback();
        System.setProperty("mq.trasncation.message.waittime", "0");
        try {
            publisher.publishInDbTranscation("rk", "never committed");
            publisher.publish("marker");
            assertEquals("marker", next());
        } finally {
            // Rolled back in finally so the open transaction of this thread cannot leak into a
            // later test run on it.
            TX.__getTXContext().rollback();
            System.clearProperty("mq.trasncation.message.waittime");
        }
        assertNull(received.poll(50, TimeUnit.MILLISECONDS));
    }

    @Test
    public void ackRecordsConsumedXidAndRepeatIsDiscarded() throws InterruptedException {
        connect("repeat");
        TranscationSupport support = TranscationSupport.instance();
        String xid = "repeat-xid";
        support.insert("rk", xid);
        TX.__getTXContext().commit();
        Message message = new Message();
        message.setBody("once");
        message.setTranscationTag(xid);
        message.setRouteKey("rk");
        message.setMessageTime();
        // Published straight to the Channel, carrying the xid that was inserted and committed
        // above.
        Channel.publish("", "repeat", message);
        assertEquals("once", next());
        // The ack moved the xid from the pending records to the consumed ones.
        assertTrue(support.existConsumedId("rk", xid));
        assertFalse(support.existXid("rk", xid));

        support.insert("rk", xid);
        TX.__getTXContext().commit();
        // The same xid is pending again but already consumed, so this repeat is expected to be
        // discarded: had it been delivered, next() would return "once" instead of "marker".
        Channel.publish("", "repeat", message);
        // a delivery that fails is logged, and delivery goes on
        Channel.publish("", "repeat", "not a message");
        Message marker = new Message();
        marker.setBody("marker");
        Channel.publish("", "repeat", marker);
        assertEquals("marker", next());
    }

    @Test
    public void ackerCallsBackOnlyOnFirstAck() {
        RabbitAckerFake acker = new RabbitAckerFake();
        AtomicInteger calls = new AtomicInteger();
        acker.setAckedCallBack(calls::incrementAndGet);
        // Neither discard nor deny counts as done or triggers the callback; only the first of two
        // acks does.
        acker.discard("");
        acker.deny("");
        assertFalse(acker.hasDone());
        acker.ack("");
        acker.ack("");
        assertEquals(1, calls.get());
        assertTrue(acker.hasDone());
    }

    @Test
    public void nullRouteKeyAndPartitionKeysAreRefused() {
        RabbitPublisherFake publisher = new RabbitPublisherFake("test", "refused");
        Runnable[] refused = {
            () -> publisher.publishInDbTranscation(null, "m"),
            () -> publisher.publish("m", "p"),
            () -> publisher.publishInDbTranscation("rk", "m", "p"),
            () -> publisher.publishDelay("m", 1, "p"),
        };
        for (Runnable publish : refused) {
            try {
                publish.run();
                // fail() throws an AssertionError, which the catch below does not take, so a call
                // that returns fails the test.
                fail();
            } catch (KDException expected) {
                // refused
            }
        }
    }
}
