/*
 * Exercises the WebView's clients and the activity's callbacks by calling them directly with
 * hand-made requests, errors, chooser parameters and permission requests, then checking what the
 * activity did: intents started, dialogs, toasts, progress state, loaded HTML and page callbacks.
 * Results from other apps come back through receiveResult and permission answers through
 * onRequestPermissionsResult, each matched to the request the activity recorded.
 * checkActivities(true) makes starting an intent with no matching activity throw, which drives the
 * no-handler paths.
 */
package top.priveria.homework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** What the WebView's clients, the host's results and key events start. */
@RunWith(RobolectricTestRunner.class)
public class PageClientsTest extends AppHost {

    @Test
    public void progressShowsWhileLoadingAndHidesWhenDone() {
        ProgressBar bar = activity.findViewById(R.id.progress);
        WebChromeClient chrome = web.getWebChromeClient();
        // Any value below 100 shows the bar and sets its progress.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        // A late progress value below 100 would show the bar again; onPageFinished hides it
        // regardless.
        chrome.onProgressChanged(webView, 60);
        web.getWebViewClient().onPageFinished(webView, "https://site.example/m");
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void linksOutsideHttpGoToOtherApps() {
        // Same-host http links return false so the WebView loads them itself and nothing is
        // started.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://site.example/a", true)));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // A different host returns true and is handed to another app as a view intent.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://other.example/a", true)));
        assertEquals(Uri.parse("https://other.example/a"), shadowOf(activity).getNextStartedActivity().getData());

        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, request("tel:10086", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("tel:10086"), view.getData());

        // From here an intent with no matching activity fails to start, so the unknown scheme ends
        // in a toast instead of an activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, request("weixin://x", true)));
        assertEquals("无法处理该链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainFrameErrorShowsOfflinePageOnceUntilNextNavigation() {
        // Errors from subresources are ignored: no offline page is loaded.
        web.getWebViewClient().onReceivedError(webView, request("https://site.example/x.js", false), error("sub"));
        assertNull(web.getLastLoadDataWithBaseURL());

        web.getWebViewClient().onReceivedError(webView, request("https://site.example/m", true), error("<net::ERR>"));
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(activity.getString(R.string.net_error)));
        assertTrue(html.contains(activity.getString(R.string.please_retry)));
        // The description is escaped before going into the HTML: the less-than sign becomes an
        // entity while the greater-than sign is left as is.
        assertTrue(html.contains("&lt;net::ERR>"));
        // The reload link points back at the URL that failed.
        assertTrue(html.contains("<a href='https://site.example/m'>" + activity.getString(R.string.reload) + "</a>"));

        web.getWebViewClient().onReceivedError(webView, request("https://site.example/m", true), error("again"));
        // A second main-frame error keeps the offline page already shown instead of replacing it.
        assertFalse(web.getLastLoadDataWithBaseURL().data.contains("again"));

        // A new navigation through shouldOverrideUrlLoading clears the shown flag, so the next
        // error writes a fresh offline page.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, request("https://site.example/m", true));
        web.getWebViewClient().onReceivedError(webView, request("https://site.example/m", true), error("again"));
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("again"));
    }

    /** Album: the picked image copied to cache/picked and handed back through FileProvider. */
    @Test
    public void albumPickReturnsFileProviderUris() throws Exception {
        Uri[][] got = new Uri[1][];
        web.getWebChromeClient().onShowFileChooser(webView, v -> got[0] = v, chooser(false, true));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        // Multiple mode asks the picker for up to 30 images.
        assertEquals(30, pick.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));

