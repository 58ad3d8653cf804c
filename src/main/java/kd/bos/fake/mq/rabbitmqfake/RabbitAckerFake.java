/*
 * Acknowledges a fake message at most once and runs the registered callback on that first ack.
 * Deny and discard do nothing.
 */
package kd.bos.fake.mq.rabbitmqfake;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.rabbit.RabbitConsumer;

public class RabbitAckerFake implements MessageAcker {
    /**
     * Counts ack calls. hasDone turns true after the first one.
     */
    private int visitStatus = 0;
    RabbitConsumer.AckedCallBack ackedCallback;

    public void setAckedCallBack(RabbitConsumer.AckedCallBack ackedCallback) {
        this.ackedCallback = ackedCallback;
    }

    public boolean hasDone() {
        return visitStatus > 0;
    }

    @Override
    public void ack(String messageId) {
        // The post-increment means only the first call sees 0 and runs the callback. Later calls
        // return at once.
        if (visitStatus++ > 0) {
            return;
        }
        if (ackedCallback != null) {
            ackedCallback.call();
        }
    }

    @Override
    public void deny(String messageId) {

    }

    @Override
    public void discard(String messageId) {

    }
}
