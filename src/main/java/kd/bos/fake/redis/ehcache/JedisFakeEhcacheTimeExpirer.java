/*
 * Removes expired keys from registered Ehcache caches on a schedule. Each registered pair holds a
 * cache and a map from key to absolute expiry time in epoch milliseconds. A daemon timer started
 * at class load scans every pair 10 seconds later and then every 30 seconds.
 */
package kd.bos.fake.redis.ehcache;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ehcache.Cache;

public class JedisFakeEhcacheTimeExpirer {

    private static List<Entry> entrys = new CopyOnWriteArrayList<>();

    static {
        Timer timer = new Timer("jedisFakeEhcacheTimerExpier", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                entrys.forEach(entry -> {
                    Set<ByteWrap> removeset = new HashSet<>();
                    entry.map.forEach((k, v) -> {
                        // A key whose expiry time equals the current millisecond survives until
                        // the next scan.
                        if(System.currentTimeMillis()>v){
                            entry.cache.remove(k);
                            removeset.add(k);
                        }
                    });
                    // Map removals wait until the map's forEach has finished.
                    removeset.forEach(k -> entry.map.remove(k));
                });
            }
        },10000,30000);
    }

    public static void registerEntry(Cache<ByteWrap, Serializable> cache,
                                     Map<ByteWrap, Long> map){
        entrys.add(new Entry(cache, map));
    }

    static class Entry {

        private Cache<ByteWrap, Serializable> cache;

        private Map<ByteWrap, Long> map;

        Entry(Cache<ByteWrap, Serializable> cache,
              Map<ByteWrap, Long> map){
            this.cache = cache;
            this.map = map;
        }
    }

}
