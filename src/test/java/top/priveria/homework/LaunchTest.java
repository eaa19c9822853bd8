/*
 * Checks the state the launcher intent leaves: the progress view exists, the WebView has loaded
 * the home page with JavaScript on, the user agent ends with the app's tag, and the bridge is
 * registered.
 */
package top.priveria.homework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppHost {

    /** The manifest's launcher intent starts MainActivity, which loads the home page. */
    @Test
    public void launcherIntentShowsHomePageWithBridge() throws Exception {
        assertNotNull(activity.findViewById(R.id.progress));
        assertEquals("https://site.example/m", web.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The app appends its tag after the WebView's default user agent, so only the ending is
        // checked.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" TOPHelper/1.2.4"));
        assertNotNull(bridge());
    }
}
