/* Stand-in for the host platform's kd.bos.mq.rabbit.ExceptionLogger: logs to standard error. */
package kd.bos.mq.rabbit;

public class ExceptionLogger {
    public static void log(String message, Throwable e) {
        System.err.println(message);
        e.printStackTrace();
    }
}
