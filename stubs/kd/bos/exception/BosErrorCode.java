/* Stand-in for the host platform's kd.bos.exception.BosErrorCode. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode sQLConnection = new ErrorCode("bos.sQLConnection", "SQL connection error, %s");
    public static final ErrorCode mqException = new ErrorCode("bos.mqException", "mq exception, %s");
}
