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

/** Test helper: starts MainActivity from the launcher intent before each test, and waits for its background work. */
abstract class AppHost {
    ActivityController<? extends MainActivity> controller;
    MainActivity activity;
    WebView webView;
    ShadowWebView web;

    @Before
    public void startApp() throws Exception {
        // FileProvider caches its roots per authority across tests; each test has a new cache folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        launch();
    }

    /** Starts the activity that the manifest's launcher intent names, as the launcher does. */
    MainActivity launch() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends MainActivity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        controller = Robolectric.buildActivity(cls, launch).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
        return activity;
    }

    MainActivity.NativeBridge bridge() {
        return (MainActivity.NativeBridge) web.getJavascriptInterface("AndroidApp");
    }

    /** Runs what the app posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds, for at most 15 s. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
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

    /** Waits for a page callback that contains text and returns it. */
    String pageCallback(String text) throws InterruptedException {
        waitFor(() -> lastJs().contains(text));
        return lastJs();
    }
}
