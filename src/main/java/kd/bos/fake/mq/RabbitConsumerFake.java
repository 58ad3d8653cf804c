/*
 * Connects a MessageConsumer to the in-process Channel. The constructor declares the queue and
 * registers this object as its consumer, and consume then receives each message. A message with no
 * transaction tag goes straight to the consumer. A tagged message is held back until
 * TranscationSupport shows its xid. It is dropped if its transaction was rolled back or it was
 * already consumed. Otherwise it is delivered with an ack callback that records the consumption.
 */
package kd.bos.fake.mq;

import java.util.concurrent.locks.LockSupport;

import kd.bos.fake.mq.rabbitmqfake.Channel;
import kd.bos.fake.mq.rabbitmqfake.Consume;
import kd.bos.fake.mq.rabbitmqfake.RabbitAckerFake;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.TranscationSupport;

public class RabbitConsumerFake implements Consume {
    /**
     * Receives each message body. When its route key is set, that key also decides where
     * consumption is recorded.
     */
    MessageConsumer mc;

    /**
     * Only queue and mc are used. Region, autoAck, concurrency and maxQueueLength have no effect,
     * and both Channel calls pass an empty first argument.
     */
    public RabbitConsumerFake(String region, String queue, boolean autoAck,
                              int concurrency, MessageConsumer mc, int maxQueueLength) {
        this.mc = mc;
        Channel.queueDeclare("", queue);
        Channel.basicConsume("", queue, this);
    }

    @Override
    public void consume(Object messageWrapper) {
        // Every delivery is reported as a first delivery. The message id is always the empty
        // string, for both the transaction check and the acker.
        boolean isRedeliver = false;
        Message message = (Message) messageWrapper;
        // A new acker is made for each message, so its ack-once rule and its callback apply to
        // this message only.
        RabbitAckerFake acker = new RabbitAckerFake();
        if (!isTransactionSubmit("", message, acker)) {
            return;
        }
        mc.onMessage(message.getBody(), "", isRedeliver, acker);
    }

    /**
     * Returns true when the message may go to the consumer. A message without a transaction tag
     * always passes.
     */
    private boolean isTransactionSubmit(String messageId, Message message, RabbitAckerFake acker) {
        String xid = message.getTranscationTag();
        if (xid != null) {
            // Because loop starts at -1 and is increased before the max check, the xid is looked
            // up at most four times. The waits between lookups are 0, 100 ms and 2 s. A message
            // that has already timed out gets a single lookup.
            int loop = -1;
            int max = 3;
            boolean isMessageTimeout = isMessageTimeout(message);
            boolean existXid;
            do {
                // A rollback seen on any lookup ends the wait and discards the message.
                if (TranscationSupport.instance().isRollBack(xid)) {
                    acker.discard(messageId);
                    return false;
                }
                existXid = TranscationSupport.instance().existXid(message.getRouteKey(), xid);
                if (max == ++loop) {
                    break;
                }
                if (isMessageTimeout) {
                    break;
                }
                applyWait(loop);
            } while (!existXid);
            // If the xid never appears, the message is skipped without a discard.
            if (!existXid) {
                return false;
            }

            String messageRouteKey = message.getRouteKey();
            String consumeRouteKey = mc.getRouteKey();
            // When the consumer has no route key of its own, the message's route key is used
            // instead.
            if (consumeRouteKey == null) {
                consumeRouteKey = messageRouteKey;
            }
            // If the xid is already recorded as consumed under this route key, this is a repeat
            // delivery and it is discarded.
            if (TranscationSupport.instance().existConsumedId(consumeRouteKey, xid)) {
                acker.discard(messageId);
                return false;
            }
            final String _consumeRouteKey = consumeRouteKey;
            // The records change only when the message is acked. insertConsumed marks the xid as
            // consumed and deleteXid removes it from the pending records. Errors here are logged,
            // not thrown.
            acker.setAckedCallBack(() -> {
                try {
                    TranscationSupport.instance().insertConsumed(_consumeRouteKey, xid);
                    TranscationSupport.instance().deleteXid(messageRouteKey, xid);
                } catch (Exception e) {
                    ExceptionLogger.log("mq TranscationSupport error of acktion" + messageId, e);
                }
            });
            return true;
        }
        return true;
    }

    private boolean isMessageTimeout(Message message) {
        // The property is read in seconds with a default of 300, so a message older than 300000 ms
        // counts as timed out. A non-numeric value makes parseInt throw NumberFormatException.
        long timeout = Integer.parseInt(System.getProperty("mq.trasncation.message.waittime", "300")) * 1000L;
        return (System.currentTimeMillis() - message.getMessageTime()) > timeout;
    }

    /**
     * A tryTimes of 0 waits not at all, 1 waits 100 ms, and any n above 1 waits n seconds.
     */
    private void applyWait(int tryTimes) {
        if (tryTimes < 1) {
            return;
        }
        if (tryTimes == 1) {
            LockSupport.parkNanos(100 * 1000 * 1000);
        } else {
            LockSupport.parkNanos(1000L * 1000 * 1000 * tryTimes);
        }
    }
}
