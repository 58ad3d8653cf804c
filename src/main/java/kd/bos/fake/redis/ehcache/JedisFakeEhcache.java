/*
 * Emulates a set of Redis commands in process on top of an Ehcache cache. Strings are stored as
 * ByteWrap, hashes as ConcurrentHashMap<ByteWrap, ByteWrap>, lists as ArrayList<ByteWrap> and sets
 * as HashSet<ByteWrap>, and each command branches on the stored value's type with instanceof.
 * String overloads encode with SafeEncoder and delegate to the byte[] overloads. Those check for
 * nulls and then run their body through segmentExecutor.withKey for the key, while keys and
 * $$clear use withGlobalLock. Deadlines live in a separate map of epoch milliseconds; reads go
 * through getUnExpireCache or exists, which treat a past deadline as absence, and writes that
 * create or replace a value drop the old deadline.
 */
package kd.bos.fake.redis.ehcache;

import java.io.Serializable;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.cache.ehcache.EhcacheFactory;
import kd.bos.exception.KDException;
import kd.bos.fake.FakeErrorCode;
import kd.bos.fake.redis.GlobMatcher;
import kd.bos.fake.redis.JedisFake;
import kd.bos.util.DisCardUtil;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.ListPosition;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.util.SafeEncoder;

/**
 * Every stored value is Serializable so it fits the cache's value type; a command that meets a
 * value of another kind throws KDException with redisTypeNotMatch.
 */
public class JedisFakeEhcache implements JedisFake {

  /**
   * Status string returned by setex, lset and hmset when they succeed.
   */
  public static final String RESPONSE_OF_OK = "OK";

  /**
   * Holds every key; its value is a ByteWrap, ConcurrentHashMap, ArrayList or HashSet depending on
   * the command that created it. Ehcache's own time-to-idle from newCache applies on top of the
   * deadlines in expireKeyMap.
   */
  private Cache<ByteWrap, Serializable> cache;

  // key 的过期时间点（毫秒），查询时根据 key 判断是否过期
  private Map<ByteWrap, Long> expireKeyMap;

  /**
   * Alias passed to CacheManager.createCache; Ehcache rejects an alias the manager already holds,
   * so each instance needs its own region.
   */
  private String region;

  /**
   * Runs every command body: keyed commands pass the key bytes to withKey, and whole-cache work
   * goes through withGlobalLock.
   */
  private final SegmentExecutor segmentExecutor;

  /**
   * Format for null-value rejections; the single %s receives the key decoded to a String.
   */
  public static final String CACHE_VALUE_SHOULD_NOT_BE_NULL_FORMAT =
      "key=>%s, value sent to redis cannot be null";

  /**
   * 默认过期时间的系统属性名
   */
  private static final String DEFAULT_TIMEOUT_KEY = "redis.defaulttimeout";

  /**
   * 默认过期时间 单位：秒 默认一个小时
   */
  private static final int DEFAULT_TIMEOUT = 3600;

  /**
   * Builds the cache with a 36000-second idle timeout and an item limit read from a system
   * property. The deadline map is created before registerEntry so that the same map object handed
   * to JedisFakeEhcacheTimeExpirer is the one every command uses.
   */
  public JedisFakeEhcache(String region) {
    this.region = region;
    cache = newCache(this.region, 36000, 0, 0);
    expireKeyMap = new ConcurrentHashMap<>();
    JedisFakeEhcacheTimeExpirer.registerEntry(cache, expireKeyMap);
    this.segmentExecutor = new SegmentExecutor(16);
  }

  /**
   * True only when a deadline is recorded and is at or before the current millisecond, so a
   * deadline equal to now already counts as expired; a key with no deadline never expires through
   * this check.
   */
  private Boolean isExpire(ByteWrap byteWrap) {
    Long expireTime = expireKeyMap.get(byteWrap);
    if (expireTime != null && expireTime <= System.currentTimeMillis()) {
      return true;
    }
    return false;
  }

  // 从缓存取值，同时判断是否过期
  private Serializable getUnExpireCache(final ByteWrap key) {
    // Only reads: an expired entry and its deadline stay in both maps, and callers see null as if
    // the key were absent, which is what lets write commands replace expired values.
    Serializable value = cache.get(key);
    // 缓存的key不存在，直接返回null
    if (value == null) {
      return null;
    }

    // 判断是否过期，如果过期，直接返回null
    if (isExpire(key)) {
      return null;
    }
    return value;
  }

  @Override
  public Long del(String key) {
    return del(SafeEncoder.encode(key));
  }

  @Override
  public Boolean exists(String key) {
    return exists(SafeEncoder.encode(key));
  }

  @Override
  public Long expire(String key, int second) {
    return expire(SafeEncoder.encode(key), second);
  }

  @Override
  public Long expire(String key, long second) {
    return expire(SafeEncoder.encode(key), second);
  }

  @Override
  public String get(String key) {
    // Calls get(byte[]), which goes through withKey for the same key again from inside this body;
    // a null result is returned as null, not decoded.
    return segmentExecutor.withKey(SafeEncoder.encode(key), () -> {
      byte[] bytes = get(SafeEncoder.encode(key));
      if (bytes == null) {
        return null;
      }
      return SafeEncoder.encode(bytes);
    });
  }

  @Override
  public String set(String key, String value) {
    // 使用默认有效时间
    return setex(key, getDefaultTimeout(), value);
  }

  @Override
  public String set(byte[] key, byte[] value) {
    // 使用默认有效时间
    return setex(key, getDefaultTimeout(), value);
  }

  @Override
  public String setex(String key, int timeoutSeconds, String value) {
    return setex(SafeEncoder.encode(key), timeoutSeconds, SafeEncoder.encode(value));
  }

  @Override
  public String setex(String key, long timeoutSeconds, String value) {
    return setex(SafeEncoder.encode(key), timeoutSeconds, SafeEncoder.encode(value));
  }

  @Override
  public String setex(byte[] key, int seconds, byte[] value) {
    return setex(key, (long) seconds, value);
  }

  @Override
  public String setex(byte[] key, long seconds, byte[] value) {
    cacheKeyCannotBeNull(key);
    cacheValueCannotBeNull(SafeEncoder.encode(key), value);
    // Zero or negative lifetimes are rejected before the cache is touched, so a failed call leaves
    // any old value and deadline as they were.
    if (seconds <= 0) {
      throw new KDException(FakeErrorCode.redisArgInvalid, "ERR invalid expire time in setex");
    }
    return segmentExecutor.withKey(key, () -> {
      // The put and the removal of the stale deadline must come before expire, because expire
      // returns 0 and sets nothing when the key does not exist; with seconds 60 the new deadline
      // is now plus 60000 ms. A previous value of any type is replaced.
      ByteWrap keyWrap = new ByteWrap(key);
      cache.put(keyWrap, new ByteWrap(value));
      expireKeyMap.remove(keyWrap);
      expire(key, seconds);
      return RESPONSE_OF_OK;
    });
  }

