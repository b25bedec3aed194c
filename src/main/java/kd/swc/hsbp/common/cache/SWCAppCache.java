/*
 * Keeps one shared instance per app name in a static concurrent map.
 */
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 应用级缓存：每个应用一个缓存对象
 */
public final class SWCAppCache {

    private static final Map<String, SWCAppCache> CACHES = new ConcurrentHashMap<>(4);

    private SWCAppCache() {
    }

    /**
     * 返回该应用的缓存对象，首次访问时创建
     */
    public static SWCAppCache get(String appName) {
        // computeIfAbsent creates at most one instance per name even when two threads ask at once;
        // a null appName throws, since ConcurrentHashMap rejects null keys.
        return CACHES.computeIfAbsent(appName, name -> new SWCAppCache());
    }
}
