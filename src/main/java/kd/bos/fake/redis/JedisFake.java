/*
 * Declares the Redis commands the fake store provides, named after the Redis commands and using
 * Jedis types. Results come back as Long counts or flags, String replies, Boolean tests, Double
 * for float increments, and Jedis ScanResult pages. Most commands come in both a String-key form
 * and a byte[]-key form. Only expireAt and ttl take String keys alone.
 */
package kd.bos.fake.redis;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * 一些需要的JedisFake方法
 */
public interface JedisFake {
    /**
     * Returns a Long count, as Jedis does for DEL.
     */
    public Long del(String key) ;

    public Boolean exists(String key) ;

    /**
     * expire and setex each accept seconds as either int or long, for both key types.
     */
    public Long expire(String key, int seconds) ;

    /**
     * Takes an absolute unix time rather than a duration. This command has a String-key form only.
     */
    public Long expireAt(String key, long unixTime) ;

    public Long expire(String key, long seconds) ;

    public String get(String key) ;

    /**
     * In the String form, several fields are passed as an array. The byte[] form uses varargs
     * instead.
     */
    public Long hdel(String key, String[] fields) ;

    public Long hdel(byte[] key, byte[]... fields) ;

    public Boolean hexists(String key, String field) ;

    public Boolean hexists(byte[] key, byte[] field) ;

    /**
     * Hash scan with a byte[] cursor. Each call returns one ScanResult page of field and value
     * entries.
     */
    public ScanResult<Map.Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor, ScanParams params) ;

    /**
     * The String form of hscan: the cursor is a String and the entries are Strings.
     */
    public ScanResult<Map.Entry<String, String>> hscan(String key, String cursor,
                                                       ScanParams params) ;

    public String hget(String key, String field) ;

    public Map<String, String> hgetAll(String key) ;

    public Map<byte[], byte[]> hgetAll(byte[] key) ;

    public Set<String> hkeys(String key) ;

    public Set<byte[]> hkeys(byte[] key) ;

    public Long hlen(String key) ;

    public Long hlen(byte[] key) ;

    /**
     * The String form takes its fields as an array, and the result is a List of values.
     */
    public List<String> hmget(String key, String[] fields) ;

    public String hmset(String key, Map<String, String> hash) ;

    /**
     * Returns a Long from hset, where the string set command returns a String.
     */
    public Long hset(String key, String field, String value);

    public Long hset(byte[] key, byte[] field, byte[] value) ;

    /**
     * Integer increments take a long amount, and float increments take a double and return a
     * Double.
     */
    public Long hincrBy(String key, String field, long value) ;

    public Long hincrBy(byte[] key, byte[] field, long value) ;

    public Double hincrbyfloat(String key, String field, double value) ;

    public Double hincrbyfloat(byte[] key, byte[] field, double value) ;

    /**
     * The setnx variants report their result as a Long.
     */
    public Long hsetnx(String key, String field, String value) ;

    public Long hsetnx(byte[] key, byte[] field, byte[] value) ;

    public List<String> hvals(String key) ;

    public List<byte[]> hvals(byte[] key) ;

    public Long incr(String key) ;

    public Long incr(byte[] key) ;

    public Long incrBy(String key, long increment) ;

    public Long incrBy(byte[] key, long increment) ;

    public Long decr(String key) ;

    public Long decr(byte[] key) ;

    public Long decrBy(String key, long decrement) ;

    public Long decrBy(byte[] key, long decrement) ;

    /**
     * List indexes are long in every list command here.
     */
    public String lindex(String key, long index) ;

    public byte[] lindex(byte[] key, long index) ;

    /**
     * The String and byte[] forms each have two linsert overloads. One takes the position as
     * BinaryClient.LIST_POSITION and the other as ListPosition, and both are Jedis enums.
     */
    public Long linsert(String key, BinaryClient.LIST_POSITION where, String pivot,
                        String value) ;

    public Long linsert(byte[] key, BinaryClient.LIST_POSITION where, byte[] pivot,
                        byte[] value) ;

    public Long linsert(String key, ListPosition where, String pivot, String value) ;

    public Long linsert(byte[] key, ListPosition where, byte[] pivot, byte[] value);

    public Long llen(String key) ;

    public Long llen(byte[] key) ;

    /**
     * start and end are long, in the same way as lindex.
     */
    public List<String> lrange(String key, long start, long end) ;

    public List<byte[]> lrange(byte[] key, long start, long end) ;

    /**
     * The count parameter of lrem is a long.
     */
    public Long lrem(String key, long count, String value) ;

    public Long lrem(byte[] key, long count, byte[] value) ;

    public String lset(String key, long index, String value) ;

    public String lset(byte[] key, long index, byte[] value) ;

    /**
     * The String form of rpush takes its values as an array, while the byte[] form takes varargs.
     * sadd and srem follow the same split.
     */
    public Long rpush(String key, String[] string) ;

    public Long rpush(byte[] key, byte[]... arg) ;

    public Long sadd(String key, String[] members) ;

    public Long sadd(byte[] key, byte[]... members) ;

    public Long scard(String key) ;

    public Long scard(byte[] key) ;

    public String set(String key, String value) ;

    public String set(byte[] key, byte[] value) ;

    public String setex(String key, int seconds, String value) ;

    public String setex(String key, long seconds, String value) ;

    public String setex(byte[] key, int seconds, byte[] value) ;

    public String setex(byte[] key, long seconds, byte[] value) ;

    /**
     * String members come back as a Set of Strings. byte[] members come back as a Set of byte
     * arrays.
     */
    public Set<String> smembers(String key) ;

    public Set<byte[]> smembers(byte[] key) ;

    public Long srem(String key, String[] members) ;

    public Long srem(byte[] key, byte[]... members) ;

    /**
     * Returns a Long. This command has a String-key form only.
     */
    public Long ttl(String key) ;

    /**
     * Takes a key pattern and returns the matching keys as a Set, in either String or byte[] form.
     */
    public Set<String> keys(String pattern) ;

    public Set<byte[]> keys(byte[] pattern) ;

    public Long setnx(String key, String value) ;

    public Long setnx(byte[] key, byte[] value) ;

    /**
     * The rest are byte[]-key counterparts of commands declared above with String keys.
     */
    public byte[] get(byte[] key);

    public Long del(byte[] key);

    public Long expire(byte[] key, int seconds);

    public Long expire(byte[] key, long seconds);

    public String hmset(byte[] key, Map<byte[], byte[]> hash);

    public Boolean exists(byte[] key);

    public byte[] hget(byte[] key, byte[] field);

    public List<byte[]> hmget(byte[] key, byte[]... fields);

    public void $$clear();
}
