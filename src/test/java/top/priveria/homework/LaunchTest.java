package top.priveria.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Job 1: the manifest's launcher intent starts MainActivity, which loads the home page. */
    @Test
    public void launcherIntentShowsHomePageWithBridge() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("top.priveria.homework");
        assertNotNull(launch);
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        assertNotNull(activity.findViewById(R.id.progress));
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://site.example/m", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" TOPHelper/1.2.4"));
        assertTrue(shadow.getJavascriptInterface("AndroidApp") instanceof MainActivity.NativeBridge);
    }
}
