/*
 * Tests JedisFakeEhcache through one static instance whose Ehcache cache is named "jedisFakeTest";
 * clear() empties it before each test, so every test starts with no keys. Most tests check a
 * command's return value together with the data it leaves behind: counts, keys that vanish with
 * their last element, expiry, and refusals without side effects. String and byte[] variants
 * address the same keys.
 */
package kd.bos.fake.redis.ehcache;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.ehcache.Cache;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ehcache.EhcacheFactory;
import kd.bos.exception.KDException;
import kd.bos.fake.FakeErrorCode;
import kd.bos.fake.redis.JedisFake;
import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisDataException;

public class JedisFakeEhcacheTest {
  /**
   * The sweep test looks up the same cache by this name, so the two must stay equal.
   */
  private static final JedisFake redis = new JedisFakeEhcache("jedisFakeTest");

  @Before
  public void clear() {
    redis.$$clear();
  }

  /**
   * Requires the exact exception class, not a subclass; fail() throws an AssertionError, which is
   * not a RuntimeException and so escapes the catch.
   */
  private static void assertRefused(Class<? extends RuntimeException> type, Runnable command) {
    try {
      command.run();
      fail("expected " + type.getSimpleName());
    } catch (RuntimeException e) {
      assertEquals(type, e.getClass());
    }
  }

  /**
   * Only a KDException carrying redisTypeNotMatch passes; any other exception propagates and fails
   * the test.
   */
  private static void assertTypeNotMatch(Runnable command) {
    try {
      command.run();
      fail("expected KDException");
    } catch (KDException e) {
      assertSame(FakeErrorCode.redisTypeNotMatch, e.getErrorCode());
    }
  }

  @Test
  public void strings() {
    assertEquals("OK", redis.set("s", "v"));
    assertEquals("v", redis.get("s"));
    assertArrayEquals("v".getBytes(), redis.get("s".getBytes()));
    assertEquals("OK", redis.setex("t".getBytes(), 100, "w".getBytes()));
    assertEquals("w", redis.get("t"));
    assertEquals(Long.valueOf(0), redis.setnx("s", "other"));
    assertEquals(Long.valueOf(1), redis.setnx("n".getBytes(), "x".getBytes()));
    assertTrue(redis.exists("n"));
    assertEquals(Long.valueOf(1), redis.del("n"));
    assertEquals(Long.valueOf(0), redis.del("n".getBytes()));
    assertFalse(redis.exists("n".getBytes()));
    assertNull(redis.get("n"));
  }

  @Test
  public void nullKeysFieldsAndValuesAreRefused() {
    assertRefused(JedisDataException.class, () -> redis.set("k", null));
    assertRefused(JedisDataException.class, () -> redis.set((String) null, "v"));
    assertRefused(JedisDataException.class, () -> redis.get((byte[]) null));
    assertRefused(JedisDataException.class, () -> redis.setnx("k".getBytes(), null));
    assertRefused(JedisDataException.class, () -> redis.hset("h".getBytes(), null, "v".getBytes()));
    assertRefused(JedisDataException.class, () -> redis.hset("h".getBytes(), "f".getBytes(), null));
    assertRefused(JedisDataException.class, () -> redis.rpush("l".getBytes(), "a".getBytes(), null));
    assertRefused(JedisDataException.class, () -> redis.sadd("s".getBytes()));
    assertRefused(JedisDataException.class, () -> redis.linsert("l", (ListPosition) null, "a", "b"));
    // None of the refused commands may leave a key behind, so rpush must not store "a" before
    // reaching the null.
    assertFalse(redis.exists("k") || redis.exists("h") || redis.exists("l") || redis.exists("s"));
  }

  @Test
  public void expiry() {
    assertEquals(Long.valueOf(-2), redis.ttl("none"));
    assertEquals(Long.valueOf(0), redis.expire("none", 10));
    redis.incr("plain");
    // A key created by incr has no expiry, so ttl is -1, unlike set below.
    assertEquals(Long.valueOf(-1), redis.ttl("plain"));
    assertEquals(Long.valueOf(1), redis.expire("plain", 100));
    // ttl is read a moment after the 100 s expiry was set and counts whole seconds, so 99 is
    // expected, give or take 1.
    assertEquals(99, redis.ttl("plain"), 1);
    // expireAt takes an absolute Unix time in seconds; now plus 50 reads as about 49.
    redis.expireAt("plain", System.currentTimeMillis() / 1000 + 50);
    assertEquals(49, redis.ttl("plain"), 1);
    redis.set("default", "v");
    // set without an expiry gets a default of 3600 s, read as 3599.
    assertEquals(3599, redis.ttl("default"), 1);
    // The value's spaces are trimmed: 20 s reads as 19.
    System.setProperty("redis.defaulttimeout", " 20 ");
    try {
      redis.set("short", "v");
      assertEquals(19, redis.ttl("short"), 1);
    } finally {
      System.clearProperty("redis.defaulttimeout");
    }
    assertRefused(KDException.class, () -> redis.setex("zero", 0, "v"));
    assertFalse(redis.exists("zero"));
  }

