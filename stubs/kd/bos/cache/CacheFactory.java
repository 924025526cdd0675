/*
 * Stand-in of the host platform's cache factory, not this project's code: each region is an
 * in-memory map of the JVM whose entries expire after their timeout.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return this.regions.computeIfAbsent(region, name -> new Region());
    }

    private static final class Region implements DistributeSessionlessCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();
        private final Map<String, Long> expiry = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            if (key == null) {
                return null;
            }
            Long until = this.expiry.get(key);
            if (until != null && until < System.currentTimeMillis()) {
                this.values.remove(key);
                this.expiry.remove(key);
            }
            return this.values.get(key);
        }

        @Override
        public void put(String key, String value) {
            this.values.put(key, value);
            this.expiry.remove(key);
        }

        @Override
        public void put(String key, String value, int timeout, TimeUnit unit) {
            this.values.put(key, value);
            this.expiry.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
        }
    }
}
