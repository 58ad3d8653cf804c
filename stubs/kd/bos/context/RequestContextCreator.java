/* Stand-in for the host platform's kd.bos.context.RequestContextCreator. */
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext createForMQ() {
        return new RequestContext();
    }
}