  @Test
  public void expiredKeysReadAsAbsentAndStartAfresh() throws InterruptedException {
    redis.setex("gone", 1, "old");
    redis.setex("live", 1, "v");
    redis.hset("hx", "f", "v");
    redis.expire("hx", 1);
    redis.setex("overwritten", 1, "old");
    redis.setex("renewed", 1, "old");
    redis.rpush("list", new String[]{"a"});
    redis.expire("list", 1);
    Thread.sleep(50);
    // under a second left: still readable
    assertEquals(Long.valueOf(0), redis.ttl("live"));
    assertEquals("v", redis.get("live"));
    // 1100 ms more puts every key written above 1150 ms into its one-second life, so all have
    // expired.
    Thread.sleep(1100);
    assertNull(redis.get("gone"));
    assertFalse(redis.exists("gone"));
    // keys skips expired entries, so no key of any type is listed.
    assertTrue(redis.keys("*").isEmpty());
    // expire does not revive an expired key: it returns 0 and get stays null.
    assertEquals(Long.valueOf(0), redis.expire("gone", 100));
    assertNull(redis.get("gone"));
    assertEquals(Long.valueOf(-2), redis.ttl("live"));
    // An expired hash counts as absent: hsetnx adds to an empty hash, so the old field f is gone.
    assertEquals(Long.valueOf(1), redis.hsetnx("hx", "g", "w"));
    assertEquals(Collections.singletonMap("g", "w"), redis.hgetAll("hx"));
    assertEquals(0, redis.llen("list").longValue());
    redis.setex("overwritten", 100, "new");
    assertEquals("new", redis.get("overwritten"));
    // setex on an expired key stores a fresh value with the new 100 s expiry.
    assertEquals(99, redis.ttl("overwritten"), 1);
    assertEquals(Long.valueOf(1), redis.setnx("renewed", "new"));
    assertEquals("new", redis.get("renewed"));
    // setnx treats the expired key as absent, returns 1 and applies the 3600 s default.
    assertEquals(3599, redis.ttl("renewed"), 1);
  }

