/* Stand-in for the host platform's kd.bos.mq.support.Message. */
package kd.bos.mq.support;

import kd.bos.context.RequestContext;

public class Message {
    private Object body;
    private String consumeSynchronizeTag;
    private String transcationTag;
    private String routeKey;
    private int retryTimes;
    private RequestContext requestContext;
    private long innerId;
    private long messageTime;

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public void setConsumeSynchronizeTag(String consumeSynchronizeTag) {
        this.consumeSynchronizeTag = consumeSynchronizeTag;
    }

    public String getTranscationTag() {
        return transcationTag;
    }

    public void setTranscationTag(String transcationTag) {
        this.transcationTag = transcationTag;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public void setInnerId(long innerId) {
        this.innerId = innerId;
    }

    public long getMessageTime() {
        return messageTime;
    }

    /**
     * Stamps the current time.
     */
    public void setMessageTime() {
        this.messageTime = System.currentTimeMillis();
    }
}
