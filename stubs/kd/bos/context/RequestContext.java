/* Stand-in for the host platform's kd.bos.context.RequestContext. */
package kd.bos.context;

public class RequestContext {
}
