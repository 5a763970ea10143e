/*
 * Holds API responses in a process-wide LRU map, where each entry has its own fresh and stale
 * windows. Callers test cacheable(), build a key(), then read get() and use fresh() or usable() to
 * decide whether to request. put() stores the response as a string, and copy() parses a separate
 * object back from it. beginRefresh and endRefresh track keys whose background refresh is running,
 * and every method except copy() touches shared state under the class lock.
 */
package com.lanlenix.app.data;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache respons katalog/detail/stream.
 * Key menyertakan bahasa aktif.
 */
public final class ResponseCache {

    // Panggung retensi: fresh (pakai tanpa request), stale (masih boleh dipakai
    // sambil di-refresh di belakang).
    public static final long FRESH_MS = 3 * 60_000L;           // 3 mnt
    public static final long STALE_MS = 30 * 60_000L;          // 30 menit
    /**
     * Once a put lifts the size above this, the least recently used entry is evicted.
     */
    private static final int MAX = 300;

    public static final class CacheEntry {
        public final String raw;
        public final long at;
        final long freshMs;
        final long staleMs;
        CacheEntry(String raw, long at, long freshMs, long staleMs) {
            this.raw = raw; this.at = at; this.freshMs = freshMs; this.staleMs = staleMs;
        }
        public long age() { return System.currentTimeMillis() - at; }
        /**
         * Age is measured at each call, so with the defaults an entry 200 000 ms old is no longer
         * fresh (limit 180 000) but is still usable (limit 1 800 000).
         */
        public boolean fresh() { return age() < freshMs; }
        public boolean usable() { return age() < staleMs; }
    }

    /**
     * The true flag orders the map by access, so get() also renews an entry and eviction is
     * least-recently-used rather than oldest-inserted.
     */
    private static final Map<String, CacheEntry> MAP = new LinkedHashMap<String, CacheEntry>(128, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, CacheEntry> e) {
            return size() > MAX;
        }
    };
    private static final Set<String> REFRESHING = new HashSet<>();

    private ResponseCache() {}

    public static boolean cacheable(String path) {
        return path.startsWith("/api/mobile/browse")
                || path.startsWith("/api/mobile/platform-feeds")
                || path.startsWith("/api/mobile/detail/")
                || path.equals("/api/mobile/platforms")
                || isVideo(path);
    }

    public static boolean isVideo(String path) {
        return path.startsWith("/api/mobile/video/");
    }

    /** Respons video yang benar-benar bisa diputar. */
    public static boolean playable(JSONObject json) {
        if (json == null || json.optBoolean("locked") || json.has("error")) return false;
        if (!json.optString("video_url").isEmpty() || !json.optString("mp4_fallback_url").isEmpty()) {
            return true;
        }
        JSONArray q = json.optJSONArray("quality_list");
        return q != null && q.length() > 0;
    }

    public static String key(String group, String path) {
        // The active language leads the key, so entries stored under another language never match,
        // and a null group gives an empty middle segment.
        return LangStore.get() + "|" + (group == null ? "" : group) + "|" + path;
    }

    public static synchronized CacheEntry get(String key) {
        return MAP.get(key);
    }

    /** Put dengan panggung retensi default. */
    public static synchronized void put(String key, JSONObject json) {
        put(key, json, FRESH_MS, STALE_MS);
    }

    /**
     * Put dengan panggung retensi kustom. Entry tidak lagi dianggap usable
     * setelah melewati staleMs.
     */
    public static synchronized void put(String key, JSONObject json, long freshMs, long staleMs) {
        // A null response is ignored, so a failed fetch keeps any existing entry.
        if (json == null) return;
        MAP.put(key, new CacheEntry(json.toString(), System.currentTimeMillis(), freshMs, staleMs));
    }

    public static synchronized void remove(String key) {
        MAP.remove(key);
    }

    public static synchronized void clear() {
        MAP.clear();
    }

    /**
     * Returns false when the key is already marked, so only the first caller starts a refresh. If
     * endRefresh is never called, the key stays marked.
     */
    public static synchronized boolean beginRefresh(String key) {
        return REFRESHING.add(key);
    }

    public static synchronized void endRefresh(String key) {
        REFRESHING.remove(key);
    }

    /**
     * Returns null if the stored string does not parse.
     */
    public static JSONObject copy(CacheEntry e) {
        try {
            return new JSONObject(e.raw);
        } catch (Exception ex) {
            return null;
        }
    }
}