  @Override
  public Long hdel(String key, String... fields) {
    return hdel(SafeEncoder.encode(key), SafeEncoder.encodeMany(fields));
  }

  @Override
  public Long hdel(byte[] key, byte[]... field) {
    cacheKeyCannotBeNull(key);
    // This goes to the Object[] overload, so a null or empty field array, or any null field, is
    // rejected.
    cacheValueCannotBeNull(SafeEncoder.encode(key), field);
    return segmentExecutor.withKey(key, () -> {
      ByteWrap byteWrapKey = new ByteWrap(key);
      Object o = getUnExpireCache(byteWrapKey);
      if (o == null) {
        return 0L;
      }
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        long count = 0;
        for (byte[] hkey : field) {
          if (m.remove(new ByteWrap(hkey)) != null) {
            count += 1;
          }
        }
        // Removing the last field deletes the key and its deadline, so a later hset starts a fresh
        // map with no deadline.
        if (m.isEmpty()) {
          cache.remove(byteWrapKey);
          // 需要删除
          expireKeyMap.remove(byteWrapKey);
        }
        return count;
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    });
  }

  @Override
  public Boolean hexists(String key, String hkey) {
    return hexists(SafeEncoder.encode(key), SafeEncoder.encode(hkey));
  }

  @Override
  public Boolean hexists(byte[] key, byte[] hkey) {
    cacheKeyCannotBeNull(key);
    cacheFieldCannotBeNull(SafeEncoder.encode(key), hkey);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        return false;
      }
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        return m.containsKey(new ByteWrap(hkey));
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    });
  }

  @Override
  public ScanResult<Entry<byte[], byte[]>> hscan(byte[] key, byte[] cursor, ScanParams params) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      // An absent or expired key yields cursor 0 and no entries, ending the scan at once.
      if (o == null) {
        // empty
        return new ScanResult<>(ScanParams.SCAN_POINTER_START, Collections.emptyList());
      }
      if (!(o instanceof Map)) {
        throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
      }

      Map<ByteWrap, ByteWrap> map = (Map<ByteWrap, ByteWrap>) o;

      // 解析 ScanParams 参数
      ScanParamsHelper paramsHelper = new ScanParamsHelper(params);
      GlobMatcher matcher = null;
      if (paramsHelper.match() != null) {
        matcher = GlobMatcher.pattern(paramsHelper.match(), false);
      }

      int pos = parseCursor(cursor);
      // Page size defaults to 10 when the params carry no count.
      int count = paramsHelper.count() != null ? paramsHelper.count() : 10;

      // 排序需要 ByteWrap 实现 Comparable<ByteWrap> 接口
      List<ByteWrap> keys = new ArrayList<>(map.keySet());
      Collections.sort(keys);

      List<Entry<byte[], byte[]>> result = new ArrayList<>();

      int i;
      // Stops at count matches or at the end of the list; fields skipped by the pattern still
      // advance i, so one page can examine more than count fields. Example with 25 fields, no
      // pattern, count 10: the cursors go 0, 10, 20, then 0, and the last page holds fields 20 to
      // 24.
      for (i = pos; i < keys.size() && result.size() < count; i++) {
        ByteWrap field = keys.get(i);

        // 应用 pattern 匹配
        if (matcher != null) {
          String fieldStr = SafeEncoder.encode(field.getBytes());
          if (!matcher.match(fieldStr)) {
            continue;
          }
        }

        ByteWrap value = map.get(field);
        result.add(
            new AbstractMap.SimpleEntry<>(field.getBytes(), value.getBytes()));
      }

      // When i has passed the last field, 0 marks the end; otherwise the next call resumes at the
      // first field not yet examined. With exactly 20 fields, the second page already returns 0.
      String nextCursor = (i >= keys.size()) ? ScanParams.SCAN_POINTER_START : String.valueOf(i);

      return new ScanResult<>(nextCursor, result);
    });
  }

  // 从 byte[] 解析游标
  private static int parseCursor(byte[] cursor) {
    // Any cursor text that is not a decimal int, such as letters or a number beyond int range,
    // surfaces as JedisDataException instead of a NumberFormatException.
    try {
      return Integer.parseInt(SafeEncoder.encode(cursor));
    } catch (Exception e) {
      throw new JedisDataException("ERR invalid cursor");
    }
  }

  @Override
  public ScanResult<Entry<String, String>> hscan(String key, String cursor, ScanParams params) {
    ScanResult<Entry<byte[], byte[]>> result = hscan(SafeEncoder.encode(key), SafeEncoder.encode(cursor), params);
    return new ScanResult<>(
        result.getCursor(),
        result.getResult().stream()
            .map(entry -> {
              return new AbstractMap.SimpleEntry<>(
                  SafeEncoder.encode(entry.getKey()),
                  SafeEncoder.encode(entry.getValue())
              );
            }).collect(Collectors.toList())
    );
  }

  @Override
  public String hget(String key, String hkey) {
    byte[] bytes = hget(SafeEncoder.encode(key), SafeEncoder.encode(hkey));
    if (bytes != null) {
      return SafeEncoder.encode(bytes);
    }
    return null;
  }

  @Override
  public Map<String, String> hgetAll(String key) {
    Map<byte[], byte[]> bMap = hgetAll(SafeEncoder.encode(key));
    Map<String, String> sMap = new HashMap<>(bMap.size());
    for (Entry<byte[], byte[]> entry : bMap.entrySet()) {
      sMap.put(
          SafeEncoder.encode(entry.getKey()),
          SafeEncoder.encode(entry.getValue())
      );
    }
    return sMap;
  }

  @Override
  public Map<byte[], byte[]> hgetAll(byte[] key) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        return new HashMap<>(0);
      }
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        // A TreeMap with ByteComparator is used because byte[] keys in a HashMap compare by
        // identity, so a caller could not look a field up with an equal array; the comparator
        // compares by content.
        Map<byte[], byte[]> _m = new TreeMap<>(new ByteComparator());
        for (Entry<ByteWrap, ByteWrap> entry : m.entrySet()) {
          _m.put(entry.getKey().getBytes(), entry.getValue().getBytes());
        }
        return _m;
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map<byte[], byte[]>");
    });
  }

  @Override
  public Set<String> hkeys(String key) {
    Set<byte[]> bSet = hkeys(SafeEncoder.encode(key));
    Set<String> sSet = new HashSet<>(bSet.size());
    bSet.forEach(k -> sSet.add(SafeEncoder.encode(k)));
    return sSet;
  }

  @Override
  public Set<byte[]> hkeys(byte[] key) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        return new HashSet<>(0);
      }
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        // Same reason as in hgetAll: the TreeSet finds byte[] members by content rather than by
        // array identity.
        Set<byte[]> set = new TreeSet<>(new ByteComparator());
        m.keySet().forEach(k -> set.add(k.getBytes()));
        return set;
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    });
  }

  /**
   * Orders arrays by Arrays.hashCode first and looks at contents only when the hashes tie, so the
   * order is consistent but not lexicographic. Equal contents always give 0, which is what lets
   * TreeMap and TreeSet treat equal arrays as one key.
   */
  static class ByteComparator implements Comparator<byte[]> {

    @Override
    public int compare(byte[] o1, byte[] o2) {
      if (Arrays.equals(o1, o2)) {
        return 0;
      }
      int result = Integer.compare(Arrays.hashCode(o1), Arrays.hashCode(o2));
      if (result != 0) {
        return result;
      }
      // Reached only when the hashes tie but the contents differ; Arrays.hashCode gives 0 for
      // null, so a null sorts before a non-null array whose hash is also 0.
      if (o1 == null || o2 == null) {
        return o1 == null ? -1 : 1;
      }
      // 哈希值相同但内容不同时按字节逐个比较
      int len = Math.min(o1.length, o2.length);
      // Compares signed bytes up to the shorter length; if one array is a prefix of the other, the
      // shorter one sorts first.
      for (int i = 0; i < len; i++) {
        if (o1[i] != o2[i]) {
          return Byte.compare(o1[i], o2[i]);
        }
      }
      return Integer.compare(o1.length, o2.length);
    }
  }

  @Override
  public Long hlen(String key) {
    return hlen(SafeEncoder.encode(key));
  }

  @Override
  public Long hlen(byte[] key) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        return 0L;
      }
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        return (long) m.size();
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    });
  }

  @Override
  public List<String> hmget(String key, String[] keys) {
    // 检查key与keys参数
    cacheKeyCannotBeNull(key);
    cacheValueCannotBeNull(key, keys);
    // 转换为byte[]，调用byte[]版本
    List<byte[]> bList = hmget(SafeEncoder.encode(key), SafeEncoder.encodeMany(keys));
    List<String> sList = new ArrayList<>(bList.size());
    for (byte[] bytes : bList) {
      if (bytes != null) {
        sList.add(SafeEncoder.encode(bytes));
      } else {
        sList.add(null);
      }
    }
    return sList;
  }

  @Override
  public String hmset(String key, Map<String, String> keyValues) {
    Map<byte[], byte[]> bKeyValues = new TreeMap<>(new ByteComparator());
    keyValues.forEach((k, v) -> {
      bKeyValues.put(SafeEncoder.encode(k), SafeEncoder.encode(v));
    });
    return hmset(SafeEncoder.encode(key), bKeyValues);
  }

  @Override
  public Long hset(String key, String hkey, String value) {
    return hset(SafeEncoder.encode(key), SafeEncoder.encode(hkey), SafeEncoder.encode(value));
  }

  @Override
  public Long hset(byte[] key, byte[] field, byte[] value) {
    cacheKeyCannotBeNull(key);
    cacheFieldCannotBeNull(SafeEncoder.encode(key), field);
    // value不能为null，但可以为byte[0]的空数组
    cacheFieldValueCannotBeNull(SafeEncoder.encode(key), SafeEncoder.encode(field), value);

    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      ByteWrap _field = new ByteWrap(field);
      // exists is false for an expired key too, so an expired value of any type is replaced by an
      // empty map and its deadline dropped rather than reused.
      if (!exists(key)) {
        cache.put(_key, new ConcurrentHashMap<ByteWrap, ByteWrap>());
        // 需要删除
        expireKeyMap.remove(_key);
      }

      Object o = getUnExpireCache(_key);
      // A non-map here means a live key holds a string, list or set.
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        ByteWrap oldValue = m.put(_field, new ByteWrap(value));
        if (oldValue == null) {
          return 1L;
        } else {
          return 0L;
        }
      }
      // 类型不对，直接抛出异常
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map_Byte[]");
    });
  }

  @Override
  public Long hincrBy(String key, String field, long value) {
    return hincrBy(SafeEncoder.encode(key), SafeEncoder.encode(field), value);
  }

  @Override
  public Long hincrBy(byte[] key, byte[] field, long value) {
    cacheKeyCannotBeNull(key);
    cacheFieldCannotBeNull(SafeEncoder.encode(key), field);

    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      ByteWrap _field = new ByteWrap(field);

      // 如果key不存在，添加
      if (!exists(key)) {
        cache.put(_key, new ConcurrentHashMap<ByteWrap, ByteWrap>());
        expireKeyMap.remove(_key);
      }

      Object o = getUnExpireCache(_key);

      if (o instanceof Map) {
        try {
          Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;

          ByteWrap fVal = m.get(_field);
          // If the stored text is not a long, the catch below turns the NumberFormatException into
          // redisArgInvalid; the overflow KDException is a different type and passes through.
          long oldLongValue = (fVal == null) ? 0L : Long.parseLong(SafeEncoder.encode(fVal.getBytes()));

          // 安全地执行运算
          if (isAdditionOverflow(oldLongValue, value)) {
            throw new KDException(FakeErrorCode.redisArgInvalid, "Increment or decrement would overflow");
          }
          long val = oldLongValue + value;
          // 封装到 ByteWrap
          ByteWrap newVal = new ByteWrap(SafeEncoder.encode(String.valueOf(val)));
          m.put(_field, newVal);
          return val;

        } catch (NumberFormatException e) {
          // field的值不是数字
          throw new KDException(FakeErrorCode.redisArgInvalid, "value is not an number");
        }
      }
      // 类型不对，直接抛出异常
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "value is not a map");
    });
  }

  @Override
  public Double hincrbyfloat(String key, String field, double value) {
    return hincrbyfloat(SafeEncoder.encode(key), SafeEncoder.encode(field), value);
  }

  @Override
  public Double hincrbyfloat(byte[] key, byte[] field, double value) {
    cacheKeyCannotBeNull(key);
    cacheFieldCannotBeNull(SafeEncoder.encode(key), field);

    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      ByteWrap _field = new ByteWrap(field);

      // 如果key不存在，添加
      if (!exists(key)) {
        cache.put(_key, new ConcurrentHashMap<ByteWrap, ByteWrap>());
        expireKeyMap.remove(_key);
      }

      Object o = getUnExpireCache(_key);
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        ByteWrap fVal = m.get(_field);

        double val = 0.0;
        if (fVal != null) {
          try {
            val = Double.parseDouble(SafeEncoder.encode(fVal.getBytes()));
          } catch (NumberFormatException e) {
            throw new KDException(FakeErrorCode.redisArgInvalid, "value is not a valid float");
          }
        }

        // 安全地执行浮点运算
        if (isAdditionOverflow(val, value)) {
          // 浮点数加法溢出会导致结果为Infinity或NaN
          throw new KDException(FakeErrorCode.redisArgInvalid, "value is not a valid float");
        }
        // Reached only with a finite sum; for example a stored 1e308 with increment 1e308 sums to
        // Infinity, is rejected above, and the field keeps its old value.
        val += value;
        ByteWrap newVal = new ByteWrap(SafeEncoder.encode(String.valueOf(val)));
        m.put(_field, newVal);
        return val;
      }
      // 类型不对，直接抛出异常
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "value is not a map");
    });
  }

  @Override
  public Long hsetnx(String key, String field, String value) {
    return hsetnx(SafeEncoder.encode(key), SafeEncoder.encode(field), SafeEncoder.encode(value));
  }

  @Override
  public Long hsetnx(byte[] key, byte[] field, byte[] value) {
    cacheKeyCannotBeNull(key);
    cacheFieldCannotBeNull(SafeEncoder.encode(key), field);
    // value不能为null，但可以为byte[0]的空数组
    cacheFieldValueCannotBeNull(SafeEncoder.encode(key), SafeEncoder.encode(field), value);
    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      ByteWrap _field = new ByteWrap(field);
      if (!exists(key)) {
        cache.put(_key, new ConcurrentHashMap<ByteWrap, ByteWrap>(6));
        // 需要删除
        expireKeyMap.remove(_key);
      }

      Object o = getUnExpireCache(_key);
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        if (!m.containsKey(_field)) {
          m.put(_field, new ByteWrap(value));
          return 1L;
        } else {
          return 0L;
        }
      }
      // 类型不对，直接抛出异常
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    });
  }

  @Override
  public List<String> hvals(String key) {
    List<byte[]> bList = hvals(SafeEncoder.encode(key));
    List<String> sList = new ArrayList<>(bList.size());
    bList.forEach(bytes -> sList.add(SafeEncoder.encode(bytes)));
    return sList;
  }

  @Override
  public List<byte[]> hvals(byte[] key) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        return new ArrayList<>();
      }
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        List<byte[]> ls = new ArrayList<>(8);
        for (Entry<ByteWrap, ByteWrap> entry : m.entrySet()) {
          ls.add(entry.getValue().getBytes());
        }
        return ls;
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    });
  }

  @Override
  public Long incr(String key) {
    return incr(SafeEncoder.encode(key));
  }

  @Override
  public Long incr(byte[] key) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      if (!exists(key)) {
        cache.put(_key, new ByteWrap(SafeEncoder.encode("1")));
        // 需要删除
        expireKeyMap.remove(_key);
        return 1L;
      } else {
        Serializable o = getUnExpireCache(_key);
        if (o instanceof ByteWrap) {
          ByteWrap byteWrap = (ByteWrap) o;

          long newVal = 0; // 默认为0
          String oldVal = SafeEncoder.encode(byteWrap.getBytes());
          try {
            long oldLongValue = Long.parseLong(oldVal);

            // 安全地执行运算
            if (isAdditionOverflow(oldLongValue, 1L)) {
              throw new KDException(FakeErrorCode.redisArgInvalid, "Increment or decrement would overflow");
            }
            newVal = oldLongValue + 1;
            String newStr = String.valueOf(newVal);
            o = new ByteWrap(SafeEncoder.encode(newStr));
          } catch (NumberFormatException e) {
            // value 不是数字
            // 直接中断redis操作，中断性的返回错误给应用层
            throw new KDException(FakeErrorCode.redisTypeNotMatch, oldVal + " is not an number");
          }
          // The deadline is removed after each increment, so a counter that had an expiry has none
          // once incremented.
          cache.put(_key, o);
          // 需要删除
          expireKeyMap.remove(_key);
          return newVal;
        } else {
          // 类型不对，直接抛出异常
          throw new KDException(FakeErrorCode.redisTypeNotMatch, "value is not an number");
        }
      }
    });
  }

  @Override
  public Long incrBy(String key, long value) {
    return incrBy(SafeEncoder.encode(key), value);
  }

  @Override
  public Long incrBy(byte[] key, long value) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      if (!exists(key)) {
        cache.put(_key, new ByteWrap(SafeEncoder.encode(String.valueOf(value))));
        // 需要删除
        expireKeyMap.remove(_key);
        return value;
      } else {
        Serializable o = getUnExpireCache(_key);
        if (o instanceof ByteWrap) {
          ByteWrap byteWrap = (ByteWrap) o;

          long newVal = 0; // 默认为0
          String oldVal = SafeEncoder.encode(byteWrap.getBytes());
          try {
            long oldLongValue = Long.parseLong(oldVal);

            // 安全地执行运算
            if (isAdditionOverflow(oldLongValue, value)) {
              throw new KDException(FakeErrorCode.redisArgInvalid, "Increment or decrement would overflow");
            }
            newVal = oldLongValue + value;
            String newStr = String.valueOf(newVal);
            o = new ByteWrap(SafeEncoder.encode(newStr));
          } catch (NumberFormatException e) {
            // value 不是数字
            // 直接中断redis操作，中断性的返回错误给应用层
            throw new KDException(FakeErrorCode.redisTypeNotMatch, oldVal + " is not an number");
          }
          cache.put(_key, o);
          // 需要删除
          expireKeyMap.remove(_key);
          return newVal;
        } else {
          // 类型不对，直接抛出异常
          throw new KDException(FakeErrorCode.redisTypeNotMatch, "value is not an number");
        }
      }
    });
  }

  @Override
  public Long decr(String key) {
    return decr(SafeEncoder.encode(key));
  }

  /**
   * Tests against the bounds without computing a + b, so the test itself cannot wrap: for b > 0,
   * Long.MAX_VALUE - b stays in range, and for b < 0, Long.MIN_VALUE - b adds |b| to the minimum.
   * Example: a = 9, b = Long.MAX_VALUE - 5 gives a bound of 5, and 9 > 5 reports overflow; b = 0
   * never overflows.
   */
  private static boolean isAdditionOverflow(long a, long b) {
    // 如果 b 是正数，检查 result > MAX_VALUE
    if (b > 0 && a > Long.MAX_VALUE - b) {
      return true; // 正溢出
    }
    // 如果 b 是负数，检查 result < MIN_VALUE
    if (b < 0 && a < Long.MIN_VALUE - b) {
      return true; // 负溢出
    }
    return false; // 没有溢出
  }

  /**
   * 检查浮点数加法结果是否为 Infinity 或 NaN
   */
  private static boolean isAdditionOverflow(double a, double b) {
    // Unlike the long version, this computes the sum and inspects it, which catches finite inputs
    // whose sum rounds to Infinity and opposite infinities that give NaN.
    double result = a + b;
    return Double.isInfinite(result) || Double.isNaN(result);
  }

  @Override
  public Long decr(byte[] key) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      if (!exists(key)) {
        cache.put(_key, new ByteWrap(SafeEncoder.encode("-1")));
        // 需要删除
        expireKeyMap.remove(_key);
        return -1L;
      } else {
        Serializable o = getUnExpireCache(_key);
        if (o instanceof ByteWrap) {
          ByteWrap byteWrap = (ByteWrap) o;

          long newVal = 0; // 默认为0
          String oldVal = SafeEncoder.encode(byteWrap.getBytes());
          try {
            long oldLongValue = Long.parseLong(oldVal);

            // 安全地执行运算
            if (isAdditionOverflow(oldLongValue, -1L)) {
              throw new KDException(FakeErrorCode.redisArgInvalid, "Increment or decrement would overflow");
            }
            newVal = oldLongValue - 1;
            String newStr = String.valueOf(newVal);
            o = new ByteWrap(SafeEncoder.encode(newStr));
          } catch (NumberFormatException e) {
            // value 不是数字
            // 直接中断redis操作，中断性的返回错误给应用层
            throw new KDException(FakeErrorCode.redisTypeNotMatch, oldVal + " is not an number");
          }
          cache.put(_key, o);
          // 需要删除
          expireKeyMap.remove(_key);
          return newVal;
        } else {
          // 类型不对，直接抛出异常
          throw new KDException(FakeErrorCode.redisTypeNotMatch, "value is not an number");
        }
      }
    });
  }

  @Override
  public Long decrBy(String key, long value) {
    return decrBy(SafeEncoder.encode(key), value);
  }

  @Override
  public Long decrBy(byte[] key, long value) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      if (!exists(key)) {
        cache.put(_key, new ByteWrap(SafeEncoder.encode(String.valueOf(-value))));
        // 需要删除
        expireKeyMap.remove(_key);
        return -value;
      } else {
        Serializable o = getUnExpireCache(_key);
        if (o instanceof ByteWrap) {
          ByteWrap byteWrap = (ByteWrap) o;

          long newVal = 0; // 默认为0
          String oldVal = SafeEncoder.encode(byteWrap.getBytes());
          try {
            long oldLongValue = Long.parseLong(oldVal);

            // 安全地执行运算
            if (isAdditionOverflow(oldLongValue, -value)) {
              throw new KDException(FakeErrorCode.redisArgInvalid, "Increment or decrement would overflow");
            }
            newVal = oldLongValue - value;
            String newStr = String.valueOf(newVal);
            o = new ByteWrap(SafeEncoder.encode(newStr));
          } catch (NumberFormatException e) {
            // value 不是数字
            // 直接中断redis操作，中断性的返回错误给应用层
            throw new KDException(FakeErrorCode.redisTypeNotMatch, oldVal + " is not an number");
          }
          cache.put(_key, o);
          // 需要删除
          expireKeyMap.remove(_key);
          return newVal;
        } else {
          // 类型不对，直接抛出异常
          throw new KDException(FakeErrorCode.redisTypeNotMatch, "value is not an number");
        }
      }
    });
  }

  @Override
  public String lindex(String key, long index) {
    byte[] bytes = lindex(SafeEncoder.encode(key), index);
    if (bytes == null) {
      return null;
    }
    return SafeEncoder.encode(bytes);
  }

  @Override
  public byte[] lindex(byte[] key, long index) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      long oindex = index;
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        return null;
      }
      if (o instanceof List) {
        List<ByteWrap> l = (List<ByteWrap>) o;
        int lsize = l.size();
        if (oindex < 0) {
          oindex = lsize + oindex;
        }
        if (lsize <= oindex || oindex < 0) {
          return null;
        }
        ByteWrap v = l.get((int) oindex);
        return v.getBytes();
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    });
  }

  @Override
  public Long linsert(String key, BinaryClient.LIST_POSITION position, String pivot, String value) {
    return linsert(SafeEncoder.encode(key), position, SafeEncoder.encode(pivot), SafeEncoder.encode(value));
  }

  @Override
  public Long linsert(byte[] key, BinaryClient.LIST_POSITION position, byte[] pivot, byte[] value) {
    cacheKeyCannotBeNull(key);
    cacheValueCannotBeNull(SafeEncoder.encode(key), position);
    cacheValueCannotBeNull(SafeEncoder.encode(key), pivot);
    cacheValueCannotBeNull(SafeEncoder.encode(key), value);
    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      ByteWrap _pivot = new ByteWrap(pivot);
      ByteWrap _value = new ByteWrap(value);
      Object o = getUnExpireCache(_key);
      if (o == null) {
        return 0L;
      }
      if (o instanceof List) {
        List<ByteWrap> l = (List<ByteWrap>) o;
        int pivotindex = -1; // 默认找不到
        int lsize = l.size();
        for (int i = 0; i < lsize; i++) {
          ByteWrap lv = l.get(i);
          if (_pivot.equals(lv)) {
            pivotindex = i;
            break;
          }
        }

        if (pivotindex >= 0) {
          // Any position other than BEFORE inserts after the pivot.
          if (BinaryClient.LIST_POSITION.BEFORE == position) {
            l.add(pivotindex, _value);
          } else {
            l.add(pivotindex + 1, _value);
          }
          return (long) l.size();
        }
        return -1L; //找不到 pivot 元素
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    });
  }

  @Override
  public Long linsert(String key, ListPosition position, String pivot, String value) {
    return linsert(SafeEncoder.encode(key), position, SafeEncoder.encode(pivot), SafeEncoder.encode(value));
  }

  @Override
  public Long linsert(byte[] key, ListPosition position, byte[] pivot, byte[] value) {
    BinaryClient.LIST_POSITION myPosition = null;
    if (position != null) {
      myPosition = position == ListPosition.BEFORE ? BinaryClient.LIST_POSITION.BEFORE : BinaryClient.LIST_POSITION.AFTER;
    }
    return linsert(key, myPosition, pivot, value);

  }

  @Override
  public Long llen(String key) {
    return llen(SafeEncoder.encode(key));
  }

  @Override
  public Long llen(byte[] key) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        return 0L;
      }
      if (o instanceof List) {
        List<ByteWrap> l = (List<ByteWrap>) o;
        return (long) l.size();
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    });
  }

  @Override
  public List<String> lrange(String key, long start, long stop) {
    List<byte[]> bytes = lrange(SafeEncoder.encode(key), start, stop);
    List<String> sList = new ArrayList<>(bytes.size());
    bytes.forEach(b -> sList.add(SafeEncoder.encode(b))
    );
    return sList;
  }

  /**
   * 计算环形索引对应的线性数组下标
   *
   * @param index 用户输入的索引（可能为负数）
   * @param size  数据的长度
   * @return 线性数组下标
   */
  private static long calculateIndex(long index, long size) {
    // Adds size only once, so an index below -size stays negative and the caller clamps it: with
    // size 5, -2 maps to 3 but -7 maps to -2.
    return index >= 0 ? index : index + size;
  }

  @Override
  public List<byte[]> lrange(byte[] key, long start, long stop) {
    // 检查key参数
    cacheKeyCannotBeNull(key);

    return segmentExecutor.withKey(key, () -> {
      long ostart = start;
      long ostop = stop;

      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        return new ArrayList<>(0);
      }
      if (o instanceof List) {
        List<ByteWrap> l = (List<ByteWrap>) o;
        int lsize = l.size();

        ostart = calculateIndex(ostart, lsize);
        ostop = calculateIndex(ostop, lsize);

        // 如果计算后的线性索引仍然是负数（超出范围），则设为0
        ostart = ostart < 0 ? 0 : ostart;
        // A stop past the end is clamped to the last index, so size 5 with stop 100 becomes 4
        // before the increment.
        ostop = ostop > lsize - 1 ? lsize - 1 : ostop;
        ostop += 1; // subList不包含，所以加1

        // 如果起始索引大于结束索引，返回空列表
        if (ostart > ostop) {
          return Collections.emptyList();
        }

        // When start equals the adjusted stop, subList is empty; for example size 5, start 5, stop
        // 20 gives subList(5, 5). The bytes are copied into a new list, so the caller does not
        // hold a view of the stored list.
        List<ByteWrap> sub = l.subList((int) ostart, (int) ostop);

        List<byte[]> bytes = new ArrayList<>(sub.size());
        sub.forEach(b -> bytes.add(b.getBytes()));
        return bytes;
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    });
  }

  @Override
  public Long lrem(String key, long count, String payload) {
    return lrem(SafeEncoder.encode(key), count, SafeEncoder.encode(payload));
  }

  @Override
  public Long lrem(byte[] key, long count, byte[] payload) {
    cacheKeyCannotBeNull(key);
    cacheValueCannotBeNull(SafeEncoder.encode(key), payload);

    return segmentExecutor.withKey(key, () -> {
      long ocount = count;
      ByteWrap _key = new ByteWrap(key);
      ByteWrap _payload = new ByteWrap(payload);
      Object o = getUnExpireCache(_key);
      if (o == null || payload == null) {
        return 0L;
      }
      if (o instanceof List) {
        List<ByteWrap> l = (List<ByteWrap>) o;

        int remcount = 0;
        if (ocount == 0) {
          // ocount == 0 ，全部删除
          for (int i = l.size() - 1; i >= 0; i--) {
            if (_payload.equals(l.get(i))) {
              l.remove(i);
              remcount++;
            }
          }
        } else if (ocount < 0) {
          ocount = -1 * ocount;
          // 从链表尾开始删除
          for (int i = l.size() - 1; i >= 0; i--) {
            if (_payload.equals(l.get(i))) {
              l.remove(i);
              remcount++;
              if (remcount == ocount) {
                break;
              }
            }
          }
        } else {
          int lsize = l.size();

          for (int i = 0; i < lsize; i++) {
            if (_payload.equals(l.get(i))) {
              l.remove(i--); // 因为删除后所有元素都会前移一位，所以这里要 i--
              remcount++;
              // lsize shrinks with each removal so that the loop bound follows the current list
              // length.
              lsize--;
              if (remcount == ocount) {
                break;
              }
            }
          }
        }
        return (long) remcount;
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    });
  }

  @Override
  public String lset(String key, long index, String value) {
    return lset(SafeEncoder.encode(key), index, SafeEncoder.encode(value));
  }

  @Override
  public String lset(byte[] key, long index, byte[] value) {
    cacheKeyCannotBeNull(key);
    cacheValueCannotBeNull(SafeEncoder.encode(key), value);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        throw new KDException(FakeErrorCode.redisIndexOutOfArray, "list not exits with key: " + SafeEncoder.encode(key));
      }
      if (o instanceof List) {
        long newIndex = index;
        List<ByteWrap> l = (List<ByteWrap>) o;
        int lsize = l.size();
        if (newIndex < 0) {
          newIndex = lsize + newIndex;
        }

        if (newIndex >= 0 && newIndex < lsize) {
          l.set((int) newIndex, new ByteWrap(value));
          return RESPONSE_OF_OK;
        }
        throw new KDException(FakeErrorCode.redisIndexOutOfArray, "index: " + index + ", size: " + l.size());
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    });
  }

  @Override
  public Long rpush(String key, String[] values) {
    // 转换为byte[]，调用byte[]版本
    return rpush(SafeEncoder.encode(key), SafeEncoder.encodeMany(values));
  }

  @Override
  public Long rpush(byte[] key, byte[]... values) {
    cacheKeyCannotBeNull(key);
    cacheValueCannotBeNull(SafeEncoder.encode(key), values);

    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      if (!exists(key)) {
        cache.put(_key, new ArrayList<ByteWrap>());
        // 需要删除
        expireKeyMap.remove(_key);
      }
      Object o = getUnExpireCache(_key);
      if (o instanceof List) {
        List<ByteWrap> l = (List<ByteWrap>) o;
        for (byte[] v : values) {
          l.add(new ByteWrap(v));
        }
        return (long) l.size();
      }
      // 类型不对，直接抛出异常
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "List");
    });
  }

  /**
   * Every null check throws JedisDataException before the command body runs, so a rejected call
   * writes nothing.
   */
  private void cacheKeyCannotBeNull(Object value) {
    if (value == null) {
      throw new JedisDataException("key sent to redis cannot be null");
    }
  }

  /**
   * A byte[] argument resolves to this overload, not the Object[] one, since byte[] is not an
   * Object[]; only null is rejected, so an empty byte array is accepted.
   */
  private void cacheValueCannotBeNull(String key, Object value) {
    if (value == null) {
      throw new JedisDataException(String.format(CACHE_VALUE_SHOULD_NOT_BE_NULL_FORMAT, key));
    }
  }

  private void cacheFieldCannotBeNull(String key, Object field) {
    if (field == null) {
      throw new JedisDataException(String.format("key=>%s, field sent to redis cannot be null", key));
    }
  }

  private void cacheFieldValueCannotBeNull(String key, String field, Object value) {
    if (value == null) {
      throw new JedisDataException(String.format("key=>%s, field=>%s, value sent to redis cannot be null", key, field));
    }
  }

  /**
   * Chosen for byte[][] and String[] arguments: rejects a null array, a zero-length array and any
   * null element.
   */
  private void cacheValueCannotBeNull(String key, Object[] value) {
    if (value == null || value.length == 0) {
      throw new JedisDataException(String.format(CACHE_VALUE_SHOULD_NOT_BE_NULL_FORMAT, key));
    }
    for (Object v : value) {
      if (v == null) {
        throw new JedisDataException(String.format(CACHE_VALUE_SHOULD_NOT_BE_NULL_FORMAT, key));
      }
    }
  }

  @Override
  public Long sadd(String key, String[] values) {
    return sadd(SafeEncoder.encode(key), SafeEncoder.encodeMany(values));
  }

  @Override
  public Long sadd(byte[] key, byte[]... values) {
    cacheKeyCannotBeNull(key);
    cacheValueCannotBeNull(SafeEncoder.encode(key), values);

    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      if (!exists(key)) {
        cache.put(_key, new HashSet<ByteWrap>());
        // 需要删除
        expireKeyMap.remove(_key);
      }
      Object o = getUnExpireCache(_key);
      if (o instanceof Set) {
        Set<ByteWrap> s = (Set<ByteWrap>) o;
        int previousSize = s.size();
        for (byte[] v : values) {
          s.add(new ByteWrap(v));
        }
        return (long) s.size() - previousSize;
      }
      // 类型不对，直接抛出异常
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Set");
    });
  }

  @Override
  public Long scard(String key) {
    return scard(SafeEncoder.encode(key));
  }

  @Override
  public Long scard(byte[] key) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        return 0L;
      }
      if (o instanceof Set) {
        Set<ByteWrap> s = (Set<ByteWrap>) o;
        return (long) s.size();
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Set");
    });
  }

  @Override
  public Set<String> smembers(String key) {
    Set<byte[]> bytes = smembers(SafeEncoder.encode(key));
    Set<String> sSet = new HashSet<>(bytes.size());
    bytes.forEach(b -> sSet.add(SafeEncoder.encode(b)));
    return sSet;
  }

  @Override
  public Set<byte[]> smembers(byte[] key) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        return new HashSet<>(0);
      }
      if (o instanceof Set) {
        Set<ByteWrap> s = (Set<ByteWrap>) o;
        // A TreeSet with ByteComparator lets callers test membership with an equal byte[] rather
        // than the same array object.
        Set<byte[]> set = new TreeSet<>(new ByteComparator());
        s.forEach(b -> set.add(b.getBytes()));
        return set;
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Set");
    });
  }

  @Override
  public Long srem(String key, String[] values) {
    // 转换为byte[]，调用byte[]版本
    return srem(SafeEncoder.encode(key), SafeEncoder.encodeMany(values));
  }

  @Override
  public Long srem(byte[] key, byte[]... values) {
    cacheKeyCannotBeNull(key);
    cacheValueCannotBeNull(SafeEncoder.encode(key), values);

    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) {
        return 0L;
      }
      if (o instanceof Set) {
        Set<ByteWrap> s = (Set<ByteWrap>) o;
        int previousSize = s.size();
        for (byte[] v : values) {
          s.remove(new ByteWrap(v));
        }
        if (s.isEmpty()) {
          cache.remove(new ByteWrap(key));
        }
        return (long) previousSize - s.size();
      }
      // 类型不对，直接抛出异常
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Set");
    });
  }

  @Override
  public Set<String> keys(String key) {
    Set<byte[]> bytes = keys(SafeEncoder.encode(key));
    Set<String> sSet = new HashSet<>(bytes.size());
    bytes.forEach(b -> sSet.add(SafeEncoder.encode(b)));
    return sSet;
  }

  @Override
  public Set<byte[]> keys(byte[] pattern) {
    // 这里的key不是普通的key，允许为 *
    // 检查参数
    cacheKeyCannotBeNull(pattern);

    GlobMatcher matcher = GlobMatcher.pattern(SafeEncoder.encode(pattern), false);

    Set<byte[]> keys = new HashSet<>();
    return segmentExecutor.withGlobalLock(() -> {
      for (Iterator<Cache.Entry<ByteWrap, Serializable>> iterator = cache.iterator(); iterator.hasNext(); ) {
        Cache.Entry<ByteWrap, Serializable> each = iterator.next();
        String key = SafeEncoder.encode(each.getKey().getBytes());
        if (matcher.match(key)) {
          // 已过期的 key 不返回
          if (!isExpire(each.getKey())) {
            keys.add(each.getKey().getBytes());
          }
        }
      }
      return keys;
    });

  }

  /**
   * create new cache
   *
   * @param region      cache name
   * @param timeout     time to idle, unit: second
   * @param maxHeapSize unused
   * @param maxItemSize max entries on heap, less than 1 means read from system property
   * @return the created cache
   */
  private Cache<ByteWrap, Serializable> newCache(String region, int timeout, int maxHeapSize, int maxItemSize) {
    // Ehcache's time-to-idle expires entries not accessed for timeout seconds, separately from the
    // deadlines in expireKeyMap; the constructor passes 36000.
    CacheManager manager = EhcacheFactory.getCacheManager();
    if (maxItemSize < 1) {
      // When the system property is unset, the heap limit is Integer.MAX_VALUE entries.
      maxItemSize = Integer.getInteger("redis.ehcache.limit.maxitems", Integer.MAX_VALUE);
    }
    ResourcePoolsBuilder builder = ResourcePoolsBuilder.heap(maxItemSize);
    return manager.createCache(region,
        CacheConfigurationBuilder.newCacheConfigurationBuilder(ByteWrap.class, Serializable.class, builder)
            .withExpiry(ExpiryPolicyBuilder.timeToIdleExpiration(Duration.ofSeconds(timeout)))
            .build());
  }


  /**
   * get default timeout
   * <p>
   * unit: second
   */
  private int getDefaultTimeout() {
    // The property is read on each call, so a change at run time affects later set and setnx
    // calls; " 600 " is trimmed to 600, and text that does not parse falls back to 3600.
    String s = System.getProperty(DEFAULT_TIMEOUT_KEY);
    if (s != null) {
      try {
        return Integer.parseInt(s.trim());
      } catch (Exception t) {
        DisCardUtil.discard();
      }
    }
    return DEFAULT_TIMEOUT;
  }

  @Override
  public Long setnx(String key, String value) {
    return setnx(SafeEncoder.encode(key), SafeEncoder.encode(value));
  }

  @Override
  public Long setnx(byte[] key, byte[] value) {
    cacheKeyCannotBeNull(key);
    cacheValueCannotBeNull(SafeEncoder.encode(key), value);

    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      ByteWrap _value = new ByteWrap(value);
      int timeoutSeconds = getDefaultTimeout();

      Object o = getUnExpireCache(_key);
      if (o == null) {
        cache.put(_key, _value);
        // The stale deadline of an expired key is removed before expire sets the fresh one.
        expireKeyMap.remove(_key);
        expire(key, timeoutSeconds);
        return 1L;
      } else {
        return 0L;
      }
    });
  }

  @Override
  public byte[] get(byte[] key) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) return null;
      if (o instanceof ByteWrap) {
        return ((ByteWrap) o).getBytes();
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "String");
    });
  }


  @Override
  public Long del(byte[] key) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      boolean exists = exists(key);
      ByteWrap byteWrap = new ByteWrap(key);
      cache.remove(byteWrap);
      expireKeyMap.remove(byteWrap);
      return exists ? 1L : 0L;
    });
  }

  @Override
  public Long expire(byte[] key, int seconds) {
    return expire(key, (long) seconds);
  }

  @Override
  public Long expire(byte[] key, long seconds) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      ByteWrap byteWrap = new ByteWrap(key);
      if (!exists(key)) {
        return 0L;
      }
      // The deadline is the current time plus seconds times 1000, so 60 seconds gives now + 60000
      // ms. Zero or negative seconds give a deadline at or before now, and the key reads as absent
      // at once. Only live entries get a deadline; a missing or expired key returns 0.
      long expireMills = System.currentTimeMillis() + 1000 * seconds;
      expireKeyMap.put(byteWrap, expireMills);
      return 1L;
    });
  }

  @Override
  public Long expireAt(String key, long unixTime) {
    // 计算剩余过期时间（以秒为单位）
    return expire(key, (unixTime * 1000 - System.currentTimeMillis()) / 1000);
  }

  @Override
  public String hmset(byte[] key, Map<byte[], byte[]> keyValues) {
    cacheKeyCannotBeNull(key);

    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      if (!exists(key)) {
        cache.put(_key, new ConcurrentHashMap<ByteWrap, ByteWrap>());
        // 需要删除
        expireKeyMap.remove(_key);
      }
      Object o = getUnExpireCache(_key);
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        keyValues.forEach((k, v) -> m.put(new ByteWrap(k), new ByteWrap(v)));
        return RESPONSE_OF_OK;
      }
      // 类型不对，直接抛出异常
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    });
  }

  @Override
  public Boolean exists(byte[] key) {
    cacheKeyCannotBeNull(key);

    return segmentExecutor.withKey(key, () -> {
      ByteWrap byteWrap = new ByteWrap(key);
      boolean exists = cache.containsKey(byteWrap);
      // check expiration
      return exists && !isExpire(byteWrap);
    });
  }

  @Override
  public byte[] hget(byte[] key, byte[] field) {
    cacheKeyCannotBeNull(key);
    return segmentExecutor.withKey(key, () -> {
      Object o = getUnExpireCache(new ByteWrap(key));
      if (o == null) return null;
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        ByteWrap val = m.get(new ByteWrap(field));
        if (val == null) {
          return null;
        }
        return val.getBytes();
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    });
  }

  @Override
  public List<byte[]> hmget(byte[] key, byte[]... fields) {
    cacheKeyCannotBeNull(key);
    cacheValueCannotBeNull(SafeEncoder.encode(key), fields);

    return segmentExecutor.withKey(key, () -> {
      ByteWrap _key = new ByteWrap(key);
      Object o = getUnExpireCache(_key);
      // key 不存在
      if (o == null) {
        int len = fields.length;
        List<byte[]> list = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
          list.add(null);
        }
        return list;
      }
      if (o instanceof Map) {
        Map<ByteWrap, ByteWrap> m = (Map<ByteWrap, ByteWrap>) o;
        List<byte[]> ls = new ArrayList<>(2);
        for (byte[] hkey : fields) {
          ByteWrap k = new ByteWrap(hkey);
          ByteWrap val = m.get(k);
          if (val != null) {
            ls.add(val.getBytes());
          } else {
            ls.add(null);
          }
        }
        return ls;
      }
      throw new KDException(FakeErrorCode.redisTypeNotMatch, "Map");
    });
  }


  @Override
  public void $$clear() {
    segmentExecutor.withGlobalLock(() -> {
      cache.clear();
      expireKeyMap.clear();
    });
  }

  @Override
  public Long ttl(String key) {
    return ttl(SafeEncoder.encode(key));
  }

  /**
   * Answers -2 for an absent key, -1 for a key with no deadline, and otherwise the whole seconds
   * left, rounded down: a deadline 2500 ms away gives 2.
   */
  public Long ttl(byte[] key) {
    cacheKeyCannotBeNull(key);

    // TTL 命令返回 key 的剩余生存时间（TTL = time to live）
    return segmentExecutor.withKey(key, () -> {
      ByteWrap byteWrap = new ByteWrap(key);
      // Checks Ehcache directly rather than calling exists, so a key past its deadline still
      // reaches the computation below.
      boolean exists = cache.containsKey(byteWrap);
      // 1. key 不存在
      if (!exists) {
        return -2L;
      }
      Long expireTime = expireKeyMap.get(byteWrap);
      // 2. key 存在，但没有剩余生存时间
      if (expireTime == null) {
        return -1L;
      }
      // 3. key 存在，有剩余生存时间
      long ttl = expireTime - System.currentTimeMillis();
      // A deadline at or before now deletes both the entry and its deadline here and answers -2,
      // unlike getUnExpireCache, which only hides expired keys.
      if (ttl <= 0) {
        cache.remove(byteWrap);
        expireKeyMap.remove(byteWrap);
        return -2L;
      }
      return ttl / 1000;
    });
  }
}
