/*
 * Downloads a video URL on one background thread into a temporary cache file, checks the result,
 * then copies it into a Downloads subfolder. Outcomes are reported with toasts on the UI thread.
 * download validates the input and builds the file name, the worker streams the response body to
 * the temp file, and save uses MediaStore on Android 10 and newer or app-specific storage on older
 * versions. Because the executor is single-threaded, downloads run one after another in call
 * order.
 */
package com.lanlenix.app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unduh video (MP4) dari URL ke perangkat.
 * Android 10+ disimpan ke Unduhan/Lanlenix lewat MediaStore.
 */
public final class VideoSaver {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private VideoSaver() {}

    public static void download(Activity a, String rawUrl, String title, String referer) {
        if (a == null || rawUrl == null || rawUrl.trim().isEmpty()) return;
        final String url = rawUrl.trim();
        final String name = sanitize(title);
        toast(a, "Mengunduh video…", false);
        IO.execute(() -> {
            HttpURLConnection conn = null;
            File tmp = null;
            try {
                // The body goes to a temp file first, so a broken transfer never leaves a partial
                // file in Downloads; the finally block deletes the temp file in every case.
                tmp = File.createTempFile("kin_vid_", ".mp4", a.getCacheDir());
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(300000);
                conn.setRequestProperty("User-Agent", ApiClient.USER_AGENT);
                if (referer != null && !referer.isEmpty()) conn.setRequestProperty("Referer", referer);
                int code = conn.getResponseCode();
                // Non-2xx statuses, HLS playlists and HTML pages are rejected before any body is
                // read, since only a single MP4 body can be saved.
                if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
                String ct = conn.getContentType();
                if (ct != null && (ct.toLowerCase(Locale.ROOT).contains("mpegurl")
                        || ct.toLowerCase(Locale.ROOT).contains("text/html"))) {
                    throw new IllegalStateException("format video tidak bisa diunduh");
                }
                try (InputStream in = new BufferedInputStream(conn.getInputStream());
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
                    out.flush();
                }
                // A body under 1000 bytes is treated as invalid and is not saved.
                if (tmp.length() < 1000) throw new IllegalStateException("file video tidak valid");
                String where = save(a, tmp, name);
                toast(a, "Video tersimpan: " + where, true);
            } catch (Exception e) {
                // Any failure, including one inside save, ends in a single error toast.
                toast(a, "Unduh video gagal: " + (e.getMessage() != null ? e.getMessage() : "gagal"), true);
            } finally {
                if (conn != null) conn.disconnect();
                if (tmp != null && tmp.exists()) tmp.delete();
            }
        });
    }

    private static String save(Activity a, File tmp, String name) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name);
            v.put(MediaStore.Downloads.MIME_TYPE, "video/mp4");
            v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Lanlenix");
            // IS_PENDING 1 keeps the item hidden from other apps while it is being written. It is
            // reset to 0 only after the copy finishes.
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri col = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            Uri item = a.getContentResolver().insert(col, v);
            if (item == null) throw new IllegalStateException("tidak bisa membuat file di Unduhan");
            try (InputStream in = new BufferedInputStream(new FileInputStream(tmp));
                 OutputStream out = a.getContentResolver().openOutputStream(item)) {
                if (out == null) throw new IllegalStateException("tidak bisa menulis file");
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
                out.flush();
            } catch (Exception e) {
                // A failed copy removes the pending item, so no hidden partial file stays behind.
                a.getContentResolver().delete(item, null, null);
                throw e;
            }
            v.clear();
            v.put(MediaStore.Downloads.IS_PENDING, 0);
            a.getContentResolver().update(item, v, null, null);
            // Returns a display path for the toast, not a filesystem path.
            return "Unduhan/Lanlenix/" + name;
        }
        // Android <10: folder Download milik aplikasi (atau filesDir bila tidak tersedia)
        File external = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File base = external == null ? a.getFilesDir() : external;
        File dir = new File(base, "Lanlenix");
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("tidak bisa membuat folder");
        // A file with the same name is overwritten, and the absolute path is returned for the
        // toast.
        File out = new File(dir, name);
        try (InputStream in = new BufferedInputStream(new FileInputStream(tmp));
             FileOutputStream outStream = new FileOutputStream(out)) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) >= 0) outStream.write(buf, 0, n);
            outStream.flush();
        } catch (Exception e) {
            // As above, a failed copy leaves no partial file.
            out.delete();
            throw e;
        }
        return out.getAbsolutePath();
    }

    private static void toast(Activity a, String msg, boolean long_) {
        // Posts the toast to the UI thread because the worker thread calls this method.
        a.runOnUiThread(() -> Toast.makeText(a, msg, long_ ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    private static String sanitize(String s) {
        if (s == null || s.trim().isEmpty()) return "lanlenix-video.mp4";
        // Every character other than letters, digits, dot, underscore and dash becomes an
        // underscore, so "My Film: 2" turns into "My_Film__2.mp4". .mp4 is appended unless the
        // name already ends with it, in any case.
        String c = s.trim().replaceAll("[^a-zA-Z0-9._-]", "_");
        if (!c.toLowerCase().endsWith(".mp4")) c = c + ".mp4";
        return c;
    }
}
