/* Stand-in for the host platform's kd.bos.cache.ehcache.EhcacheFactory. */
package kd.bos.cache.ehcache;

import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheManagerBuilder;

public class EhcacheFactory {
    private static final CacheManager cacheManager = CacheManagerBuilder.newCacheManagerBuilder().build(true);

    public static CacheManager getCacheManager() {
        return cacheManager;
    }
}
