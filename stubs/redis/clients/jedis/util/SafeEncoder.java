/*
 * Stand-in for Jedis 3's redis.clients.jedis.util.SafeEncoder, which Jedis 2.10.2 lacks: hands
 * each call on to Jedis's own redis.clients.util.SafeEncoder.
 */
package redis.clients.jedis.util;

public class SafeEncoder {
    public static byte[] encode(String str) {
        return redis.clients.util.SafeEncoder.encode(str);
    }

    public static String encode(byte[] data) {
        return redis.clients.util.SafeEncoder.encode(data);
    }

    public static byte[][] encodeMany(String... strs) {
        return redis.clients.util.SafeEncoder.encodeMany(strs);
    }
}
