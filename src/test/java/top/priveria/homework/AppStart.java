package top.priveria.homework;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, as the launcher does (README: "Start the app").
 * Not a test: surefire's default run leaves it out; `-Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        System.out.println("Started " + activity.getComponentName().flattenToShortString()
                + " from the launcher intent " + activity.getIntent());
        System.out.println("WebView loads " + web.getLastLoadedUrl());
        System.out.println("User agent " + webView.getSettings().getUserAgentString());
    }
}
