/*
 * Publishes messages for one queue onto the in-process Channel. Every publish variant goes through
 * publish0. It wraps the body in a Message with a request context, an id and a timestamp. For the
 * in-transaction variants it first registers a new xid with TranscationSupport. A commit listener,
 * added once per database transaction, clears that transaction's tracking entry and marks the xid
 * rolled back on rollback. The variants that take a partition key always throw.
 */
package kd.bos.fake.mq.rabbitmqfake;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.TranscationSupport;

public class RabbitPublisherFake implements MessagePublisher {
    String queueName;

    public RabbitPublisherFake(String region, String queueName) {
        this.queueName = queueName;
    }

    @Override
    public void publish(byte[] body) {
        publish0(body);
    }

    @Override
    public void publish(String body) {
        publish0(body);
    }

    @Override
    public void publish(Object body) {
        publish0(body);
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message) {
        publish0(message, null, true, routKey);
    }

    @Override
    public void publishInDbTranscation(Object message) {
        publish0(message, null, true, "");
    }

    @Override
    public void publishDelayInDbTranscation(Object message, int seconds) {
        // The delay in seconds is not used, and the message is sent at once.
        publish0(message, null, true, "");
    }

    @Override
    public void publishDelay(Object message, int seconds) {
        // The delay in seconds is not used either, and no transaction record is made.
        publish0(message, null, false, null);
    }

    private void publish0(Object message) {
        publish0(message, null, false, null);
    }

    private void publish0(Object body, String consumeSynchronizeTag, boolean indbtrans, String routeKey) {
        String writtenRouteKey = TX.getWrittenRouteKey();
        // A route key written on the current TX context takes priority over the one passed in.
        routeKey = writtenRouteKey == null ? routeKey : writtenRouteKey;
        Message message = toMessage(body);
        message.setConsumeSynchronizeTag(consumeSynchronizeTag);
        if (indbtrans) {
            // Only in-transaction publishes need a route key. The callers that pass "" get past
            // this check.
            if (routeKey == null) {
                throw new KDException(BosErrorCode.sQLConnection, new Object[]{"routeKey can not be null"});
            }
            recordMqTrans(routeKey, message);
        }
        // The message is sent straight away, before the transaction commits. RabbitConsumerFake
        // waits for the xid to appear instead.
        Channel.publish("", getQueueName(), message);
    }

    /**
     * Ids of database transactions that already have a commit listener. The set is static, so it
     * is shared by all publishers.
     */
    private static Set<Long> dbTxIds = ConcurrentHashMap.newKeySet();

    protected final void recordMqTrans(final String routeKey, final Message message) {
        // Each message gets a new xid from IDService. The xid is stored as pending under the route
        // key before it is attached to the message.
        final String xid = String.valueOf(IDService.get().genLongId());
        TranscationSupport.instance().insert(routeKey, xid);
        message.setTranscationTag(xid);
        message.setRouteKey(routeKey);
        // Retry times is 0 when the long-transaction delay strategy is enabled, and -1 otherwise.
        message.setRetryTimes(TranscationSupport.longTxDelayStrategyEnable() ? 0 : -1);
        final long dbTxId = TX.__getTXContext().id();
        // add returns false for a transaction already in the set, so only the first publish in a
        // transaction registers a listener. Commit and rollback both remove the id again.
        if (dbTxIds.add(dbTxId)) {
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    dbTxIds.remove(dbTxId);
                }

                @Override
                public void onRollbacked() {
                    try {
                        // The finally block removes the id from the set even if marking the
                        // rollback throws.
                        TranscationSupport.instance().xidRollBack(xid);
                    } finally {
                        dbTxIds.remove(dbTxId);
                    }
                }
            });
        }
    }

    public void $$publishConfirm(byte[] bytes) {
        publish0(bytes, null, false, null);
    }

    @Override
    public void publish(Object message, String partitionKey) {
        // Every variant that takes a partition key throws KDException with mqException.
        throw new KDException(BosErrorCode.mqException, new Object[]{"can't publish message with partitionKey directly!"});
    }

    @Override
    public void publishInDbTranscation(String routKey, Object message, String partitionKey) {
        throw new KDException(BosErrorCode.mqException, new Object[]{"can't publishInDbTranscation message with partitionKey directly!"});
    }

    @Override
    public void publishDelay(Object message, int seconds, String partitionKey) {
        throw new KDException(BosErrorCode.mqException, new Object[]{"can't publishDelay message with partitionKey directly!"});
    }

    private String getQueueName() {
        return queueName;
    }

    @Override
    public void close() {

    }

    private Message toMessage(Object body) {
        Message message = new Message();
        message.setBody(body);
        // Sets a request context created for MQ, a generated inner id and the message time.
        // RabbitConsumerFake compares that time with the clock to decide its timeout.
        RequestContext rc = RequestContextCreator.createForMQ();
        message.setRequestContext(rc);
        message.setInnerId(IDService.get().genLongId());
        message.setMessageTime();
        return message;
    }


}
