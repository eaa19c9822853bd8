package top.priveria.homework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here, as the launcher does (README: "Start the app").
 * Not a test: surefire's default run leaves it out; `-Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("Started " + activity.getClass().getName() + " from " + launch);
        System.out.println("WebView loads " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent " + webView.getSettings().getUserAgentString());
    }
}
