/*
 * Keeps watch-progress entries as one JSON array string in SharedPreferences. Every operation
 * re-reads and parses the whole array, changes the list in memory and writes it all back. The
 * methods are synchronized on the instance, so read-modify-write cycles through one HistoryStore
 * never interleave. save keeps at most one entry per platform and bookId, puts the newest first
 * and trims the list to MAX.
 */
package com.lanlenix.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Riwayat tontonan lokal (Continue Watching) — max 50, disimpan SharedPreferences. */
public class HistoryStore {
    private static final String PREF = "kin_history";
    private static final String KEY = "items";
    /**
     * When the list grows past this, the oldest entries at the end are dropped.
     */
    private static final int MAX = 50;

    public static class Entry {
        /**
         * Fields default to "" and from() fills them with optString, so the equals calls in get,
         * save and remove never see null for stored entries.
         */
        public String platform = "", bookId = "", title = "", image = "", accent = "", label = "";
        public int episode = 1;
        public long posMs, durMs, updated;
        /**
         * Example: posMs 30000 and durMs 120000 give 25. The result is clamped to 0..100, and an
         * unknown duration of 0 gives 0.
         */
        public int percent() { return durMs <= 0 ? 0 : (int) Math.max(0, Math.min(100, posMs * 100 / durMs)); }
    }

    private final SharedPreferences prefs;

    /**
     * Uses the application context so the store never holds an Activity.
     */
    public HistoryStore(Context ctx) { prefs = ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE); }

    public synchronized List<Entry> list() {
        List<Entry> out = new ArrayList<>();
        try {
            // A missing key reads as "[]", i.e. an empty history.
            JSONArray a = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // Elements that are not JSON objects are skipped.
                if (o != null) out.add(from(o));
            }
        } catch (Exception e) { /* data korup → mulai kosong */ }
        return out;
    }

    /** Entry history spesifik (atau null). */
    public synchronized Entry get(String platform, String bookId) {
        // Scans a freshly parsed list, so the returned Entry is detached from storage; changes to
        // it persist only through save.
        for (Entry e : list()) if (e.platform.equals(platform) && e.bookId.equals(bookId)) return e;
        return null;
    }

    private void write(List<Entry> items) {
        try {
            JSONArray a = new JSONArray();
            for (Entry e : items) a.put(to(e));
            // apply() writes to disk asynchronously; a JSON error drops this write silently.
            prefs.edit().putString(KEY, a.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Simpan/replace entry (dedup per platform+book, terbaru di atas). */
    public synchronized void save(Entry e) {
        // Entries without platform or bookId are silently ignored.
        if (e.platform == null || e.platform.isEmpty() || e.bookId == null || e.bookId.isEmpty()) return;
        List<Entry> items = list();
        for (int i = 0; i < items.size(); i++) {
            Entry it = items.get(i);
            if (it.platform.equals(e.platform) && it.bookId.equals(e.bookId)) {
                // Empty display fields are inherited from the old entry, so a progress-only update
                // keeps its title, image, accent and label.
                if (e.title.isEmpty()) e.title = it.title;
                if (e.image.isEmpty()) e.image = it.image;
                if (e.accent.isEmpty()) e.accent = it.accent;
                if (e.label.isEmpty()) e.label = it.label;
                items.remove(i); break;
            }
        }
        // Any updated value set by the caller is overwritten with the current time.
        e.updated = System.currentTimeMillis();
        // Newest first; list order is the Continue Watching order.
        items.add(0, e);
        while (items.size() > MAX) items.remove(items.size() - 1);
        write(items);
    }

    public synchronized void remove(String platform, String bookId) {
        List<Entry> items = list();
        for (int i = 0; i < items.size(); i++) {
            Entry it = items.get(i);
            // Only the first match is removed; save already keeps at most one per key.
            if (it.platform.equals(platform) && it.bookId.equals(bookId)) { items.remove(i); break; }
        }
        // Written back even when nothing matched.
        write(items);
    }

    public synchronized void clear() { prefs.edit().remove(KEY).apply(); }

    private static Entry from(JSONObject o) {
        Entry e = new Entry();
        // These short keys must stay in step with to(), or stored history loads as empty fields.
        e.platform = o.optString("p"); e.bookId = o.optString("b");
        e.title = o.optString("t"); e.image = o.optString("i");
        e.accent = o.optString("a"); e.label = o.optString("l");
        // Episode is at least 1, even when stored as 0 or a negative number.
        e.episode = Math.max(1, o.optInt("e", 1));
        e.posMs = o.optLong("pos"); e.durMs = o.optLong("dur"); e.updated = o.optLong("u");
        return e;
    }

    private static JSONObject to(Entry e) throws Exception {
        JSONObject o = new JSONObject();
        o.put("p", e.platform); o.put("b", e.bookId); o.put("t", e.title); o.put("i", e.image);
        o.put("a", e.accent); o.put("l", e.label); o.put("e", e.episode);
        o.put("pos", e.posMs); o.put("dur", e.durMs); o.put("u", e.updated);
        return o;
    }
}
