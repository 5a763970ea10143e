/*
 * Checks the ResponseCache and StreamTtl rules directly, without an activity. The cache checks
 * cover which paths may be cached, how keys depend on the language, fresh and usable windows,
 * single-flight refresh flags and least-recently-used eviction. The stream checks cover which
 * video replies count as playable and how a stream's lifetime comes from expiry parameters in its
 * URLs or from a per-provider default.
 */
package com.lanlenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.lanlenix.app.data.LangStore;
import com.lanlenix.app.data.ResponseCache;
import com.lanlenix.app.data.StreamTtl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache and stream-lifetime rules that browsing and playback rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void cacheWindowsLanguageKeysSingleFlightAndEviction() throws Exception {
        // The cache is static and shared across tests, so it is emptied before and after.
        ResponseCache.clear();
        JSONObject json = new JSONObject().put("items", new JSONArray().put(1));
        assertTrue(ResponseCache.cacheable("/api/mobile/browse?page=1"));
        assertFalse(ResponseCache.cacheable("/api/mobile/me"));

        // The language is set before the key is built, since the key changes with it, as checked
        // below.
        LangStore.set(RuntimeEnvironment.getApplication(), "id");
        String key = ResponseCache.key("demo", "/api/mobile/platforms");
        ResponseCache.put(key, json);
        assertTrue(ResponseCache.get(key).fresh());
        ResponseCache.put(key, null);                              // a failed fetch keeps the entry
        // copy returns the JSON stored earlier, so the null put did not replace it.
        assertEquals(json.toString(), ResponseCache.copy(ResponseCache.get(key)).toString());
        ResponseCache.put(key, json, 0, 60_000);                   // past fresh, still usable
        assertFalse(ResponseCache.get(key).fresh());
        assertTrue(ResponseCache.get(key).usable());
        // With both windows at zero the entry is no longer usable.
        ResponseCache.put(key, json, 0, 0);
        assertFalse(ResponseCache.get(key).usable());

        LangStore.set(RuntimeEnvironment.getApplication(), "en");
        assertNotEquals(key, ResponseCache.key("demo", "/api/mobile/platforms"));
        assertNull(ResponseCache.get(ResponseCache.key("demo", "/api/mobile/platforms")));
        // Resetting to "id" makes later lookups use the original key again.
        LangStore.set(RuntimeEnvironment.getApplication(), "id");

        // The first begin wins, a second is refused while one is open, and after endRefresh a new
        // begin succeeds.
        assertTrue(ResponseCache.beginRefresh(key));
        assertFalse(ResponseCache.beginRefresh(key));
        ResponseCache.endRefresh(key);
        assertTrue(ResponseCache.beginRefresh(key));
        ResponseCache.endRefresh(key);

        ResponseCache.put("first", json);
        ResponseCache.put("second", json);
        ResponseCache.get("first");                                // renews "first"
        // Counting key, "first", "second" and these 299, there are 302 distinct entries. The two
        // least recently used, key and "second", are dropped, while "first", read after "second"
        // was added, is kept.
        for (int i = 0; i < 299; i++) ResponseCache.put("k" + i, json);
        assertNotNull(ResponseCache.get("first"));
        assertNull(ResponseCache.get(key));                        // least recently used goes
        assertNull(ResponseCache.get("second"));
        ResponseCache.clear();
    }

    @Test
    public void onlyPlayableVideoRepliesCount() throws Exception {
        assertTrue(ResponseCache.playable(new JSONObject().put("video_url", "https://h/v.m3u8")));
        assertTrue(ResponseCache.playable(new JSONObject().put("quality_list", new JSONArray().put(new JSONObject()))));
        assertFalse(ResponseCache.playable(new JSONObject().put("video_url", "https://h/v").put("locked", true)));
        assertFalse(ResponseCache.playable(new JSONObject().put("video_url", "https://h/v").put("error", "x")));
        assertFalse(ResponseCache.playable(new JSONObject().put("quality_list", new JSONArray())));
    }

    private static JSONObject video(String url) throws Exception {
        return new JSONObject().put("video_url", url);
    }

    @Test
    public void streamLifetimeComesFromTheShortestExpiry() throws Exception {
        // Expiry parameters are written in seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        long ttl = StreamTtl.ttlMs("any", video("https://cdn/v.mp4?expires=" + (now + 7200)));
        // 7200 s left times 0.8 gives 5760 s, which is 5,760,000 ms. The lower bound allows for
        // the clock moving on during the test.
        assertTrue(ttl > 5_750_000 && ttl <= 5_760_000);           // 80 % of what is left
        ttl = StreamTtl.ttlMs("any", video("https://cdn/v.mp4?Expires=" + (now + 7200) * 1000));
        assertTrue(ttl > 5_750_000 && ttl <= 5_760_000);           // milliseconds read as seconds
        // 86400 s left would give 69,120 s at 80 %, but the result is capped at 3 h, which is
        // 10,800,000 ms.
        assertEquals(3 * 3600_000L, StreamTtl.ttlMs("any", video("https://cdn/v.mp4?e=" + (now + 86400))));
        // 120 s left would give 96 s at 80 %, yet the result is 0.
        assertEquals(0, StreamTtl.ttlMs("any", video("https://cdn/v.mp4?exp=" + (now + 120))));
        JSONObject two = video("https://cdn/a.mp4?exp=" + (now + 86400))
                .put("mp4_fallback_url", "https://cdn/b.mp4?exp=" + (now + 100));
        // The shortest expiry across both URLs decides, so the fallback's 100 s gives 0 even
        // though the main URL lasts a day.
        assertEquals(0, StreamTtl.ttlMs("any", two));
        // A relative URL gives 0.
        assertEquals(0, StreamTtl.ttlMs("any", new JSONObject().put("video_url", "/relative.mp4")));
    }

    @Test
    public void streamWithoutReadableOriginExpiryTakesTheProviderDefault() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // With no expiry in the URL, the result is the provider's default: 300 s for FreeShort,
        // 600 s for vigloo, and 900 s with no provider. A ts parameter is not read as an expiry.
        assertEquals(300_000, StreamTtl.ttlMs("FreeShort", video("https://cdn/v.mp4")));
        assertEquals(600_000, StreamTtl.ttlMs("vigloo", video("https://cdn/v.mp4")));
        assertEquals(900_000, StreamTtl.ttlMs(null, video("https://cdn/v.mp4?ts=" + (now + 20 * 86400))));
        // a proxy with its own expiry that wraps an origin without one
        assertEquals(300_000, StreamTtl.ttlMs("freeshort",
                video("https://proxy/p?exp=" + (now + 7200) + "&url=https://origin/v.mp4")));
        // a base64 wrapped origin with its own expiry
        String inner = "https://origin/v.mp4?verify=" + (now + 3600) + "-abc";
        // The inner URL is URL-safe Base64 with no padding, and its verify parameter holds an
        // expiry 3600 s away.
        String u = Base64.encodeToString(inner.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        long ttl = StreamTtl.ttlMs("freeshort", video("https://proxy/p?u=" + u));
        // 80 % of 3600 s is 2880 s, so the wrapped origin's expiry is used instead of the provider
        // default.
        assertTrue(ttl > 2_870_000 && ttl <= 2_880_000);
        // quality_list counts only when no top-level URL does
        JSONObject q = new JSONObject().put("quality_list", new JSONArray()
                .put(new JSONObject().put("url", "rtmp://x"))
                .put(new JSONObject().put("play_url", "https://cdn/q.mp4?exp=" + (now + 100))));
        // With no top-level URL, the rtmp entry is skipped and the play_url expiring in 100 s
        // gives 0.
        assertEquals(0, StreamTtl.ttlMs("any", q));
    }
}
