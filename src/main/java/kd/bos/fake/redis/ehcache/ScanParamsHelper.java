/*
 * Reads the MATCH pattern and COUNT hint out of a Jedis ScanParams by walking its raw keyword and
 * value byte arrays. A null ScanParams, or one without a given keyword, leaves the matching field
 * null.
 */
package kd.bos.fake.redis.ehcache;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Protocol;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.util.SafeEncoder;

public class ScanParamsHelper {

  private Integer count;
  private String match;

  public ScanParamsHelper(ScanParams scanParams) {
    if (scanParams == null) {return;}
    Map<String, byte[]> paramsMap = extractParamsMap(scanParams);
    if (paramsMap.containsKey(Protocol.Keyword.MATCH.name())) {
      match = SafeEncoder.encode(paramsMap.get(Protocol.Keyword.MATCH.name()));
    }
    if (paramsMap.containsKey(Protocol.Keyword.COUNT.name())) {
      // Throws NumberFormatException if the COUNT value is not a decimal integer.
      count = Integer.parseInt(SafeEncoder.encode(paramsMap.get(Protocol.Keyword.COUNT.name())));
    }
  }

  // params alternate between a keyword and its value
  private static Map<String, byte[]> extractParamsMap(ScanParams scanParams)  {
    Map<String, byte[]> paramsMap = new HashMap<>();
    String key = null;
    for (byte[] param : scanParams.getParams()) {
      if (key == null) {
        // Keywords are upper-cased so they match Protocol.Keyword names such as MATCH, while
        // values keep their raw bytes; a trailing keyword with no value is dropped.
        key = SafeEncoder.encode(param).toUpperCase();
      } else {
        paramsMap.put(key, param);
        key = null;
      }
    }
    return paramsMap;
  }

  public String match() {
    return match;
  }

  public Integer count() {
    return count;
  }


}