        File first = File.createTempFile("photo", ".jpg"), second = File.createTempFile("photo", ".jpg");
        Files.write(first.toPath(), new byte[]{1, 2, 3});
        Files.write(second.toPath(), new byte[]{4});
        ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(first));
        // Two items in the clip data stand for a multi-select; each is copied and returned as its
        // own URI.
        clip.addItem(new ClipData.Item(Uri.fromFile(second)));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals(2, got[0].length);
        assertEquals("top.priveria.homework.fileprovider", got[0][0].getAuthority());
        // Copies live under the picked root, so the page receives URIs the app serves rather than
        // the picker's originals.
        assertEquals("picked", got[0][0].getPathSegments().get(0));
        assertArrayEquals(new byte[]{1, 2, 3}, read(got[0][0]));
        assertArrayEquals(new byte[]{4}, read(got[0][1]));

        web.getWebChromeClient().onShowFileChooser(webView, v -> got[0] = v, chooser(false, false));
        Intent single = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Single mode sends no maximum and reads the result from the intent's data rather than its
        // clip data.
        assertFalse(single.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX));
        shadowOf(activity).receiveResult(single, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(second)));
        assertArrayEquals(new byte[]{4}, read(got[0][0]));

        // cancel: the page's callback gets null
        got[0] = new Uri[0];
        web.getWebChromeClient().onShowFileChooser(webView, v -> got[0] = v, chooser(false, false));
        shadowOf(activity).receiveResult(
                shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    /** Capture: the camera writes the FileProvider output it was given. */
    @Test
    public void cameraCaptureReturnsTheShot() throws Exception {
        Uri[][] got = new Uri[1][];
        web.getWebChromeClient().onShowFileChooser(webView, v -> got[0] = v, chooser(true, false));
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera gets a FileProvider URI to write into rather than returning the image in the
        // result.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("top.priveria.homework.fileprovider", output.getAuthority());

        // no shot written: nothing comes back
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertNull(got[0]);

        web.getWebChromeClient().onShowFileChooser(webView, v -> got[0] = v, chooser(true, false));
        camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The output URI's last segment is the file name under cache/capture, so writing there
        // plays the part of the camera.
        Files.write(new File(activity.getCacheDir(), "capture/" + output.getLastPathSegment()).toPath(), new byte[]{9});
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // With a non-empty file at the output, the page gets exactly that one URI back.
        assertArrayEquals(new Uri[]{output}, got[0]);
    }

    /** No camera app: the source dialog is offered; cancelling it gives null. */
    @Test
    public void cameraThatCannotStartOffersSourceDialog() {
        // With no camera activity to resolve, the capture intent cannot start and the app falls
        // back to a source dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Starts as an empty array so that null afterwards shows the callback really ran.
        Uri[][] got = {new Uri[0]};
        web.getWebChromeClient().onShowFileChooser(webView, v -> got[0] = v, chooser(true, false));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(activity.getString(R.string.pick_source), shadow.getTitle().toString());
        assertEquals(activity.getString(R.string.pick_camera), shadow.getItems()[0].toString());
        // The dialog lists camera first and album second.
        assertEquals(activity.getString(R.string.pick_album), shadow.getItems()[1].toString());
        dialog.cancel();
        // The cancel listener runs through the main looper, so it is idled before the check.
        idle();
        assertNull(got[0]);
    }

    @Test
    public void pageCameraPermission() {
        FakePermission audio = new FakePermission(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Audio capture is granted to the page without any runtime request.
        web.getWebChromeClient().onPermissionRequest(audio);
        idle();
        assertTrue(audio.granted);

        FakePermission video = new FakePermission(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        web.getWebChromeClient().onPermissionRequest(video);
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // While the CAMERA request is pending the page's request is neither granted nor denied.
        assertFalse(video.granted || video.denied);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        // A refused runtime request denies the page and explains why with a toast.
        assertTrue(video.denied);
        assertEquals(activity.getString(R.string.need_camera), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FakePermission again = new FakePermission(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // Once CAMERA is already held, video capture is granted straight away without asking.
        web.getWebChromeClient().onPermissionRequest(again);
        idle();
        assertTrue(again.granted);
    }

    /** The runtime request answered yes hands the page its camera. */
    @Test
    public void pageCameraGrantedAfterRuntimeRequest() {
        FakePermission video = new FakePermission(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        web.getWebChromeClient().onPermissionRequest(video);
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The app permission is granted and the result says granted, so the pending page request
        // is granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertTrue(video.granted);
    }

    @Test
    public void downloadLinksOpenOutsideButBlobsCannot() {
        // Ordinary URLs are handed to another app with a view intent.
        web.getDownloadListener().onDownloadStart("https://site.example/f.zip", "ua", "", "application/zip", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://site.example/f.zip"), view.getData());

        web.getDownloadListener().onDownloadStart("blob:https://site.example/1", "ua", "", "text/plain", 10);
        // blob URLs exist only inside the page, so nothing is started and a toast is shown.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("该文件请用电脑端下载", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackThenAsksTwiceBeforeExit() {
        web.pushEntryToHistory("https://site.example/m");
        web.pushEntryToHistory("https://site.example/m/page2");
        // With history to go back to, Back is consumed and goes back once without a toast.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // When the WebView cannot go back, the first press only warns and the activity stays open.
        assertEquals(activity.getString(R.string.press_again_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second press soon after the warning finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consoleIsLoggedAndDestroyStopsEverything() {
        web.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello page", "https://site.example/m", 7, ConsoleMessage.MessageLevel.LOG));
        // Page console messages go to the log under the app's tag.
        assertTrue(ShadowLog.getLogsForTag("HomeworkApp").stream().anyMatch(l -> l.msg.contains("hello page")));

        // The bridge is taken before destroy so it can still be called afterwards.
        MainActivity.NativeBridge app = bridge();
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
        // After destroy the bridge's background executor refuses new work, and the exception
        // reaches the caller directly.
        assertThrows(RejectedExecutionException.class, () -> app.sharePdf("/a.pdf", "a"));
        assertThrows(RejectedExecutionException.class, () -> app.prefetchPdf("/a.pdf", "a"));
    }

    // ---- what the WebView would hand the app ----

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only URL and main-frame flag vary; the rest are fixed so the clients see a plain GET
        // with a gesture and no redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceError error(String description) {
        return new WebResourceError() {
            // -2 is the value of WebViewClient.ERROR_HOST_LOOKUP; only the description shows up in
            // the assertions.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return description; }
        };
    }

    static WebChromeClient.FileChooserParams chooser(boolean capture, boolean multiple) {
        return new WebChromeClient.FileChooserParams() {
            // multiple selects MODE_OPEN_MULTIPLE, which drives the picker maximum and clip-data
            // handling.
            public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // Returns null, so the app has to build its own picker or camera intent.
            public Intent createIntent() { return null; }
        };
    }

    /**
     * Records whether grant or deny was called, so tests can tell a pending request from an
     * answered one.
     */
    static final class FakePermission extends PermissionRequest {
        final String[] resources;
        boolean granted, denied;
        FakePermission(String... resources) { this.resources = resources; }
        public Uri getOrigin() { return Uri.parse("https://site.example"); }
        public String[] getResources() { return resources; }
        public void grant(String[] r) { granted = true; }
        public void deny() { denied = true; }
    }
}