  @Test
  public void sweepEvictsExpiredKeys() throws InterruptedException {
    // The same cache JedisFakeEhcache writes to, with ByteWrap keys and Serializable values.
    Cache<ByteWrap, Serializable> cache = EhcacheFactory.getCacheManager()
        .getCache("jedisFakeTest", ByteWrap.class, Serializable.class);
    ByteWrap key = new ByteWrap("swept".getBytes());
    // while the timer walks this entry, another thread registers a cache
    JedisFakeEhcacheTimeExpirer.registerEntry(null, new ConcurrentHashMap<ByteWrap, Long>() {
      @Override
      public void forEach(BiConsumer<? super ByteWrap, ? super Long> action) {
        Thread other = new Thread(
            () -> JedisFakeEhcacheTimeExpirer.registerEntry(null, new ConcurrentHashMap<>()));
        other.start();
        try {
          other.join();
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
      }
    });
    Map<ByteWrap, Long> later = new ConcurrentHashMap<>();
    // This entry maps the key to 0; the test expects the sweep to remove both the entry and the
    // cached key it names.
    later.put(key, 0L);
    JedisFakeEhcacheTimeExpirer.registerEntry(cache, later);
    redis.setex("swept", 1, "v");
    // "kept" has the 3600 s default, so the sweep must leave it.
    redis.set("kept", "v");
    assertTrue(cache.containsKey(key));
    // the sweep runs every 30 s
    long deadline = System.currentTimeMillis() + 45000;
    while ((cache.containsKey(key) || !later.isEmpty()) && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
    }
    assertFalse(cache.containsKey(key));
    assertTrue(later.isEmpty());
    assertEquals("v", redis.get("kept"));
  }

  @Test
  public void counters() {
    // A missing key counts as 0: 0+1=1, 1+10=11, 11-1=10, 10-3=7, and the value is kept as the
    // decimal string "7".
    assertEquals(Long.valueOf(1), redis.incr("c"));
    assertEquals(Long.valueOf(11), redis.incrBy("c", 10));
    assertEquals(Long.valueOf(10), redis.decr("c".getBytes()));
    assertEquals(Long.valueOf(7), redis.decrBy("c", 3));
    assertEquals("7", redis.get("c"));
    assertEquals(Long.valueOf(-1), redis.decr("d"));
    assertEquals(Long.valueOf(-5), redis.decrBy("e", 5));
    assertEquals(Long.valueOf(5), redis.incrBy("f".getBytes(), 5));
  }

  @Test
  public void countersRefuseNonNumbersAndOverflow() {
    redis.set("word", "abc");
    assertRefused(KDException.class, () -> redis.incr("word"));
    assertRefused(KDException.class, () -> redis.incrBy("word", 2));
    assertRefused(KDException.class, () -> redis.decr("word"));
    assertRefused(KDException.class, () -> redis.decrBy("word", 2));
    redis.set("max", String.valueOf(Long.MAX_VALUE));
    // Long.MAX_VALUE+1 overflows, whether by incr, incrBy 1 or decrBy -1, and is refused; decr
    // still works.
    assertRefused(KDException.class, () -> redis.incr("max"));
    assertRefused(KDException.class, () -> redis.incrBy("max", 1));
    assertRefused(KDException.class, () -> redis.decrBy("max", -1));
    assertEquals(Long.valueOf(Long.MAX_VALUE - 1), redis.decr("max"));
    redis.set("min", String.valueOf(Long.MIN_VALUE));
    // Likewise Long.MIN_VALUE-1 is refused, by decr or by incrBy -1.
    assertRefused(KDException.class, () -> redis.decr("min"));
    assertRefused(KDException.class, () -> redis.incrBy("min", -1));
    redis.hset("h", "f", "x");
    assertRefused(KDException.class, () -> redis.hincrBy("h", "f", 1));
    assertRefused(KDException.class, () -> redis.hincrbyfloat("h", "f", 1));
    redis.hset("h", "g", String.valueOf(Long.MAX_VALUE));
    assertRefused(KDException.class, () -> redis.hincrBy("h", "g", 1));
    redis.hset("h", "d", String.valueOf(Double.MAX_VALUE));
    // Double.MAX_VALUE doubled is infinite, which hincrbyfloat refuses.
    assertRefused(KDException.class, () -> redis.hincrbyfloat("h", "d", Double.MAX_VALUE));
    // Refused commands leave the stored values as they were.
    assertEquals("abc", redis.get("word"));
    assertEquals(String.valueOf(Long.MAX_VALUE), redis.hget("h", "g"));
  }

  @Test
  public void hashes() {
    assertEquals(Long.valueOf(1), redis.hset("h", "a", "1"));
    // hset returns 1 for a new field and 0 when it overwrites one.
    assertEquals(Long.valueOf(0), redis.hset("h", "a", "2"));
    Map<String, String> more = new HashMap<>();
    more.put("b", "3");
    more.put("c", "4");
    assertEquals("OK", redis.hmset("h", more));
    assertEquals("2", redis.hget("h", "a"));
    // hmget keeps the order of the fields asked for and gives null for a missing one.
    assertEquals(Arrays.asList("2", null, "4"), redis.hmget("h", new String[]{"a", "x", "c"}));
    assertEquals(3, redis.hgetAll("h").size());
    // get with a fresh "b" array finds the entry, so the returned map compares byte[] keys by
    // content, where a plain HashMap would compare identity.
    assertArrayEquals("3".getBytes(), redis.hgetAll("h".getBytes()).get("b".getBytes()));
    assertTrue(redis.hkeys("h".getBytes()).contains("c".getBytes()));
    assertEquals(new HashSet<>(Arrays.asList("2", "3", "4")), new HashSet<>(redis.hvals("h")));
    assertEquals(Long.valueOf(3), redis.hlen("h"));
    assertTrue(redis.hexists("h", "a"));
    assertFalse(redis.hexists("h".getBytes(), "x".getBytes()));
    assertEquals(Long.valueOf(0), redis.hsetnx("h", "a", "9"));
    assertEquals(Long.valueOf(1), redis.hsetnx("h", "n", "9"));
    // Field n was set to "9" by hsetnx just above, so 9+3=12; a missing field starts from 0.
    assertEquals(Long.valueOf(12), redis.hincrBy("h", "n", 3));
    assertEquals(Long.valueOf(5), redis.hincrBy("h", "new", 5));
    assertEquals(2.5, redis.hincrbyfloat("h", "fl", 2.5), 0);
    // 2.5 then +0.5 gives exactly 3.0, both being exact binary fractions, so the delta is 0.
    assertEquals(3.0, redis.hincrbyfloat("h", "fl", 0.5), 0);
    // Only existing fields count: a and b, not x.
    assertEquals(Long.valueOf(2), redis.hdel("h", new String[]{"a", "x", "b"}));
    assertEquals(Long.valueOf(4), redis.hdel("h", new String[]{"c", "n", "new", "fl"}));
    // Deleting the last four fields removes the key itself.
    assertFalse(redis.exists("h"));
    assertTrue(redis.hgetAll("h").isEmpty());
  }

  @Test
  public void hscan() {
    for (int i = 0; i < 25; i++) {
      redis.hset("h", String.format("f%02d", i), "v" + i);
    }
    // A null ScanParams uses a page of 10.
    ScanResult<Map.Entry<String, String>> page = redis.hscan("h", "0", null);
    assertEquals(10, page.getResult().size());
    int seen = page.getResult().size();
    List<String> cursors = new ArrayList<>();
    String cursor = page.getStringCursor();
    while (!"0".equals(cursor)) {
      cursors.add(cursor);
      page = redis.hscan("h", cursor, new ScanParams().count(10));
      seen += page.getResult().size();
      cursor = page.getStringCursor();
    }
    // Cursors are offsets into the fields: 25 fields give pages of 10, 10 and 5, with cursors 10,
    // 20 and then 0.
    assertEquals(Arrays.asList("10", "20"), cursors);
    assertEquals(25, seen);

    // f1? matches f10 to f19; count 100 covers all 25 fields in one page, so the cursor comes back
    // 0.
    page = redis.hscan("h", "0", new ScanParams().match("f1?").count(100));
    assertEquals("0", page.getStringCursor());
    assertEquals(10, page.getResult().size());
    for (Map.Entry<String, String> entry : page.getResult()) {
      assertTrue(entry.getKey().startsWith("f1"));
      assertEquals("v" + Integer.parseInt(entry.getKey().substring(1)), entry.getValue());
    }
    assertEquals(3, redis.hscan("h", "0", new ScanParams().count(3)).getResult().size());
    assertTrue(redis.hscan("missing", "0", null).getResult().isEmpty());
    // A cursor that is not a number is refused with JedisDataException.
    assertRefused(JedisDataException.class, () -> redis.hscan("h", "abc", null));
    redis.set("s", "v");
    assertTypeNotMatch(() -> redis.hscan("s", "0", null));
  }

  @Test
  public void lists() {
    assertEquals(Long.valueOf(5), redis.rpush("l", new String[]{"a", "b", "c", "d", "e"}));
    // Negative indexes count from the end: -3 is 2 in a list of 5, so c, d, e.
    assertEquals(Arrays.asList("c", "d", "e"), redis.lrange("l", -3, -1));
    assertEquals(Arrays.asList("a", "b", "c", "d", "e"), redis.lrange("l", -10, 10));
    assertEquals(Arrays.asList("b"), redis.lrange("l", 1, 1));
    // A start past the stop, a range after the end or one wholly before the start gives an empty
    // list.
    assertTrue(redis.lrange("l", 3, 1).isEmpty());
    assertTrue(redis.lrange("l", 5, 9).isEmpty());
    assertTrue(redis.lrange("l", -9, -6).isEmpty());
    assertEquals("e", redis.lindex("l", -1));
    // -5 is index 0; -6 and 5 fall outside and give null.
    assertEquals("a", redis.lindex("l", -5));
    assertNull(redis.lindex("l", -6));
    assertNull(redis.lindex("l", 5));
    // -2 is index 3, so d becomes D.
    assertEquals("OK", redis.lset("l", -2, "D"));
    assertEquals("D", redis.lindex("l", 3));
    assertEquals(Long.valueOf(5), redis.llen("l"));
    for (long index : new long[]{5, -6}) {
      try {
        redis.lset("l", index, "x");
        fail();
      } catch (KDException e) {
        assertSame(FakeErrorCode.redisIndexOutOfArray, e.getErrorCode());
        assertTrue(e.getMessage().startsWith("bos.fake.RedisIndexOutOfArray"));
      }
    }
    assertRefused(KDException.class, () -> redis.lset("missing", 0, "x"));
    // The older BinaryClient.LIST_POSITION form is accepted as well; each insert returns the new
    // length.
    assertEquals(Long.valueOf(6), redis.linsert("l", BinaryClient.LIST_POSITION.BEFORE, "a", "0"));
    assertEquals(Long.valueOf(7), redis.linsert("l".getBytes(), ListPosition.AFTER, "e".getBytes(), "f".getBytes()));
    assertEquals(Long.valueOf(8), redis.linsert("l", ListPosition.BEFORE, "b", "ab"));
    assertEquals(Arrays.asList("0", "a", "ab", "b", "c", "D", "e", "f"), redis.lrange("l", 0, -1));
    // A missing pivot gives -1, a missing key 0.
    assertEquals(Long.valueOf(-1), redis.linsert("l", ListPosition.AFTER, "zz", "x"));
    assertEquals(Long.valueOf(0), redis.linsert("missing", ListPosition.AFTER, "a", "x"));
  }

  @Test
  public void lremDirections() {
    redis.rpush("l", new String[]{"x", "a", "x", "b", "x", "c", "x"});
    // A positive count removes from the head: the first two x of x a x b x c x go, leaving a b x c
    // x.
    assertEquals(Long.valueOf(2), redis.lrem("l", 2, "x"));
    assertEquals(Arrays.asList("a", "b", "x", "c", "x"), redis.lrange("l", 0, -1));
    redis.rpush("l", new String[]{"d", "x"});
    // A negative count removes from the tail: in a b x c x d x the last two x go, leaving a b x c
    // d.
    assertEquals(Long.valueOf(2), redis.lrem("l", -2, "x"));
    assertEquals(Arrays.asList("a", "b", "x", "c", "d"), redis.lrange("l", 0, -1));
    redis.rpush("l", new String[]{"x", "x"});
    // Count 0 removes every x, here 3.
    assertEquals(Long.valueOf(3), redis.lrem("l", 0, "x"));
    assertEquals(Arrays.asList("a", "b", "c", "d"), redis.lrange("l", 0, -1));
    assertEquals(Long.valueOf(0), redis.lrem("l", 0, "x"));
    assertEquals(Long.valueOf(0), redis.lrem("missing", 1, "x"));
  }

  @Test
  public void sets() {
    // Only distinct new members count: a and b, then c but not b.
    assertEquals(Long.valueOf(2), redis.sadd("s", new String[]{"a", "b", "a"}));
    assertEquals(Long.valueOf(1), redis.sadd("s".getBytes(), "b".getBytes(), "c".getBytes()));
    assertEquals(Long.valueOf(3), redis.scard("s"));
    assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), redis.smembers("s"));
    assertTrue(redis.smembers("s".getBytes()).contains("c".getBytes()));
    assertEquals(Long.valueOf(2), redis.srem("s", new String[]{"a", "c", "x"}));
    assertEquals(Long.valueOf(1), redis.srem("s".getBytes(), "b".getBytes()));
    assertFalse(redis.exists("s"));
    assertEquals(Long.valueOf(0), redis.scard("s"));
  }

  @Test
  public void keysAndClear() {
    redis.set("user:1", "a");
    redis.set("user:2", "b");
    redis.set("User:3", "c");
    redis.hset("order:1", "f", "v");
    // Matching is case-sensitive, so User:3 is left out.
    assertEquals(new HashSet<>(Arrays.asList("user:1", "user:2")), redis.keys("user:*"));
    // keys lists keys of every type, such as the hash order:1.
    assertEquals(new HashSet<>(Arrays.asList("user:1", "order:1")), redis.keys("*:1"));
    assertEquals(new HashSet<>(Arrays.asList("User:3", "user:2")), redis.keys("[uU]ser:[2-3]"));
    assertEquals(4, redis.keys("*").size());
    assertEquals(1, redis.keys("order*".getBytes()).size());
    redis.$$clear();
    assertTrue(redis.keys("*").isEmpty());
    assertNull(redis.get("user:1"));
  }

  @Test
  public void commandOnKeyOfAnotherTypeIsRefused() {
    redis.set("s", "v");
    redis.hset("h", "f", "v");
    redis.rpush("l", new String[]{"a"});
    redis.sadd("set", new String[]{"a"});
    assertTypeNotMatch(() -> redis.get("h"));
    assertTypeNotMatch(() -> redis.hget("s", "f"));
    assertTypeNotMatch(() -> redis.hset("l", "f", "v"));
    assertTypeNotMatch(() -> redis.hsetnx("set", "f", "v"));
    assertTypeNotMatch(() -> redis.hgetAll("s"));
    assertTypeNotMatch(() -> redis.lrange("set", 0, -1));
    assertTypeNotMatch(() -> redis.rpush("h", new String[]{"a"}));
    assertTypeNotMatch(() -> redis.lset("s", 0, "a"));
    assertTypeNotMatch(() -> redis.sadd("l", new String[]{"a"}));
    assertTypeNotMatch(() -> redis.smembers("h"));
    assertTypeNotMatch(() -> redis.incr("l"));
    assertEquals("v", redis.get("s"));
  }
}
