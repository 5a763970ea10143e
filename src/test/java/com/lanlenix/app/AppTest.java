/*
 * Base class for the Robolectric tests. A static block starts a local Python server once per JVM,
 * unless the "lanlenix.api" property already names one, and stores the server's address in that
 * property. waitFor drives the main looper so asynchronous ApiClient replies are delivered. call
 * wraps one request and returns either the reply or an error object, while find, shows and count
 * inspect view trees and lists. loginAs signs in through a fresh ApiClient whose TokenStore the
 * activities under test read.
 */
package com.lanlenix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.lanlenix.app.data.ApiClient;
import com.lanlenix.app.data.TokenStore;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Starts stubs/server.py once per test JVM and points BuildConfig.API_BASE at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static {
        // Setting the property beforehand skips starting a server; the block runs once because
        // class initialisation does.
        if (System.getProperty("lanlenix.api") == null) {
            try {
                File dir = new File(System.getProperty("lanlenix.stubs", "stubs"));
                // The error stream is merged into the output so the first line can be read from a
                // single stream.
                Process p = new ProcessBuilder("python3", new File(dir, "server.py").getPath(), "0")
                        .redirectErrorStream(true).start();
                // The hook stops the server when the test JVM exits.
                Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
                // Blocks until the server prints a line, and the second space-separated word is
                // taken as the port. If the stream closes first, line is null and the split
                // throws, which ends up in the IllegalStateException below.
                String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
                System.setProperty("lanlenix.api", "http://127.0.0.1:" + line.split(" ")[1]);
            } catch (Exception e) {
                throw new IllegalStateException("replacement server did not start", e);
            }
        }
    }

    protected static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /**
     * Runs the main looper, its clock 50 ms on per turn, until the condition holds; ApiClient
     * answers arrive through it.
     */
    protected static void waitFor(BooleanSupplier done) {
        // The deadline is 15 seconds of wall time. Each turn moves the looper clock 50 ms and then
        // sleeps 20 ms so work on other threads can finish. The final assert checks once more, so
        // a condition that became true at the deadline still passes.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** One ApiClient call, waited for; returns the reply, or the error text under "error". */
    protected static JSONObject call(java.util.function.Consumer<ApiClient.Callback> req) {
        // A holder is needed because the anonymous callback can only capture effectively final
        // locals; null means no answer yet.
        AtomicReference<JSONObject> out = new AtomicReference<>();
        req.accept(new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject json) { out.set(json); }
            @Override public void onError(String message) {
                // An error becomes {"error": message}, so callers can test has("error") on the
                // result.
                try { out.set(new JSONObject().put("error", message)); } catch (Exception ignored) { }
            }
        });
        waitFor(() -> out.get() != null);
        return out.get();
    }

    /** True when a TextView under the view shows this text, in any case. */
    protected static boolean shows(android.view.View v, String text) { return find(v, text) != null; }

    /** The TextView under the view that shows this text, in any case, or null. */
    protected static android.widget.TextView find(android.view.View v, String text) {
        // Matches the whole text ignoring case, not a substring, and returns the first match in
        // depth-first order.
        if (v instanceof android.widget.TextView && text.equalsIgnoreCase(((android.widget.TextView) v).getText().toString())) return (android.widget.TextView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            // A matching subtree is searched twice: once to test it and once to return the result.
            for (int i = 0; i < g.getChildCount(); i++) if (find(g.getChildAt(i), text) != null) return find(g.getChildAt(i), text);
        }
        return null;
    }

    protected static int count(android.app.Activity a, int recyclerId) {
        androidx.recyclerview.widget.RecyclerView r = a.findViewById(recyclerId);
        // Returns -1 when no adapter is set, which tells "not bound yet" apart from an empty list,
        // so a wait for a count of 0 cannot pass too early.
        return r.getAdapter() == null ? -1 : r.getAdapter().getItemCount();
    }

    protected static ApiClient loginAs(String user, String password) {
        // The login result is not checked here; a failed login returns after its error reply, and
        // a later assertion is what fails.
        ApiClient api = new ApiClient(new TokenStore(ctx()));
        call(cb -> api.login(user, password, cb));
        return api;
    }
}
