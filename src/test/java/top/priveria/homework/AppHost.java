package top.priveria.homework;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: starts MainActivity from the launcher intent and waits for its background work. */
abstract class AppHost {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    ShadowWebView web;

    @Before
    public void clearFileProviderRoots() throws Exception {
        // FileProvider caches its roots per authority across tests; each test has a new cache folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        return activity;
    }

    MainActivity.NativeBridge bridge() {
        return (MainActivity.NativeBridge) web.getJavascriptInterface("AndroidApp");
    }

    /** Idles the main looper until cond holds, for at most 15 s. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Reads a content URI back as the receiving app would. */
    static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    String lastJs() {
        String js = web.getLastEvaluatedJavascript();
        return js == null ? "" : js;
    }

    /** Waits for the page callback that starts with prefix and returns it. */
    String pageCallback(String prefix) throws InterruptedException {
        waitFor(() -> lastJs().contains(prefix));
        return lastJs();
    }
}
