/*
 * Stores the array without copying it and returns that same array, so the key's equality and hash
 * follow its contents: callers must not change an array once it is wrapped. Ordering delegates to
 * JedisFakeEhcache.ByteComparator.
 */
package kd.bos.fake.redis.ehcache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a byte[] so that it is equal, hashed and ordered by content, as an Ehcache key or value.
 */
public class ByteWrap implements Serializable, Comparable<ByteWrap> {
  private static final long serialVersionUID = 1L;

  private static final Comparator<byte[]> ORDER = new JedisFakeEhcache.ByteComparator();

  private final byte[] bytes;

  public ByteWrap(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ByteWrap && Arrays.equals(bytes, ((ByteWrap) o).bytes);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(bytes);
  }

  @Override
  public int compareTo(ByteWrap o) {
    return ORDER.compare(bytes, o.bytes);
  }
}
