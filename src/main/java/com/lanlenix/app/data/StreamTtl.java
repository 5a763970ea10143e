/*
 * Works out how long a video response may stay cached, from expiry timestamps found in its stream
 * URLs. ttlMs gathers the candidate URLs and passes each to analyze, which walks the URL and up to
 * three URLs nested in url or base64 u parameters. expiryOf reads the first future timestamp from
 * a set of known query keys. The shortest remaining lifetime wins and is trimmed and capped; with
 * no readable expiry a per-provider default applies, and 0 means the response should not be
 * cached.
 */
package com.lanlenix.app.data;

import android.net.Uri;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hitung masa hidup URL stream video dari parameter expiry di URL (termasuk URL
 * bersarang). Profil default per provider ketika expiry tak terbaca.
 */
public final class StreamTtl {

    private static final long MAX_MS = 3 * 60 * 60_000L;
    /**
     * A link with less than four minutes left makes ttlMs return 0.
     */
    private static final long MIN_REMAIN_S = 4 * 60L;

    private static final String[] EXP_KEYS = {
            "Expires", "expires", "exp", "expire", "expiry", "expiredTime",
            "expire_time", "validto", "deadline", "se", "e"
    };

    private StreamTtl() {}

    static long unknownDefaultMs(String provider) {
        switch (provider == null ? "" : provider.toLowerCase()) {
            case "freeshort": return 5 * 60_000L;
            case "flickreels":
            case "vigloo": return 10 * 60_000L;
            default: return 15 * 60_000L;
        }
    }

    public static long ttlMs(String provider, JSONObject data) {
        long nowS = System.currentTimeMillis() / 1000L;
        int count = 0;
        long bestRemain = Long.MAX_VALUE;
        boolean anyUnknownOrigin = false;
        for (String u : candidateUrls(data)) {
            count++;
            Result r = analyze(u, nowS);
            if (r.remain != Long.MAX_VALUE) {
                bestRemain = Math.min(bestRemain, r.remain);
            }
            if (!r.originKnown) {
                anyUnknownOrigin = true;
            }
        }
        if (count == 0) return 0;

        long def = unknownDefaultMs(provider);
        if (bestRemain != Long.MAX_VALUE && bestRemain < MIN_REMAIN_S) return 0;
        if (bestRemain == Long.MAX_VALUE) return def;

        // Keeps 20 % of the remaining time as margin. With 7200 s left the headroom is 5 760 000
        // ms, which is returned if every chain ended in a URL with its own expiry. If any chain
        // did not, the provider default also caps it, so freeshort gets 300 000.
        long headroom = (long) (bestRemain * 0.8 * 1000);
        long cap;
        if (anyUnknownOrigin) {
            cap = Math.min(def, headroom);
        } else {
            cap = Math.min(MAX_MS, headroom);
        }
        return cap;
    }

    private static List<String> candidateUrls(JSONObject data) {
        List<String> out = new ArrayList<>();
        add(out, data.optString("video_url"));
        add(out, data.optString("mp4_fallback_url"));
        JSONArray ql = data.optJSONArray("quality_list");
        // quality_list is used only when neither top-level URL qualifies, and only its first entry
        // that yields an http URL is taken.
        if (ql != null && out.isEmpty()) {
            for (int i = 0; i < ql.length(); i++) {
                JSONObject q = ql.optJSONObject(i);
                if (q == null) continue;
                String u = q.optString("url");
                if (u.isEmpty()) u = q.optString("play_url");
                if (u.isEmpty()) u = q.optString("video_url");
                add(out, u);
                if (!out.isEmpty()) break;
            }
        }
        return out;
    }

    private static void add(List<String> out, String u) {
        if (u != null && u.startsWith("http")) out.add(u);
    }

    private static final class Result {
        long remain = Long.MAX_VALUE;
        boolean originKnown = false;
    }

    private static Result analyze(String url, long nowS) {
        Result res = new Result();
        String cur = url;
        // Follows at most four levels of wrapping. remain keeps the smallest future expiry seen at
        // any level, but originKnown reflects only the innermost URL, so a proxy with an expiry
        // that wraps an origin without one still counts as unknown.
        for (int depth = 0; depth < 4 && cur != null; depth++) {
            Uri u;
            try { u = Uri.parse(cur); } catch (Exception e) { break; }
            long exp = expiryOf(u, nowS);
            boolean present = exp > nowS;
            if (present) res.remain = Math.min(res.remain, exp - nowS);
            cur = nested(u);
            if (cur == null) res.originKnown = present;
        }
        return res;
    }

    private static String nested(Uri u) {
        try {
            String inner = u.getQueryParameter("url");
            if (inner != null && inner.startsWith("http")) return inner;
            String b64 = u.getQueryParameter("u");
            // A u value that already starts with http is not decoded, and the decoded text is
            // followed only if it also starts with http.
            if (b64 != null && !b64.isEmpty() && !b64.startsWith("http")) {
                String decoded = new String(Base64.decode(b64, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8");
                if (decoded.startsWith("http")) return decoded;
            }
        } catch (Exception ignore) {}
        return null;
    }

    private static long expiryOf(Uri u, long nowS) {
        try {
            for (String k : EXP_KEYS) {
                long raw = num(u.getQueryParameter(k));
                if (raw <= 0) continue;
                // Values above 100 000 000 000 are read as milliseconds, so 1 700 000 000 000
                // becomes 1 700 000 000 seconds.
                long sec = raw > 100_000_000_000L ? raw / 1000 : raw;
                if (sec > nowS) return sec;
            }
            // ts and t are accepted only up to 14 days ahead, so larger numbers in those
            // parameters are ignored. verify and auth_key use the number before the first dash,
            // within 7 days.
            long ts = num(u.getQueryParameter("ts"));
            if (ts > nowS && ts < nowS + 14 * 86400L) return ts;
            long t = num(u.getQueryParameter("t"));
            if (t > nowS && t < nowS + 14 * 86400L) return t;
            String verify = u.getQueryParameter("verify");
            if (verify != null) {
                long v = num(verify.split("-", 2)[0]);
                if (v > nowS && v < nowS + 7 * 86400L) return v;
            }
            String authKey = u.getQueryParameter("auth_key");
            if (authKey != null) {
                long a = num(authKey.split("-", 2)[0]);
                if (a > nowS && a < nowS + 7 * 86400L) return a;
            }
        } catch (Exception ignore) {}
        return 0;
    }

    private static long num(String v) {
        if (v == null || v.isEmpty()) return 0;
        // Only plain digit strings count, so signs, spaces, decimals or long overflow all give 0.
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c < '0' || c > '9') return 0;
        }
        try { return Long.parseLong(v); } catch (Exception e) { return 0; }
    }
}
