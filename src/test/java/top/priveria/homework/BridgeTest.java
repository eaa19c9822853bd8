/*
 * Drives the JavaScript bridge the way the page would, against a local HTTP server that serves
 * fixed bodies: a PDF, an image, two APK sizes, a 404, an empty reply and a reply shorter than its
 * declared length. Each test calls a bridge method, then waits on the main looper for what the app
 * produces: a started activity, a toast, a JavaScript callback into the page, a file in the cache
 * or a MediaStore row. The server is started before each test and stopped after it, so every test
 * gets a new port.
 */
package top.priveria.homework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the page starts through window.AndroidApp. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppHost {

    /**
     * 32 bytes; both the PDF routes and the image route serve it, so the short-body case works out
     * to 32 of a declared 64 bytes.
     */
    static final byte[] PDF = "%PDF-1.4 homework feedback %%EOF".getBytes();
    /**
     * All zeros at 2048 bytes; only the size and the registered archive signature matter here, and
     * 2048 passes the size check that the 100-byte tiny.apk fails.
     */
    static final byte[] APK = new byte[2048];

    HttpServer server;
    /**
     * Counts requests for doc.pdf, so the prefetch test can prove that later calls reuse the
     * cached file instead of downloading again.
     */
    final AtomicInteger pdfHits = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port; url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", ex -> { pdfHits.incrementAndGet(); reply(ex, 200, PDF, PDF.length); });
        server.createContext("/photo.png", ex -> reply(ex, 200, PDF, PDF.length));
        server.createContext("/app.apk", ex -> reply(ex, 200, APK, APK.length));
        server.createContext("/tiny.apk", ex -> reply(ex, 200, new byte[100], 100));
        // A length of -1 tells HttpServer to send no body, so this is a 404 with nothing after the
        // headers.
        server.createContext("/missing", ex -> reply(ex, 404, new byte[0], -1));
        // Status 200 with no body, so the download succeeds at the HTTP level but yields zero
        // bytes.
        server.createContext("/empty", ex -> reply(ex, 200, new byte[0], -1));
        server.createContext("/short", ex -> {
            // Declares 64 bytes in the header while only 32 are written, so the app reads fewer
            // bytes than promised and reports 32/64.
            ex.getResponseHeaders().set("Content-Length", String.valueOf(PDF.length * 2));
            // Length 0 makes HttpServer stream the body without setting its own length, which
            // leaves the declared header above as the only length the client sees.
            reply(ex, 200, PDF, 0);
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void reply(HttpExchange ex, int code, byte[] body, long length) throws IOException {
        try (OutputStream out = ex.getResponseBody()) {
            // Headers must go out before any body byte is written; the try block closes the
            // stream, which ends the exchange.
            ex.sendResponseHeaders(code, length);
            out.write(body);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * peek leaves the intent queued for the wait condition; get then takes it off, so the next
     * wait only sees later starts.
     */
    Intent waitForStartedActivity() throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void appInfoToastAndSettings() throws Exception {
        MainActivity.NativeBridge app = bridge();
        assertEquals("android-app", app.platform());
        assertEquals("1.2.4", app.appVersion());
        assertEquals(7, app.versionCode());

        app.toast("已提交");
        // The toast is shown through the main looper, so the test idles until it appears instead
        // of checking at once.
        waitFor(() -> "已提交".equals(ShadowToast.getTextOfLatestToast()));

        app.openAppSettings();
        Intent settings = waitForStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's own package, not the page's site.
        assertEquals(Uri.parse("package:top.priveria.homework"), settings.getData());
    }

    @Test
    public void sharePdfOpensChooserAndTellsPageWhenShown() throws Exception {
        bridge().sharePdf(url("/doc.pdf"), "第1次作业");
        Intent chooser = waitForStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals("第1次作业.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("top.priveria.homework.fileprovider", stream.getAuthority());
        assertEquals("shared", stream.getPathSegments().get(0));
        assertEquals("第1次作业.pdf", stream.getLastPathSegment());
        // Reading the content URI back proves the FileProvider serves the downloaded bytes under
        // the shared root, named from the title plus .pdf.
        assertArrayEquals(PDF, read(stream));

        // Gaining focus alone must not report the share sheet; only the later loss of focus, when
        // the chooser covers the activity, fires the page callback.
        activity.onWindowFocusChanged(true);
        idle();
        assertFalse(lastJs().contains("__onShareShown"));
        activity.onWindowFocusChanged(false);
        assertEquals("window.__onShareShown && window.__onShareShown()", pageCallback("__onShareShown"));
    }

    /** Share: bad URL, HTTP error, empty body, short body. */
    @Test
    public void sharePdfFailuresReachThePage() throws Exception {
        // A blank URL fails before any request is made; the same message also reaches the user as
        // a toast with a prefix.
        bridge().sharePdf("  ", "a");
        pageCallback("__onShareFail('下载地址为空')");
        waitFor(() -> "生成分享文件失败：下载地址为空".equals(ShadowToast.getTextOfLatestToast()));

        bridge().sharePdf(url("/missing"), "a");
        pageCallback("__onShareFail('服务器返回 HTTP 404')");
        bridge().sharePdf(url("/empty"), "a");
        pageCallback("__onShareFail('下载到的文件为空')");
        bridge().sharePdf(url("/short"), "a");
        pageCallback("__onShareFail('下载不完整（" + PDF.length + "/" + PDF.length * 2 + " 字节）')");
        // None of the four failures may start the chooser.
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    /** Prefetch, and share taking the prefetched file. */
    @Test
    public void prefetchCachesReusesAndTrimsAndShareTakesIt() throws Exception {
        File dir = new File(activity.getCacheDir(), "pdfprefetch");
        dir.mkdirs();
        long now = System.currentTimeMillis();
        // 13 hours old, so it is dropped by the age trim whatever the newer files are.
        File stale = touch(new File(dir, "stale.pdf"), now - 13L * 3600 * 1000);
        // A leftover .part file from an unfinished download must be removed even though it is
        // brand new.
        File part = touch(new File(dir, "left.part"), now);
        File[] recent = new File[7];
        // r0 is 1 minute old and r6 is 7 minutes old; with the new download that makes eight .pdf
        // files before the count trim.
        for (int i = 0; i < 7; i++) recent[i] = touch(new File(dir, "r" + i + ".pdf"), now - (i + 1) * 60000L);

        String url = url("/doc.pdf");
        // Cached files are named by the lower-case hex MD5 of the URL, and the page gets the same
        // key in its callback.
        String key = md5(url);
        bridge().prefetchPdf(url, "x");
        String js = pageCallback("__onPrefetch(");
        // The callback carries key, URL, success flag and byte count; its last argument is left
        // unchecked on the first call.
        assertTrue(js, js.contains("__onPrefetch('" + key + "','" + url + "',true," + PDF.length + ","));
        assertArrayEquals(PDF, Files.readAllBytes(new File(dir, key + ".pdf").toPath()));
        assertFalse(stale.exists());
        assertFalse(part.exists());
        for (int i = 0; i < 6; i++) assertTrue(recent[i].exists());
        // The trim keeps the new file and the six newest of r0 to r6, so only r6, the oldest, is
        // deleted.
        assertFalse(recent[6].exists());

        bridge().prefetchPdf(url, "x");
        // On the repeat prefetch the callback ends with 0 as its last argument, and no new request
        // is made.
        pageCallback(",true," + PDF.length + ",0)");
        bridge().sharePdf(url, "");
        Intent send = waitForStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // An empty title falls back to the app's default file name.
        assertEquals("作业反馈.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(PDF, read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
        // One hit across two prefetches and a share shows that both later calls took the cached
        // file.
        assertEquals(1, pdfHits.get());

        String missing = url("/missing");
        bridge().prefetchPdf(missing, "m");
        pageCallback("__onPrefetch('" + md5(missing) + "','" + missing + "',false,0,");
        // A failed prefetch reports false with size 0 and leaves no cache file behind.
        assertFalse(new File(dir, md5(missing) + ".pdf").exists());
    }

    @Test
    public void saveImageGoesToGalleryAlbum() throws Exception {
        bridge().saveImage(url("/photo.png"), "作业1.png");
        pageCallback("__onImageSaved(true,'作业1.png','作业归档')");
        // The name ends in .png, so the row is stored as image/png even though the served bytes
        // are not an image: the MIME type follows the name.
        assertGalleryHas("作业1.png", "image/png");

        bridge().saveImage(url("/photo.png"), "scan");
        // A name with no extension gets .jpg and image/jpeg.
        pageCallback("__onImageSaved(true,'scan.jpg','作业归档')");
        assertGalleryHas("scan.jpg", "image/jpeg");

        bridge().saveImage(url("/photo.png"), "");
        // An empty name falls back to the app's default photo name.
        pageCallback("__onImageSaved(true,'作业照片.jpg','作业归档')");

        bridge().saveImage(url("/missing"), "x.jpg");
        pageCallback("__onImageSaved(false,'服务器返回 HTTP 404','')");
    }

    /** Saving an image below API 29: storage permission asked first, then saved or refused. */
    @Test
    public void saveImageBelowApi29AsksForStorage() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces the pre-scoped-storage path; the finally block restores the real value so later
        // tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            bridge().saveImage(url("/photo.png"), "old.jpg");
            waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
            // -1 is PackageManager.PERMISSION_DENIED; a refusal ends in a failure callback with an
            // empty album.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
            pageCallback("__onImageSaved(false,'没有存储权限，无法保存到相册','')");

            // A fresh activity has no recorded permission request, so the wait below sees the new
            // request and not the one already answered.
            launch();
            bridge().saveImage(url("/photo.png"), "old.jpg");
            waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
            asked = shadowOf(activity).getLastRequestedPermission();
            // The permission is granted on the application as well, not only in the result array,
            // so a later permission check also passes.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // 0 is PackageManager.PERMISSION_GRANTED; the pending save then goes ahead into the
            // same album.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
            pageCallback("__onImageSaved(true,'old.jpg','作业归档')");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void installApkOpensInstallerForSameSignature() throws Exception {
        signAs("a1b2", "a1b2");
        bridge().installApk(url("/app.apk"), "");
        Intent install = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is always saved under one fixed name in the apk root, the same path signAs
        // registers archive info for.
        assertEquals("content://top.priveria.homework.fileprovider/apk/TOP-helper.apk", install.getData().toString());
        assertArrayEquals(APK, read(install.getData()));
    }

    /** Update: other signature, too small, download error. */
    @Test
    public void installApkFailuresOpenDownloadPage() throws Exception {
        signAs("a1b2", "c3d4");
        for (String path : new String[]{"/app.apk", "/tiny.apk", "/missing"}) {
            bridge().installApk(url(path), "");
            Intent page = waitForStartedActivity();
            // Every failure opens the same download page in place of the installer; the path is
            // the assertion message so a failing case is named.
            assertEquals(path, Uri.parse("https://site.example/download"), page.getData());
            assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
            // Exactly one activity is started per failure, so the next loop starts from an empty
            // queue.
            assertNull(shadowOf(activity).peekNextStartedActivity());
        }
    }

    // ---- host state and test data ----

    /** What the device would report: the installed app's signature and the downloaded archive's. */
    void signAs(String installed, String archive) {
        // Sets the signature the package manager reports for the installed app.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID)
                .signatures = new Signature[]{new Signature(installed)};
        PackageInfo apk = new PackageInfo();
        apk.packageName = BuildConfig.APPLICATION_ID;
        apk.signatures = new Signature[]{new Signature(archive)};
        // The shadow only answers for this exact path, so it must match where the app writes the
        // download.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(
                new File(activity.getCacheDir(), "apk/TOP-helper.apk").getAbsolutePath(), apk);
    }

    void assertGalleryHas(String name, String mime) {
        // Looks the row up by display name; an image not in MediaStore makes moveToFirst fail with
        // the name as the message.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.RELATIVE_PATH},
                MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            assertNotNull(c);
            assertTrue(name, c.moveToFirst());
            assertEquals(mime, c.getString(0));
            // Saved images go into an album folder under Pictures.
            assertEquals("Pictures/作业归档", c.getString(1));
        }
    }

    static File touch(File f, long modified) throws Exception {
        // The write comes first because it resets the modification time; setting the time
        // afterwards makes it stick.
        Files.write(f.toPath(), PDF);
        f.setLastModified(modified);
        return f;
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lower-case hex digits, giving a 32-character key.
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
