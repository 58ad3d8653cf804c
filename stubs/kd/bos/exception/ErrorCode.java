/* Stand-in for the host platform's kd.bos.exception.ErrorCode. */
package kd.bos.exception;

public class ErrorCode {
    final String code;
    final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
