/* Stand-in for the host platform's kd.bos.util.DisCardUtil. */
package kd.bos.util;

public class DisCardUtil {
    /**
     * Marks an exception that is ignored on purpose. Does nothing.
     */
    public static void discard() {
    }
}
