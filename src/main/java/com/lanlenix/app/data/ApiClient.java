/*
 * Wraps an OkHttp client for the app's mobile JSON API. Each public method builds a path or JSON
 * body and queues the call on the shared IO pool, where request performs the blocking HTTP call
 * and ok or fail post the outcome to the main thread through the Callback. GET replies whose paths
 * ResponseCache.cacheable accepts are keyed by username plus the language-qualified path. Such
 * replies are returned at once from cache when usable and refreshed in the background once stale,
 * with beginRefresh and endRefresh allowing one refresh per key. Login and logout clear that cache
 * around TokenStore updates. request also turns ok=false bodies into exceptions and payment
 * redirects into JSON, and friendly rewrites raw error text for display.
 */
package com.lanlenix.app.data;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Sent on every request by the interceptor below, including the HLS warm-up, because that
     * client is derived from http and keeps its interceptors.
     */
    public static final String USER_AGENT = "LanlenixApp/1.0 (com.lanlenix.app)";
    // Pesan koneksi lambat standar
    public static final String SLOW_MSG = "Koneksi lambat, coba lagi";

    /**
     * Redirects are not followed, so request sees 3xx replies itself and can turn payment
     * redirects into JSON.
     */
    private final OkHttpClient http;

    /**
     * API origin without a trailing slash; request appends paths that start with a slash directly
     * to it.
     */
    private final String base;
    private final TokenStore store;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Unbounded cached pool shared by every instance; each call queues its own task, so concurrent
     * calls run in parallel rather than in order.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool();
    /**
     * Both ok and fail post here, so Callback methods run on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public ApiClient(TokenStore store) {
        this.store = store;
        this.base = com.lanlenix.app.BuildConfig.API_BASE.replaceAll("/$", "");
        // The interceptor uses header(), which replaces any User-Agent already set on the request
        // instead of adding a second one.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("User-Agent", USER_AGENT)
                        .header("X-Lanlenix-Client", "native")
                        .build()))
                .build();
    }

    /**
     * Each API call reports through exactly one of these, and error text has already passed
     * through friendly.
     */
    public interface Callback { void onSuccess(JSONObject json); void onError(String message); }

    public void login(String username, String password, Callback cb) {
        IO.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("username", username);
                body.put("password", password);
                body.put("package", "com.lanlenix.app");
                // Sent without Authorization because auth is false, as no token exists yet.
                JSONObject res = request("POST", "/api/mobile/login", body, false);
                // request already throws when ok is present and false, so this branch catches
                // bodies with no ok field, or a locked reply returned early, and reports their
                // message or the default.
                if (!res.optBoolean("ok", false)) { fail(cb, res.optString("message", "Login gagal")); return; }
                // Token baru → pastikan TIDAK ada response lama (milik token sebelumnya/logout)
                ResponseCache.clear();
                // Later cache keys use store.username(), so entries written after this point
                // belong to the account just logged in.
                store.save(res.optString("token"), username);
                ok(cb, res);
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }

    public void me(Callback cb) { get("/api/mobile/me?client=lanlenix", cb); }

    /** Versi update aplikasi. */
    public void appVersion(Callback cb) { get("/api/mobile/app-version", cb); }
    public void tagihan(Callback cb) { get("/api/mobile/tagihan", cb); }
    /** Poll chat admin↔user. `after` = ID pesan terakhir yang sudah dimiliki (0 = ambil semua). */
    public void chatMessages(long after, Callback cb) { get("/api/mobile/chat-messages" + (after > 0 ? "?after=" + after : ""), cb); }
    public void changePassword(JSONObject body, Callback cb) { post("/api/mobile/password", body, cb); }
    public void chatSend(JSONObject body, Callback cb) { post("/api/mobile/chat-send", body, cb); }

    /**
     * Authenticated POST with no caching and no connect retry, unlike get.
     */
    private void post(String path, JSONObject body, Callback cb) {
        IO.execute(() -> { try { ok(cb, request("POST", path, body, true)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    /**
     * limit is sent exactly as given, including zero or negative values.
     */
    public void notifications(int limit, Callback cb) { get("/api/mobile/notifications?limit=" + limit, cb); }
    public void notificationsRead(long id, boolean all, Callback cb) {
        // With all=true every notification is marked and id is not sent; otherwise only the given
        // id is.
        IO.execute(() -> { try { JSONObject b = new JSONObject(); if (all) b.put("all", true); else b.put("id", id); ok(cb, request("POST", "/api/mobile/notifications/read", b, true)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }
    public void fcmRegister(String fcmToken, Callback cb) {
        IO.execute(() -> { try { JSONObject b = new JSONObject(); b.put("token", fcmToken); b.put("package", "com.lanlenix.app"); ok(cb, request("POST", "/api/mobile/fcm-register", b, true)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }

    public void platforms(Callback cb) { get("/api/mobile/platforms", cb); }
    /**
     * The shorter browse overloads delegate down to the six-argument form, passing null for
     * keyword and feed and 0 for limit.
     */
    public void browse(String key, int page, Callback cb) { browse(key, null, page, cb); }

    /** Sub-platform (feed) aktif milik satu platform. */
    public void platformFeeds(String platformKey, Callback cb) {
        get("/api/mobile/platform-feeds?platform=" + enc(platformKey), cb);
    }

    public void browse(String key, String keyword, int page, Callback cb) { browse(key, keyword, null, page, cb); }

    public void browse(String key, String keyword, String feed, int page, Callback cb) { browse(key, keyword, feed, page, 0, cb); }

    /** Browse dengan ukuran halaman kustom (limit). limit=0 → batas server default. */
    public void browse(String key, String keyword, String feed, int page, int limit, Callback cb) {
        // Parameters are appended in a fixed order and this string becomes the cache key, e.g.
        // browse("k", "a b", null, 2, 0) gives /api/mobile/browse?page=2&platform=k&keyword=a+b
        // before withLang adds lang; changing the order changes every key.
        String path = "/api/mobile/browse?page=" + page;
        if (limit > 0) path += "&limit=" + limit;
        // Sub-platform (feed).
        if (feed != null && !feed.isEmpty()) path += "&feed=" + enc(feed);
        if (key != null && !key.isEmpty()) path += "&platform=" + enc(key);
        if (keyword != null && !keyword.isEmpty()) path += "&keyword=" + enc(keyword);
        get(path, cb);
    }

    /** Encode untuk SATU segmen path URL. Pakai %20 (bukan "+") untuk spasi;
     *  URLEncoder.encode saja memakai "+". */
    private static String pathEnc(String v) {
        String e = enc(v == null ? "" : v);
        // A literal plus in the input was already encoded as %2B, so only the plus signs standing
        // for spaces become %20.
        return e == null ? "" : e.replace("+", "%20");
    }

    /**
     * Both segments go through pathEnc, so a null cat or book becomes an empty segment, e.g.
     * detail(null, "x") requests /api/mobile/detail//x.
     */
    public void detail(String cat, String book, Callback cb) {
        get("/api/mobile/detail/" + pathEnc(cat) + "/" + pathEnc(book), cb);
    }

    /** Ambil data stream satu episode dengan parameter cat+book. */
    public void video(String cat, String book, int index, Callback cb) {
        get("/api/mobile/video/" + index + "?cat=" + enc(cat) + "&book=" + enc(book), cb);
    }

    /**
     * Prewarm stream episode di background (fire-and-forget):
     *   - response JSON stream di-cache (hanya bila ResponseCache.playable())
     *   - playlist HLS diambil & dibuang supaya server sudah hangat saat user memutar
     *   - BEST-EFFORT: return langsung, jangan pernah ganggu alur utama. Single-flight
     *     via ResponseCache.beginRefresh.
     * Return true kalau warming benar-benar di-kick (bukan di-skip).
     */
    public boolean prewarmVideo(String cat, String book, int code) {
        // Nothing is queued for a non-positive code or a missing cat or book.
        if (code <= 0 || cat == null || book == null) return false;
        // Built the same way as in video and invalidateVideo, so all three resolve to one cache
        // key.
        String path = "/api/mobile/video/" + code + "?cat=" + enc(cat) + "&book=" + enc(book);
        String key = ResponseCache.key(store.username(), withLang("GET", path));
        ResponseCache.CacheEntry ex = ResponseCache.get(key);
        // A fresh entry needs no network call; a stale or missing one falls through to warming.
        if (ex != null && ex.fresh()) return false; // udah hangat — skip
        // When beginRefresh refuses, another refresh for this key is treated as running, so no
        // second task is queued.
        if (!ResponseCache.beginRefresh(key)) return false; // single-flight
        IO.execute(() -> {
            try {
                JSONObject v = request("GET", path, null, true);
                // cachePut already skips unplayable payloads, so only the playlist warm-up needs
                // the playable check below.
                cachePut(key, path, v);
                if (ResponseCache.playable(v)) warmHlsPlaylist(v);
            } catch (Throwable ignore) {
            } finally {
                // Released in finally so a failed fetch still frees the key for the next attempt.
                ResponseCache.endRefresh(key);
            }
        });
        // true only means a task was queued, not that the fetch or warm-up succeeded.
        return true;
    }

    /**
     * Hangatkan rantai HLS di server: fetch PLAYLIST lewat URL stream yang dikirim
     * server (proxy-hls / stream-hls / .m3u8); body dibuang. Tanpa header Authorization.
     * URL non-HLS dilewati.
     */
    private void warmHlsPlaylist(JSONObject v) {
        try {
            // optString gives an empty string when video_url is missing, which fails the http
            // check on the next line.
            String streamUrl = normalizeMediaUrl(v.optString("video_url"));
            if (streamUrl == null || !streamUrl.startsWith("http")) return;
            String lower = streamUrl.toLowerCase();
            // Matched on the lower-cased URL, so a path such as /Stream-HLS/abc still counts as
            // HLS.
            boolean hls = lower.contains("/proxy-hls") || lower.contains("/stream-hls")
                    || lower.contains(".m3u8");
            if (!hls) return;
            Request r = new Request.Builder().url(streamUrl).get().build();
            // The derived client shares the connection pool and interceptors but cuts the read
            // timeout to 8 seconds, so a slow playlist ties up a pool thread for at most that long
            // per read.
            OkHttpClient c = http.newBuilder()
                    .readTimeout(8, TimeUnit.SECONDS).build();
            try (Response resp = c.newCall(r).execute()) {
                // Baca awal manifest (maks. 128 KiB) lewat source() lalu buang.
                if (resp.body() != null) resp.body().source().request(131072);
            }
        } catch (Throwable ignore) {
        }
    }

    public void checkoutConfig(Callback cb) { get("/api/mobile/checkout/config?client=lanlenix", cb); }

    /** Config checkout dari player. */
    public void checkoutConfigPlayer(Callback cb) {
        get("/api/mobile/checkout/config?client=lanlenix&source=player", cb);
    }

    /** Config checkout dari player untuk judul {@code cat}. */
    public void checkoutConfigPlayer(String cat, Callback cb) {
        String cc;
        // Encoded inline; a null cat still sends an empty cat= parameter rather than omitting it.
        try { cc = java.net.URLEncoder.encode(cat == null ? "" : cat, "UTF-8"); }
        catch (Exception e) { cc = ""; }
        get("/api/mobile/checkout/config?client=lanlenix&source=player&cat=" + cc, cb);
    }
    public void checkoutCreate(JSONObject body, Callback cb) {
        // Authenticated POST, the same as post but written out in place.
        IO.execute(() -> { try { ok(cb, request("POST", "/api/mobile/checkout/create", body, true)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }

    /** Cek status checkout sekali. */
    public void checkoutStatus(String orderId, Callback cb) {
        get("/api/mobile/checkout/status/" + orderId, cb);
    }

    public void resetPassword(String contact, String channel, Callback cb) {
        IO.execute(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("contact", contact);
                b.put("channel", channel);
                // Unauthenticated; unlike resetPasswordStart it sends the channel in the first
                // call and no flow field.
                ok(cb, request("POST", "/api/mobile/reset-password", b, false));
            } catch (Exception e) { fail(cb, e.getMessage()); }
        });
    }

    /** POST publik (tanpa token) untuk flow register/reset V2. */
    private void postPublic(String path, JSONObject body, Callback cb) {
        // Sent without Authorization, so it works before login.
        IO.execute(() -> { try { ok(cb, request("POST", path, body, false)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }

    public void registerConfig(Callback cb) {
        // Goes straight to request instead of get, so this reply is never cached and a connect
        // failure is not retried.
        IO.execute(() -> { try { ok(cb, request("GET", "/api/mobile/register/config", null, false)); } catch (Exception e) { fail(cb, e.getMessage()); } });
    }

    public void registerSubmit(JSONObject body, Callback cb) { postPublic("/api/mobile/register", body, cb); }

    public void resetPasswordStart(String contact, Callback cb) {
        // Only building the JSON can throw here; network errors surface later on the IO thread
        // through postPublic.
        try { JSONObject b = new JSONObject(); b.put("contact", contact); b.put("flow", "v2"); postPublic("/api/mobile/reset-password", b, cb); }
        catch (Exception e) { fail(cb, e.getMessage()); }
    }

    public void resetPasswordChoice(String resetToken, String channel, Callback cb) {
        // reset_token is passed through unchanged from the caller.
        try { JSONObject b = new JSONObject(); b.put("reset_token", resetToken); b.put("channel", channel); postPublic("/api/mobile/reset-password/choice", b, cb); }
        catch (Exception e) { fail(cb, e.getMessage()); }
    }

    public void resetPasswordEmail(String resetToken, String email, Callback cb) {
        try { JSONObject b = new JSONObject(); b.put("reset_token", resetToken); b.put("email", email); postPublic("/api/mobile/reset-password/email", b, cb); }
        catch (Exception e) { fail(cb, e.getMessage()); }
    }

    public void logout(Callback cb) {
        IO.execute(() -> {
            // Panggil logout server supaya token di-revoke jg di server.
            // Kalau gagal jaringan pun, tetap clear lokal.
            try { request("POST", "/api/mobile/logout", new JSONObject(), true); } catch (Exception ignored) {}
            // The catch above swallows the server failure, so the local token is cleared either
            // way.
            store.clear();
            // Buang semua response cache milik akun yang baru keluar.
            ResponseCache.clear();
            // Success is reported even if the server call failed.
            ok(cb, new JSONObject());
        });
    }

    /** Buang SEMUA response cache. */
    public static void clearCache() {
        ResponseCache.clear();
    }

    /** Buang cache stream satu episode (index + cat + book) supaya fetch berikutnya ke server. */
    public void invalidateVideo(String cat, String book, int index) {
        // Same path and key construction as prewarmVideo and get, so this removes the entry
        // video(cat, book, index) would read for the current user and language.
        String path = "/api/mobile/video/" + index + "?cat=" + enc(cat) + "&book=" + enc(book);
        ResponseCache.remove(ResponseCache.key(store.username(), withLang("GET", path)));
    }

    /** Simpan respons ke cache dgn TTL yg tepat.
     *  - stream video: TTL dari StreamTtl; skip total kalau belum layak diputar
     *    (ResponseCache.playable() false) atau TTL tidak positif.
     *  - endpoint lain: ResponseCache.put default. */
    private static void cachePut(String key, String path, JSONObject payload) {
        // Stream payloads get a TTL from StreamTtl instead of the default lifetime.
        if (ResponseCache.isVideo(path)) {
            if (!ResponseCache.playable(payload)) {
                // Respons yang tidak layak diputar tidak di-cache.
                return;
            }
            // Ambil "cat" dari query path untuk menghitung TTL.
            String cat = "";
            try {
                // The placeholder scheme and host let Uri parse the relative path so its query can
                // be read.
                cat = android.net.Uri.parse("x://h" + path).getQueryParameter("cat");
            } catch (Exception ignored) {}
            // The single value from StreamTtl is used for both duration arguments of put.
            long ttlMs = StreamTtl.ttlMs(cat, payload);
            // A zero or negative TTL leaves the stream uncached.
            if (ttlMs > 0) {
                ResponseCache.put(key, payload, ttlMs, ttlMs);
            }
            return;
        }
        ResponseCache.put(key, payload);
    }

    private void get(String path, Callback cb) {
        boolean cacheable = ResponseCache.cacheable(path);
        // null when not cacheable, so the fetch path below skips cachePut for it.
        String cacheKey = cacheable ? ResponseCache.key(store.username(), withLang("GET", path)) : null;

        // Cache hit (segar ATAU stale) → kembalikan SEGERA. Kalau sudah basi, LALU revalidate
        // sekali ke server di latar belakang (single-flight).
        if (cacheable) {
            ResponseCache.CacheEntry hit = ResponseCache.get(cacheKey);
            // usable() also admits stale entries; fresh() below decides whether a background
            // refresh follows.
            JSONObject cached = (hit != null && hit.usable()) ? ResponseCache.copy(hit) : null;
            if (cached != null) {
                // Tandai hasil video ini berasal dari CACHE.
                if (ResponseCache.isVideo(path)) {
                    // Only cache-served video replies carry _kin_cached, which lets callers tell
                    // them apart from network replies.
                    try { cached.put("_kin_cached", true); } catch (Exception ignored) {}
                }
                // Delivered before any refresh starts, so a stale hit is shown at once and the
                // refreshed data only reaches the cache, not this caller.
                ok(cb, cached); // instan
                if (!hit.fresh() && ResponseCache.beginRefresh(cacheKey)) {
                    IO.execute(() -> { // refresh diam-diam biar cache tetap hangat
                        // Refresh errors are ignored and the old entry stays.
                        try { cachePut(cacheKey, path, request("GET", path, null, true)); }
                        catch (Exception ignored) {}
                        finally { ResponseCache.endRefresh(cacheKey); }
                    });
                }
                return;
            }
        }

        // Tidak ada cache → fetch. Gagal connect → coba ulang 1×.
        IO.execute(() -> {
            try {
                JSONObject fresh;
                try {
                    fresh = request("GET", path, null, true);
                } catch (SocketTimeoutException | ConnectException e) {
                    // String.valueOf turns a null message into "null" so toLowerCase cannot fail.
                    String m = String.valueOf(e.getMessage()).toLowerCase();
                    // Only connect failures are retried: a ConnectException always, a
                    // SocketTimeoutException only if its message mentions connect, so a read
                    // timeout after sending is rethrown.
                    if (!(e instanceof ConnectException) && !m.contains("connect")) throw e;
                    // The retry is not retried again; a second failure goes to the outer catch.
                    fresh = request("GET", path, null, true); // retry sekali
                }
                if (cacheable) cachePut(cacheKey, path, fresh);
                ok(cb, fresh);
            } catch (SocketTimeoutException | ConnectException | UnknownHostException e) {
                // Network failures go straight to SLOW_MSG; friendly leaves that text unchanged.
                fail(cb, SLOW_MSG);
            } catch (Exception e) {
                fail(cb, e.getMessage());
            }
        });
    }

    /** Endpoint konten yang diberi parameter bahasa. */
    private static boolean langScoped(String path) {
        // Only these content prefixes take a lang parameter; account, chat and checkout paths do
        // not.
        return path.startsWith("/api/mobile/browse")
            || path.startsWith("/api/mobile/platform-feeds")
            || path.startsWith("/api/mobile/detail/")
            || path.startsWith("/api/mobile/video/");
    }

    /** Sisipkan lang pilihan pengguna ke GET konten yg belum ada — cache key &
     *  fetch pakai URL final ini supaya tiap bahasa punya cache sendiri. */
    private static String withLang(String method, String path) {
        // e.g. /api/mobile/detail/a/b becomes /api/mobile/detail/a/b?lang=<current>, while
        // /api/mobile/video/3?cat=a&book=b gets &lang= appended; a path that already has lang= is
        // kept as it is.
        if (!"GET".equals(method) || !langScoped(path) || path.contains("lang=")) return path;
        return path + (path.contains("?") ? "&" : "?") + "lang=" + LangStore.get();
    }

    private JSONObject request(String method, String path, JSONObject body, boolean auth) throws Exception {
        // Applied here as well as in every cache key, so the fetched URL and its key agree.
        path = withLang(method, path);
        Request.Builder b = new Request.Builder().url(base + path);
        if (auth) {
            String token = store.token();
            // A missing or empty token sends the request without Authorization instead of failing.
            if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
        }
        if ("POST".equals(method)) {
            // A null body is sent as {}.
            b.post(RequestBody.create(body != null ? body.toString() : "{}", JSON));
        } else {
            b.get();
        }
        try (Response res = http.newCall(b.build()).execute()) {
            // An absent or empty body is read as {}, so an empty reply is judged only by its
            // status below.
            String text = res.body() != null ? res.body().string() : "{}";
            if (text == null || text.isEmpty()) text = "{}";
            JSONObject jo;
            try {
                jo = new JSONObject(text);
            } catch (Exception e) {
                // friendly later maps this text by status, e.g. "Invalid JSON (503)" to the busy
                // message.
                throw new IOException("Invalid JSON (" + res.code() + ")");
            }

            // Redirect ke halaman status pembayaran (wallet/payment/mayar/hybrid) dinormalkan
            // menjadi JSON berisi order_id + invoice_url, karena redirect tidak di-follow.
            if (!res.isSuccessful()
                    && res.code() >= 300 && res.code() < 400) {
                String loc = res.header("Location");
                // The first pattern tests the whole Location case-insensitively across lines; the
                // second extracts the segment after the status word.
                if (loc != null && loc.matches("(?is).*(wallet|payment|mayar|hybrid)[a-z]*/(invoice|qris|sukses|success|waiting|instructions)/[^/?]+.*")) {
                    java.util.regex.Matcher mm = java.util.regex.Pattern
                            .compile("(?i)(?:wallet|payment|mayar|hybrid)[a-z]*/(?:invoice|qris|sukses|success|waiting|instructions)/([^/?]+)")
                            .matcher(loc);
                    String orderId = mm.find() ? mm.group(1) : "";
                    // e.g. Location /payment/invoice/ORD1?x=1 gives order_id ORD1 and invoice_url
                    // base + "/payment/invoice/ORD1?x=1"; absolute URLs are kept as they are.
                    String invoiceUrl = loc.matches("(?i)^https?://.*") ? loc : base.replaceAll("/+$", "") + "/" + loc.replaceAll("^/+", "");
                    JSONObject redirected = new JSONObject();
                    redirected.put("ok", true);
                    redirected.put("order_id", orderId);
                    redirected.put("invoice_url", invoiceUrl);
                    return redirected;
                }
            }
            // A non-2xx reply without ok fails with its message or "HTTP code"; one that has ok
            // falls through to the checks below.
            if (!res.isSuccessful() && !jo.has("ok")) {
                throw new IOException(jo.optString("message", "HTTP " + res.code()));
            }
            // Body "locked" (error berakhiran "_locked") dikembalikan apa adanya, bukan error.
            if (jo.optBoolean("locked") && jo.optString("error").endsWith("_locked")) {
                return jo;
            }
            // ok=false, even with HTTP 200, becomes an exception carrying message, else error,
            // else a default; an empty message falls back to "HTTP code".
            if (jo.has("ok") && !jo.optBoolean("ok", false)) {
                String msg = jo.optString("message", jo.optString("error", "Request gagal"));
                throw new IOException(msg.isEmpty() ? "HTTP " + res.code() : msg);
            }
            return jo;
        }
    }

    private void ok(Callback cb, JSONObject res) { MAIN.post(() -> cb.onSuccess(res)); }

    private void fail(Callback cb, String msg) {
        // Translated on the worker thread before posting.
        final String m = friendly(msg);
        MAIN.post(() -> cb.onError(m));
    }

    /** Terjemahkan error mesin/koneksi ke pesan UMUM supaya user tidak melihat
     *  pesan mentah ("Invalid JSON (50x)") atau error jaringan. */
    static String friendly(String raw) {
        // Null or blank text gets a generic retry message.
        if (raw == null || raw.trim().isEmpty()) return "Terjadi kesalahan, coba lagi.";
        String m = raw.toLowerCase();
        // 5xx & rate-limit → minta coba lagi nanti
        if (m.matches("^invalid json \\((5\\d\\d|429)\\)$")
                || m.matches("^http 5\\d\\d$")) {
            return "Server sedang sibuk, coba lagi sebentar lagi.";
        }
        // body bukan JSON tapi bukan 5xx → pesan umum
        if (m.startsWith("invalid json")) return "Gagal memuat data, coba lagi.";
        // error koneksi / timeout / stream putus → "Koneksi lambat, coba lagi"
        if (m.contains("unable to resolve host")
                || m.contains("failed to connect")
                || m.contains("unexpected end of stream")
                || m.contains("connection reset")
                || m.contains("timeout")
                || m.contains("timed out")) {
            // Substring matches on the lower-cased text catch the usual connection, reset and
            // timeout messages.
            return SLOW_MSG;
        }
        // Server-provided messages from request pass through unchanged.
        return raw; // pesan lain → tampilkan apa adanya
    }

    public static JSONArray arr(JSONObject json, String key) {
        // A missing key or a non-array value yields a new empty array, so callers can iterate
        // without null checks.
        JSONArray a = json.optJSONArray(key);
        return a != null ? a : new JSONArray();
    }

    /** Samakan host URL media (proxy-video / stream-mp4 / stream-hls / media-posters) ke host API,
     *  tetap simpan path + query. */
    public static String normalizeMediaUrl(String url) {
        // null or empty input is returned as it is.
        if (url == null || url.isEmpty()) return url;
        try {
            android.net.Uri u = android.net.Uri.parse(url);
            String path = u.getPath();
            if (path == null) return url;
            // Exact matches for the two single-file paths, prefix matches for HLS and poster
            // paths.
            boolean looksStream = path.equals("/proxy-video")
                    || path.equals("/stream-mp4")
                    || path.startsWith("/stream-hls")
                    || path.startsWith("/media-posters/");
            if (!looksStream) return url;
            android.net.Uri base = android.net.Uri.parse(com.lanlenix.app.BuildConfig.API_BASE);
            String uhost = u.getHost() == null ? "" : u.getHost().toLowerCase();
            // Hosts in the media domain checked here, or starting with proxy., are left as they
            // are.
            boolean alreadyApp = uhost.equals("media-cdn.example") || uhost.endsWith(".media-cdn.example") || uhost.startsWith("proxy.");
            if (alreadyApp || base.getHost() == null || base.getHost().equalsIgnoreCase(u.getHost())) return url;
            // Only scheme and authority, port included, are replaced; e.g. a /stream-mp4?id=5 URL
            // on another host keeps /stream-mp4?id=5 but takes the API host.
            return u.buildUpon()
                    .scheme(base.getScheme())
                    .encodedAuthority(base.getEncodedAuthority())
                    .build()
                    .toString();
        } catch (Exception ignored) {
            // Any parse failure leaves the URL unchanged.
            return url;
        }
    }

    private static String enc(String s) {
        // Form encoding turns a space into +; if encoding throws, the raw value is returned
        // unencoded.
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }
}
