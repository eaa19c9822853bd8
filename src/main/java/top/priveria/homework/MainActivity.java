/*
 * Hosts one full-screen WebView that loads the site's mobile home page and adds native services to
 * it through a JavaScript bridge exposed as window.AndroidApp. The bridge hands APK installs, PDF
 * shares and gallery saves to one single-thread executor, so they run one at a time in call order,
 * while PDF prefetches use a second executor so they never queue behind a share. Results go back
 * to the page as window.__on* calls, which notifyPage posts to the main thread. The file chooser,
 * camera permission and storage permission flows each park a pending callback, request or URL in a
 * field until onActivityResult or onRequestPermissionsResult resumes it. Prefetch and share find
 * the same cached PDF through an MD5 key of the absolute URL, and they coordinate through
 * prefetchInflight.
 */
package top.priveria.homework;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only this activity owns the WebView, the two executors and the cache folders capture, picked,
 * pdfprefetch, shared, apk and saveimg under getCacheDir().
 */
public class MainActivity extends Activity {

    private static final String TAG = "HomeworkApp";

    // 站点地址
    private static final String SITE_ORIGIN = "https://site.example";
    /**
     * HOME_URL is the start page, the base URL of the offline page and the target of that page's
     * reload link.
     */
    private static final String HOME_URL = SITE_ORIGIN + "/m";

    // WebView UA 追加标识，供站点识别宿主为本 App
    private static final String UA_TAG = " TOPHelper/1.2.4";

    /**
     * REQ_CAPTURE and REQ_GALLERY come back through onActivityResult, and REQ_PERM_CAMERA and
     * REQ_PERM_WRITE through onRequestPermissionsResult, so all four values must stay distinct.
     */
    private static final int REQ_CAPTURE = 1001;   // 相机拍照
    private static final int REQ_GALLERY = 1002;   // 相册/文件
    private static final int REQ_PERM_CAMERA = 1003; // 相机运行时权限申请（网页内直开相机用）
    // 作业照保存到系统相册时使用的相册名
    private static final String GALLERY_ALBUM = "作业归档";
    /**
     * Only doSaveImage raises this request, and only below API 29.
     */
    private static final int REQ_PERM_WRITE = 1004; // 低版本(<Q)写相册需要 WRITE_EXTERNAL_STORAGE

    /**
     * Set in initWebView and nulled in onDestroy; posted runnables check it for null before
     * touching the page.
     */
    private WebView webView;
    private ProgressBar progress;

    // 保存相册：需先申请 WRITE_EXTERNAL_STORAGE 时暂存，授权后继续保存
    private volatile String pendingSaveUrl = null;
    /**
     * Holds the already sanitized file name, and is set and cleared together with pendingSaveUrl
     * on the main thread.
     */
    private volatile String pendingSaveName = null;
    // 文件选择回调（onShowFileChooser）
    private ValueCallback<Uri[]> filePathCallback;
    // 相机拍照时的临时输出文件
    private File captureFile;
    // 双击退出计时
    private long lastBackPressed = 0;
    // 加载失败时是否已显示离线页（防止重复加载形成循环）
    private boolean offlineShown = false;
    // 主线程 handler（通知网页、调起分享/安装都切到主线程）
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 下载/生成/分享/安装走后台单线程，避免阻塞 UI
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // 作业PDF预加载走独立单线程，不占用分享/安装的下载队列
    private final ExecutorService prefetchExecutor = Executors.newSingleThreadExecutor();
    // 当前正在预加载的缓存键（doSharePdf 据此等待预取完成）
    private volatile String prefetchInflight = null;
    // 唤起系统分享面板后置为 true，下一次窗口失焦时回传网页一次并清零
    private volatile boolean awaitingShareShown = false;
    // 唤起系统分享时的毫秒戳：超过 15s 仍未失焦视为失效，
    // 避免后续任意一次失焦事件误回传
    private volatile long awaitingShareSince = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initWebView, because initWebView looks up webview and
        // progress by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initWebView();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running download and drops queued shares, installs, saves and
        // prefetches, so nothing posts results for a destroyed activity's work after this point.
        executor.shutdownNow();
        prefetchExecutor.shutdownNow();
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.destroy();
            } catch (Throwable ignored) {
            }
            // Nulling the field makes notifyPage and the other posted runnables skip
            // evaluateJavascript once the view is destroyed.
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * 系统分享面板弹出后本窗口失焦（hasFocus == false）；
     * 若之前已置 awaitingShareShown，就回传网页一次并清除标记。
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, or losing it while no share is awaited, returns here and leaves the
        // flag as it is.
        if (hasFocus || !awaitingShareShown) return;
        // The flag is cleared before the age check, so a stale flag is used up too and a later
        // focus loss cannot report it. Example: flag set at 0 ms and focus lost at 16000 ms gives
        // a difference of 16000, above 15000, so the page is not notified.
        awaitingShareShown = false;
        // 防过期：超过 15s 视为本次分享已失效，不再回传
        if (System.currentTimeMillis() - awaitingShareSince > 15000) return;
        Log.i(TAG, "分享面板已弹出 → 通知网页");
        notifyPage("window.__onShareShown && window.__onShareShown()");
    }

    private void initWebView() {
        // Both views come from activity_main; progress may be absent, which is why the clients
        // check it for null.
        webView = findViewById(R.id.webview);
        progress = findViewById(R.id.progress);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // JavaScript, DOM storage and the database API are enabled so the page can run its scripts
        // and keep local state between launches.
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // Overview mode together with the wide viewport lays the page out to the screen width,
        // using the page's own viewport tag.
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Page media, including a getUserMedia camera preview, may start playing without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // window.open calls from script are allowed to open a window without a user gesture.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 文字缩放固定为 100%，不随系统字号变化
        s.setTextZoom(100);

        // UA：在系统默认后追加标识，便于站点区分（取不到默认就从空串开始）
        String ua = s.getUserAgentString();
        // A null default user agent is treated as an empty string, so the result is just UA_TAG.
        if (ua == null) ua = "";
        // Matching on the trimmed tag stops the tag from being appended twice if the default
        // string already carries it; the appended copy keeps its leading space as a separator.
        if (!ua.contains(UA_TAG.trim())) {
            s.setUserAgentString(ua + UA_TAG);
        }

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // 开启 WebView 远程调试（chrome://inspect）
        WebView.setWebContentsDebuggingEnabled(true);

        // 白底，关闭越界回弹效果
        webView.setBackgroundColor(Color.WHITE);
        // OVER_SCROLL_NEVER turns off the edge glow and bounce when scrolling past either end.
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The view client keeps same-host links inside the WebView and shows the offline page; the
        // chrome client handles progress, file choosing, camera permission and console output.
        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());
        webView.setDownloadListener(new AppDownloadListener());
        // The name AndroidApp is the global object the page calls, for example
        // window.AndroidApp.sharePdf(url, name).
        webView.addJavascriptInterface(new NativeBridge(), "AndroidApp");

        // The first load starts here, and later failures fall back to showOffline.
        webView.loadUrl(HOME_URL);
    }

    // =========================================================
    // 相机运行时权限（网页内调用相机用）
    // =========================================================

    private boolean hasCameraPermission() {
        // Any throwable from the permission check counts as not granted.
        try {
            return checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * WebView 请求相机时，先确保进程级 CAMERA 已授权，
     * 否则网页收到 grant 也拿不到 getUserMedia 的 video 流。
     * 回调在 onRequestPermissionsResult。
     */
    private void requestCameraPermission() {
        // When CAMERA is already held no dialog opens and no result callback follows, so callers
        // must grant the web request themselves in that case, as onPermissionRequest does.
        if (hasCameraPermission()) return;
        try {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERM_CAMERA);
        } catch (Throwable t) {
            Log.w(TAG, "申请相机权限失败", t);
        }
    }

    /**
     * 网页的权限请求是否包含视频采集（相机）。
     */
    private boolean wantsVideo(PermissionRequest req) {
        // A null resource list counts as no video request.
        String[] ress = req.getResources();
        if (ress == null) return false;
        for (String r : ress) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storage permission result: resume the save that doSaveImage parked, or report failure to
        // the page.
        if (requestCode == REQ_PERM_WRITE) {
            // Both pending values are copied and cleared before acting, so a repeated result
            // cannot run the same save twice.
            String pu = pendingSaveUrl;
            String pn = pendingSaveName;
            pendingSaveUrl = null;
            pendingSaveName = null;
            // No parked URL means there is nothing to resume.
            if (pu == null) return;
            // The real permission state is checked again rather than reading grantResults, so an
            // empty result from a dismissed dialog counts as denied.
            if (hasWritePermission()) {
                // doSaveImage downloads over the network, so it goes onto the background executor
                // instead of running on the main thread.
                executor.execute(new Runnable() {
                    @Override public void run() {
                        doSaveImage(pu, pn);
                    }
                });
            } else {
                Log.w(TAG, "存储权限被拒，无法保存到相册");
                notifyPage("window.__onImageSaved && window.__onImageSaved(false,'没有存储权限，无法保存到相册','')");
            }
            return;
        }
        // Any code other than the four this activity uses is passed to the superclass.
        if (requestCode != REQ_PERM_CAMERA) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // As with storage, the current permission state decides the outcome, not grantResults.
        boolean ok = hasCameraPermission();
        Log.i(TAG, "相机权限结果 = " + ok);
        // The parked web request is taken and cleared, so each one is granted or denied once; only
        // one can be parked, because onPermissionRequest overwrites the field.
        PermissionRequest pending = pendingWebPerm;
        pendingWebPerm = null;
        if (pending == null) return;
        try {
            if (ok) {
                // Every resource the page asked for is granted, which includes audio when it was
                // asked for together with video.
                pending.grant(pending.getResources());
            } else {
                pending.deny();
                toast(getString(R.string.need_camera));
            }
        } catch (Throwable t) {
            Log.w(TAG, "回话 getUserMedia 失败", t);
        }
    }

    // 待转授的网页相机请求：权限弹框回来后再交还网页
    private PermissionRequest pendingWebPerm;

    /**
     * 打开本应用的系统详情页（权限管理），让用户手动开启相机等权限。
     */
    private void openAppSettings() {
        try {
            // The package: URI opens this app's own details page in system settings.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "打开应用设置失败", t);
            // If settings cannot be opened, the camera hint toast is shown instead.
            toast(getString(R.string.need_camera));
        }
    }

    // =========================================================
    // 文件选择：REQ_CAPTURE 相机拍照，REQ_GALLERY 相册/文件
    //   选中的图片拷入 cacheDir/picked，经 FileProvider 转 content:// 回传网页
    // =========================================================

    private boolean launchCamera() {
        // Returns true once the camera activity has started; the photo then arrives in
        // onActivityResult under REQ_CAPTURE and is read from captureFile.
        try {
            File dir = new File(getCacheDir(), "capture");
            if (!dir.exists() && !dir.mkdirs()) return false;
            // The millisecond timestamp gives each shot its own name inside cacheDir/capture.
            File shot = new File(dir, "shot_" + System.currentTimeMillis() + ".jpg");
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", shot);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The read and write grants let the camera app write the photo into this app's
            // FileProvider URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // captureFile is set only after every step that could throw, so a failed launch leaves
            // it null.
            captureFile = shot;
            startActivityForResult(intent, REQ_CAPTURE);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "launchCamera 失败", t);
            captureFile = null;
            // A null message is turned into an empty string so the contains checks below cannot
            // throw.
            String msg = t.getMessage() == null ? "" : t.getMessage();
            // 相机权限被系统拒绝：引导到应用设置页
            if (msg.contains("revoked permission") || msg.contains("Permission Denial")) {
                toast(getString(R.string.camera_denied_settings));
                openAppSettings();
            } else {
                toast("无法打开相机，请改用「相册 / 文件」");
            }
            return false;
        }
    }

    /**
     * Returns true when a picker has started and its result will arrive in onActivityResult under
     * REQ_GALLERY; false means the caller must fall back.
     */
    private boolean launchGallery(boolean multiple) {
        // Android 13+ 优先用系统照片选择器
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");
                // EXTRA_PICK_IMAGES_MAX allows up to 30 images; without it the system picker
                // returns one image.
                if (multiple) intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 30);
                startActivityForResult(intent, REQ_GALLERY);
                return true;
            } catch (Throwable t) {
                // When the photo picker throws, control falls through to the ACTION_GET_CONTENT
                // path below.
                Log.w(TAG, "ACTION_PICK_IMAGES 不可用，回退 GET_CONTENT", t);
            }
        }
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // Wrapping the intent in a chooser lets the user pick which app supplies the images.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.pick_album)), REQ_GALLERY);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "launchGallery 失败", t);
            return false;
        }
    }

    /**
     * Each path that does not start an activity ends with deliver(null), so the WebView callback
     * is never left unanswered: a failed launch, a cancelled dialog, or a dialog that fails to
     * show.
     */
    private void showPickDialog(boolean multiple) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.pick_source)
                    .setItems(new CharSequence[]{getString(R.string.pick_camera), getString(R.string.pick_album)},
                            (dialog, which) -> {
                                // Item 0 is the camera and any other index is the album, matching
                                // the order of the two labels above.
                                if (which == 0) {
                                    if (!launchCamera()) {
                                        toast("无法打开相机");
                                        deliver(null);
                                    }
                                } else if (!launchGallery(multiple)) {
                                    toast("无法打开相册");
                                    deliver(null);
                                }
                            })
                    .setOnCancelListener(dialog -> deliver(null))
                    .show();
        } catch (Throwable t) {
            deliver(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than the two picker codes go to the superclass.
        if (requestCode != REQ_CAPTURE && requestCode != REQ_GALLERY) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        List<Uri> files = new ArrayList<>();
        // Any result other than RESULT_OK leaves the list empty, and the page receives null.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_CAPTURE) {
                // Camera results are read from the file passed as EXTRA_OUTPUT, not from data.
                Uri u = captureFileUri();
                if (u != null) files.add(u);
                else toast("没有拿到照片，请重试");
            } else if (data != null) {
                ClipData clip = data.getClipData();
                // Multiple selections come back as ClipData; a single pick usually comes back in
                // getData.
                if (clip != null && clip.getItemCount() > 0) {
                    for (int i = 0; i < clip.getItemCount(); i++) {
                        // Each item is copied into the cache; items that fail to copy are skipped
                        // and the rest are still delivered.
                        Uri u = copyToCache(clip.getItemAt(i).getUri());
                        if (u != null) files.add(u);
                    }
                } else if (data.getData() != null) {
                    Uri u = copyToCache(data.getData());
                    if (u != null) files.add(u);
                }
            }
        }
        // captureFile is cleared on every path so a later gallery result cannot pick up an old
        // photo.
        captureFile = null;
        // An empty list becomes null, which tells the WebView that nothing was picked.
        deliver(files.isEmpty() ? null : files.toArray(new Uri[0]));
    }

    // 拍照模式：返回相机存下的临时文件 Uri
    private Uri captureFileUri() {
        try {
            // A missing or zero-byte file means the camera saved nothing, for example when the
            // user backed out.
            if (captureFile == null || !captureFile.exists() || captureFile.length() == 0) return null;
            String authority = getPackageName() + ".fileprovider";
            return FileProvider.getUriForFile(this, authority, captureFile);
        } catch (Throwable t) {
            Log.w(TAG, "captureFileUri 失败", t);
            return null;
        }
    }

    /**
     * 相册/文件模式返回的 content Uri 流式拷入 cacheDir/picked，
     * 再以 FileProvider content:// 交给网页（不经 Base64、不解码像素）。
     */
    private Uri copyToCache(Uri src) {
        // A null source gives null.
        if (src == null) return null;
        String authority = getPackageName() + ".fileprovider";
        // URIs already under this app's FileProvider authority are returned unchanged instead of
        // being copied onto themselves.
        if (authority.equals(src.getAuthority())) return src;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = getContentResolver().openInputStream(src);
            if (is == null) return null;
            File dir = new File(getCacheDir(), "picked");
            if (!dir.exists() && !dir.mkdirs()) return null;
            // A millisecond timestamp plus a random number from 0 to 999 keeps several copies made
            // in the same millisecond apart; the .jpg suffix is used whatever the source type.
            File out = new File(dir,
                    "pick_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg");
            os = new FileOutputStream(out);
            // 1 << 17 is a 131072-byte (128 KiB) buffer, so the image is streamed and never loaded
            // whole.
            byte[] buf = new byte[1 << 17];
            int len;
            while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
            os.flush();
            // A copy that wrote no bytes is treated as a failed pick.
            if (out.length() == 0) return null;
            return FileProvider.getUriForFile(this, authority, out);
        } catch (Throwable t) {
            Log.w(TAG, "copyToCache 失败: " + src, t);
            return null;
        } finally {
            try { if (is != null) is.close(); } catch (Exception ignored) {}
            try { if (os != null) os.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * The callback is cleared before it is invoked, so each chooser callback gets exactly one
     * answer and later calls do nothing.
     */
    private void deliver(Uri[] uris) {
        ValueCallback<Uri[]> cb = filePathCallback;
        filePathCallback = null;
        if (cb != null) {
            try { cb.onReceiveValue(uris); } catch (Throwable t) { Log.w(TAG, "回传选择结果失败", t); }
        }
    }

    // =========================================================
    // 离线页（主框架加载失败）+ 刷新重试
    // =========================================================

    private void showOffline(String reason) {
        // The offlineShown guard keeps error pages from loading one after another;
        // shouldOverrideUrlLoading resets it when the user navigates within the site.
        if (offlineShown || webView == null) return;
        offlineShown = true;
        String html = "<!doctype html><html lang='zh'><head><meta charset='utf-8'>" +
                "<meta name='viewport' content='width=device-width,initial-scale=1'>" +
                "<style>body{font:16px/1.9 -apple-system,'PingFang SC',sans-serif;margin:0;padding:64px 28px;text-align:center;color:#333;background:#fff}" +
                "h1{font-size:20px;margin:0 0 14px}p{color:#888;margin:0 0 8px}small{color:#bbb;font-size:12px;word-break:break-all}" +
                "a{display:inline-block;margin-top:32px;padding:15px 52px;background:#2E7D57;color:#fff;border-radius:10px;text-decoration:none;font-weight:600}</style></head><body>" +
                "<h1>" + getString(R.string.net_error) + "</h1>" +
                "<p>" + getString(R.string.please_retry) + "</p>" +
                "<small>" + reason.replace("<", "&lt;") + "</small><br>" +
                "<a href='" + HOME_URL + "'>" + getString(R.string.reload) + "</a>" +
                "</body></html>";
        // Using HOME_URL as the base URL makes the reload link a same-host navigation, which
        // passes shouldOverrideUrlLoading and clears offlineShown.
        webView.loadDataWithBaseURL(HOME_URL, html, "text/html", "utf-8", null);
    }

    // =========================================================
    // 作业PDF分享：后台流式下载远端 PDF → 经 FileProvider 出 content://
    //   → 系统分享面板
    // =========================================================

    /** 预取缓存根目录（cacheDir/pdfprefetch，既是预取成品落点也是分享读取来源） */
    private File prefetchDir() {
        // The mkdirs result is not checked; a missing folder shows up later as a failed write or
        // rename.
        File dir = new File(getCacheDir(), "pdfprefetch");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 文件是否存在且大小>0（避免 0 字节的残文件被当成可用缓存） */
    private boolean isUsable(File f) {
        // Zero-length files count as unusable, so an emptied or interrupted file is never served
        // as a cached PDF.
        return f != null && f.exists() && f.length() > 0;
    }

    /** url 的稳定指纹（MD5 十六进制串，作预取文件名） */
    private String prefetchKey(String url) throws Exception {
        // The digest is taken over the absolute URL, so "/a.pdf" and SITE_ORIGIN + "/a.pdf" map to
        // the same key in both prefetch and share.
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] b = md.digest(url.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        // %02x writes each of the 16 digest bytes as two lowercase hex digits, giving a
        // 32-character key.
        for (byte v : b) sb.append(String.format("%02x", v));
        return sb.toString();
    }

    /**
     * 作业PDF后台预加载（由网页触发）：把远端 PDF 拉到缓存，
     * 用户点「分享」时 doSharePdf 可直接命中。
     *   • 缓存键 = url 的 MD5，已有可用缓存则不重复拉
     *   • 12h 过期清理，磁盘只留最近 6 份（不含本次）
     *   • 失败不抛，doSharePdf 未命中时自行下载
     *   • 通知网页 __onPrefetch(key,url,ok,bytes,ms)
     */
    private void doPrefetchPdf(String url, String fileName) {
        // t0 marks the start time behind the ms value reported to the page.
        long t0 = System.currentTimeMillis();
        String key = null;
        try {
            String absUrl = absoluteUrl(url);
            key = prefetchKey(absUrl);
            File dir = prefetchDir();
            File out = new File(dir, key + ".pdf");
            // A cache hit is reported with ms 0 and no network request.
            if (isUsable(out)) {
                // 已有可用缓存 → 直接复用
                Log.i(TAG, "prefetch 已有缓存 " + key + " " + out.length() + " 字节");
                notifyPrefetch(key, url, true, out.length(), 0);
                return;
            }
            // 下到 .part，完整成功再改名，中途失败不留可用残文件
            File part = new File(dir, key + ".part");
            // prefetchInflight is set before downloading so a share of the same URL waits for this
            // download instead of starting its own.
            prefetchInflight = key;
            Log.i(TAG, "prefetch 开始 key=" + key + " url=" + absUrl);
            downloadFile(absUrl, part);
            // An existing output file is removed first so the rename below can take its place.
            if (out.exists() && !out.delete()) {
                throw new Exception("无法覆盖旧预取文件");
            }
            if (!part.renameTo(out)) throw new Exception("预取文件改名失败");
            // Old entries are pruned only after a successful download, and the file just written
            // is protected.
            cleanupPrefetchCache(dir, key);
            long ms = System.currentTimeMillis() - t0;
            Log.i(TAG, "prefetch 完成 " + key + " " + out.length() + " 字节 " + ms + "ms");
            notifyPrefetch(key, url, true, out.length(), ms);
        } catch (Throwable t) {
            // 预取失败不打扰：记日志 + 通知网页失败
            Log.w(TAG, "prefetch 失败", t);
            // If the failure came before the key was computed, the page receives an empty key.
            notifyPrefetch(key == null ? "" : key, url, false, 0, System.currentTimeMillis() - t0);
        } finally {
            // The field is cleared only if it still holds this key.
            if (key != null && key.equals(prefetchInflight)) prefetchInflight = null;
        }
    }

    /** 清理预取目录：删 .part 残文件、12h 前的过期项，其余按修改时间只留最新 6 份（protectKey 对应文件不动） */
    private void cleanupPrefetchCache(File dir, String protectKey) {
        // A null listing, such as an unreadable folder, skips the cleanup.
        File[] list = dir.listFiles();
        if (list == null) return;
        long now = System.currentTimeMillis();
        List<File> keep = new ArrayList<>();
        for (File f : list) {
            if (f == null) continue;
            // Any .part file left in the folder is deleted, as it is never a finished PDF.
            if (f.getName().endsWith(".part")) { f.delete(); continue; }
            if (f.getName().equals(protectKey + ".pdf")) continue;
            // 12L * 3600 * 1000 is 43,200,000 ms, or 12 hours; the long literal keeps the product
            // in long arithmetic.
            if (now - f.lastModified() > 12L * 3600 * 1000) f.delete();
            else keep.add(f);
        }
        // 按最近修改倒序留 6 份，删其余较旧的
        Collections.sort(keep, new Comparator<File>() {
            public int compare(File a, File b) { return Long.compare(b.lastModified(), a.lastModified()); }
        });
        // Example: nine recent files keep indexes 0 to 5 and delete the three oldest; the
        // protected file is not in the list, so up to seven PDFs can remain.
        for (int i = 6; i < keep.size(); i++) keep.get(i).delete();
    }

    /** 通知网页预取结果 */
    private void notifyPrefetch(String key, String url, boolean ok, long bytes, long ms) {
        // key and url are escaped into single-quoted literals, while ok, bytes and ms go in as
        // bare JavaScript values.
        notifyPage("window.__onPrefetch && window.__onPrefetch('" + jsStr(key) +
                "','" + jsStr(url) + "'," + (ok ? "true" : "false") + "," + bytes + "," + ms + ")");
    }

    /** 流式复制（128K buf）：缓存 → 分享暂存，不整文件载入内存 */
    private void copyFile(File src, File dst) throws Exception {
        // Used to give each share its own copy of a prefetched PDF, so cleanupPrefetchCache cannot
        // remove a file that is being shared.
        InputStream in = null; OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1 << 17];
            int n;
            while ((n = in.read(buf)) != -1) {
                // A zero-length read writes nothing and reading goes on.
                if (n == 0) continue;
                out.write(buf, 0, n);
            }
            out.flush();
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Runs on the background executor. It builds a named PDF under cacheDir/shared, from the
     * prefetch cache when it can or by downloading otherwise, then opens the share sheet on the
     * main thread.
     */
    private void doSharePdf(String url, String fileName) {
        long t0 = System.currentTimeMillis();
        try {
            File cacheDir = new File(getCacheDir(), "shared");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw new Exception("无法创建缓存目录");
            }
            // 每次生成放全新子目录，并清掉其它旧子目录
            String sub = String.valueOf(System.currentTimeMillis());
            File shareDir = new File(cacheDir, sub);
            if (!shareDir.exists() && !shareDir.mkdirs()) {
                throw new Exception("无法创建缓存目录");
            }
            // Every other subfolder under shared is deleted now, leaving only this one.
            cleanupShareCache(cacheDir, sub);

            // 写到 .part，完整再改名
            String absUrl = absoluteUrl(url);
            // Example: "report" becomes "report.pdf", "a/b.PDF" becomes "a_b.PDF" and is kept
            // because the check ignores case, and an empty name becomes the default.
            String safeName = sanitizeFileName(fileName);
            if (safeName.length() == 0) safeName = "作业反馈.pdf";
            if (!safeName.toLowerCase().endsWith(".pdf")) safeName = safeName + ".pdf";

            File part = new File(shareDir, safeName + ".part");
            File out = new File(shareDir, safeName);

            // 优先取预加载缓存（与 doPrefetchPdf 同一 MD5 键）；
            //   若同 key 的预加载正在进行，最多等 40s
            //   未命中或读取失败 → 直接下载
            boolean cacheUsed = false;
            try {
                String key = prefetchKey(absUrl);
                File cache = new File(prefetchDir(), key + ".pdf");
                // Waiting happens only when the cache is not usable yet and a prefetch for this
                // exact key is running.
                if (!isUsable(cache) && key.equals(prefetchInflight)) {
                    int waited = 0;
                    // At most 400 waits of 100 ms, 40 s in all; the loop ends sooner once the file
                    // becomes usable or the prefetch clears prefetchInflight on success or
                    // failure.
                    while (waited < 400 && !isUsable(cache) && key.equals(prefetchInflight)) {
                        Thread.sleep(100);
                        waited++;
                    }
                }
                if (isUsable(cache)) {
                    // The cached PDF is copied into the share folder, not renamed, so the cache
                    // keeps its copy for later shares.
                    copyFile(cache, part);
                    if (part.length() <= 0) throw new Exception("预取副本为空");
                    cacheUsed = true;
                    Log.i(TAG, "sharePdf 命中预取缓存 " + key + " " + part.length() + " 字节");
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            } catch (Throwable pe) {
                Log.w(TAG, "读预取缓存失败，回退为现下", pe);
            }
            if (!cacheUsed) {
                downloadFile(absUrl, part);
            }
            // A file with the same name in the fresh folder is removed before the rename.
            if (out.exists() && !out.delete()) {
                throw new Exception("无法覆盖旧文件");
            }
            if (!part.renameTo(out)) {
                throw new Exception("生成分享文件失败");
            }
            Log.i(TAG, "sharePdf " + (cacheUsed ? "命中预取" : "现下") + " 耗时 " +
                    (System.currentTimeMillis() - t0) + "ms " + out.length() + " 字节 " + safeName);

            // A final copy of the name is needed for use inside the anonymous Runnable.
            final String shownName = safeName;
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", out);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/pdf");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // 主题 = PDF 文件名
                        intent.putExtra(Intent.EXTRA_SUBJECT, shownName);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.share_title));
                        // 必须在 startActivity 之前置位，面板弹出时的失焦才能被识别
                        awaitingShareSince = System.currentTimeMillis();
                        awaitingShareShown = true;
                        startActivity(chooser);
                    } catch (Throwable t) {
                        // 调起失败：清标记，免得之后误回传
                        awaitingShareShown = false;
                        Log.w(TAG, "调起分享失败", t);
                        toast("分享失败：" + t.getMessage());
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "sharePdf 失败", t);
            // 通知网页分享失败
            notifyPage("window.__onShareFail && window.__onShareFail('" + jsStr(t.getMessage()) + "')");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    toast("生成分享文件失败：" + t.getMessage());
                }
            });
        }
    }

    /** 在主线程对网页执行一段脚本 */
    private void notifyPage(final String js) {
        // WebView calls have to run on the main thread, so background tasks reach the page only
        // through this post.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (webView != null) webView.evaluateJavascript(js, null);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /** 把字符串安全嵌进 JS 单引号字面量 */
    private String jsStr(String s) {
        // A null input gives an empty string.
        if (s == null) return "";
        // Backslashes are escaped first so the backslashes added for quotes are not doubled.
        // Example: it's becomes it\'s, and a line break becomes a space, which keeps the literal
        // on one line.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\r", " ").replace("\n", " ");
    }

    // =========================================================
    // 应用内下载安装包：后台流式下载 → FileProvider 出 content:// → 调起系统安装器
    // =========================================================

    private void doInstallApk(String url, String fileName) {
        // Runs on the background executor: download, rename, check size and signature, then start
        // the system installer on the main thread.
        try {
            File cacheDir = new File(getCacheDir(), "apk");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw new Exception("无法创建缓存目录");
            }
            // 清空旧安装包
            File[] old = cacheDir.listFiles();
            // Every earlier file in the apk folder is deleted, so only the new package remains.
            if (old != null) for (File f : old) try { f.delete(); } catch (Throwable ignored) {}

            String safeName = sanitizeFileName(fileName);
            // An empty name falls back to the default, and a missing .apk suffix (checked without
            // regard to case) is added.
            if (safeName.length() == 0) safeName = "TOP-helper.apk";
            if (!safeName.toLowerCase().endsWith(".apk")) safeName = safeName + ".apk";

            File out = new File(cacheDir, safeName);
            File part = new File(cacheDir, safeName + ".part");
            downloadFile(absoluteUrl(url), part);
            if (!part.renameTo(out)) throw new Exception("安装包改名失败");
            // A file under 1024 bytes is rejected as too small to be a real package.
            if (!out.exists() || out.length() < 1024) throw new Exception("安装包大小异常");
            // A package that fails the check is deleted before the error is raised, so it is never
            // offered to the installer.
            if (!isSameSignedPackage(out)) {
                try { out.delete(); } catch (Throwable ignored) {}
                throw new Exception("安装包签名与本应用不一致");
            }

            final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", out);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(uri, "application/vnd.android.package-archive");
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(i);
                    } catch (Throwable t) {
                        Log.w(TAG, "调起安装器失败", t);
                        toast(getString(R.string.update_failed));
                        // If the installer cannot start, the download page is opened so the user
                        // can install by hand.
                        openDownloadPage();
                    }
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "installApk 失败", t);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    toast(getString(R.string.update_failed));
                    openDownloadPage();
                }
            });
        }
    }

    /** 安装包是否为本应用（包名一致且签名与当前安装版本相同） */
    private boolean isSameSignedPackage(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo reads the package name and signatures from the downloaded file
            // without installing it.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // An unreadable archive or a different package name fails at once.
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] a = archive.signatures;
            Signature[] b = self.signatures;
            // Empty signature arrays or arrays of different length fail before the sets are
            // compared.
            if (a == null || b == null || a.length == 0 || a.length != b.length) return false;
            // Comparing as sets ignores the order of the signatures; Signature.equals compares
            // their bytes.
            return new HashSet<>(Arrays.asList(a)).equals(new HashSet<>(Arrays.asList(b)));
        } catch (Throwable t) {
            Log.w(TAG, "校验安装包签名失败", t);
            return false;
        }
    }

    /** 兜底进下载页，用户可手动下载安装 */
    private void openDownloadPage() {
        try {
            // The download page opens in whatever external app handles the URL.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE_ORIGIN + "/download"));
            startActivity(i);
        } catch (Throwable t) {
            Log.w(TAG, "打开下载页失败", t);
        }
    }

    /** 把相对/省略协议的地址统一成绝对 URL */
    private String absoluteUrl(String base) throws Exception {
        // A null or blank address throws, so callers report failure and nothing is downloaded.
        if (base == null || base.trim().isEmpty()) throw new Exception("下载地址为空");
        String u = base.trim();
        if (u.startsWith("http://") || u.startsWith("https://")) return u;
        if (u.startsWith("//")) return "https:" + u;
        return SITE_ORIGIN + (u.startsWith("/") ? u : "/" + u);
    }

    /** 去除文件名里系统不允许的字符 */
    private String sanitizeFileName(String s) {
        if (s == null) return "";
        // Each of \ / : * ? " < > | and CR, LF and tab becomes an underscore, then the ends are
        // trimmed; "a/b:c.pdf" becomes "a_b_c.pdf".
        return s.replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_").trim();
    }

    /** 清理分享缓存：删旧子目录及其文件，只留本次目录 */
    private void cleanupShareCache(File cacheDir, String keepName) {
        // Goes one level deep: files inside old subfolders are deleted before the folder itself;
        // the folder named keepName is left untouched.
        File[] list = cacheDir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f == null) continue;
            if (keepName.equals(f.getName())) continue;
            if (f.isDirectory()) {
                File[] kids = f.listFiles();
                if (kids != null) for (File k : kids) k.delete();
            }
            f.delete();
        }
    }

    /**
     * 流式下载到 out，仅在后台线程调用。
     * 非 200、空文件、长度与 Content-Length 不符时抛错。
     */
    private void downloadFile(String absUrl, File out) throws Exception {
        // Callers pass a temporary .part file and rename it only after this returns, because on
        // failure a partial file may be left at out.
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) new URL(absUrl).openConnection();
            // The connect timeout is 15 s and each read may wait up to 60 s before a
            // SocketTimeoutException aborts the download.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "TOPHelper");
            int code = conn.getResponseCode();
            // Only status 200 is accepted, so a 206 partial or 304 reply also counts as failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("服务器返回 HTTP " + code);
            }
            // getContentLength returns an int and gives -1 when the length is unknown or too large
            // for an int; only positive values are checked below.
            long expect = conn.getContentLength(); // -1：未知长度
            in = conn.getInputStream();
            os = new FileOutputStream(out);
            byte[] buf = new byte[1 << 17];
            long total = 0;
            int idle = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                // Only reads that return 0 raise the idle count; after 2001 of them in a row the
                // download is treated as stalled.
                if (n == 0) {
                    // 连续多次读到 0 字节视为中断
                    if (++idle > 2000) throw new Exception("下载中断（长时间无数据）");
                    continue;
                }
                idle = 0;
                os.write(buf, 0, n);
                total += n;
            }
            os.flush();
            // A stream that ends before any data arrives counts as a failure.
            if (total <= 0) throw new Exception("下载到的文件为空");
            // 已知 Content-Length 时校验完整性；未知长度（-1）则以 EOF 为准
            if (expect > 0 && total != expect) {
                throw new Exception("下载不完整（" + total + "/" + expect + " 字节）");
            }
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (os != null) os.close(); } catch (Exception ignored) {}
            // disconnect releases the connection after both streams are closed.
            if (conn != null) conn.disconnect();
        }
    }

    // =========================================================
    // 作业照保存相册：后台流式下载远端图片 → MediaStore 写入系统相册「Pictures/作业归档」。
    //   API 29+ 用 RELATIVE_PATH 写入（免 WRITE_EXTERNAL_STORAGE）；更低版本先申请该权限。
    //   回传：window.__onImageSaved(ok, fileName, albumLabel)。
    // =========================================================

    /** 是否已授 WRITE_EXTERNAL_STORAGE */
    private boolean hasWritePermission() {
        // Any throwable from the permission check counts as not granted.
        try {
            return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void doSaveImage(String url, String reqName) {
        // Downloads are staged in cacheDir/saveimg before they are copied into MediaStore.
        File cacheDir = new File(getCacheDir(), "saveimg");
        File part = null;
        try {
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw new Exception("无法创建缓存目录");
            }
            String safeName = sanitizeFileName(reqName);
            if (safeName.length() == 0) safeName = "作业照片.jpg";
            String lower = safeName.toLowerCase();
            // The check runs on the name in lowercase; "scan.webp" becomes "scan.webp.jpg", while
            // "a.PNG" is kept and saved as image/png.
            if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg") && !lower.endsWith(".png")) {
                safeName = safeName + ".jpg";
            }
            part = new File(cacheDir, safeName + ".part");
            // 低版本需写相册权限：没授就转交主线程申请，onRequestPermissionsResult 里授权后续跑
            final String pn = safeName;
            // Below API 29 without permission, the save is parked and the method returns; the
            // finally block then has nothing to delete, since part was never written.
            if (Build.VERSION.SDK_INT < 29 && !hasWritePermission()) {
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        // The pending fields are set on the main thread just before the dialog,
                        // and onRequestPermissionsResult reads them there.
                        pendingSaveUrl = url; pendingSaveName = pn;
                        try {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERM_WRITE);
                        } catch (Throwable t) {
                            Log.w(TAG, "申请存储权限失败", t);
                            notifyPage("window.__onImageSaved && window.__onImageSaved(false,'无法申请存储权限','')");
                        }
                    }
                });
                return;
            }
            String remote = absoluteUrl(url);
            downloadFile(remote, part);
            long size = part.length();
            // The MIME type comes from the suffix: .png gives image/png, and .jpg or .jpeg gives
            // image/jpeg.
            String mime = lower.endsWith(".png") ? "image/png" : "image/jpeg";
            String finalName = insertToGallery(part, safeName, mime);
            Log.i(TAG, "saveImage 成功 " + size + " 字节 → 相册「" + GALLERY_ALBUM + "」/" + finalName);
            // The page receives the name that MediaStore stored, which may differ from the
            // requested one.
            notifyPage("window.__onImageSaved && window.__onImageSaved(true,'" + jsStr(finalName) + "','" + jsStr(GALLERY_ALBUM) + "')");
        } catch (Throwable t) {
            // A null exception message becomes a generic failure text.
            String msg = t.getMessage() == null ? "保存失败" : t.getMessage();
            Log.w(TAG, "saveImage 失败: " + msg, t);
            notifyPage("window.__onImageSaved && window.__onImageSaved(false,'" + jsStr(msg) + "','')");
        } finally {
            // The staged download is removed on success and on failure.
            if (part != null) part.delete();
        }
    }

    /**
     * 把临时文件写入 MediaStore（流式拷贝，不整图载内存）。
     *   API 29+：IS_PENDING=1 → 写入 → 置 0
     *   API 29 以下：insert 默认共享区，需已授 WRITE_EXTERNAL_STORAGE；写入失败删除该条目并抛错
     *   返回最终展示名（系统可能去重改名）
     */
    private String insertToGallery(File content, String name, String mime) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, mime);
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29 and up, RELATIVE_PATH places the image under Pictures/GALLERY_ALBUM, and
            // IS_PENDING keeps it hidden until the bytes are written.
            v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + GALLERY_ALBUM);
            v.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        // A null URI from insert means MediaStore refused the row, and no file was written.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        if (uri == null) throw new Exception("系统相册拒绝写入");
        InputStream in = null; OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(uri);
            if (out == null) throw new Exception("无法写入相册文件");
            in = new FileInputStream(content);
            byte[] buf = new byte[1 << 17];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (n == 0) continue;
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (Exception e) {
            try { getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {}
            throw e;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        // Clearing IS_PENDING makes the finished image visible; an error here is ignored because
        // the bytes are already written.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.Images.Media.IS_PENDING, 0);
            try { getContentResolver().update(uri, done, null, null); } catch (Throwable ignored) {}
        }
        // The name is read back because MediaStore may have changed it, for example when another
        // image already has that name.
        return queryDisplayName(uri, name); // 查真实展示名（可能被系统去重改名）
    }

    /** 按 uri 查系统给的展示名，失败回退原名 */
    private String queryDisplayName(Uri uri, String fallback) {
        Cursor c = null;
        try {
            // Only DISPLAY_NAME is queried; a missing row or any error falls back to the requested
            // name.
            c = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Throwable ignored) {
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
        }
        return fallback;
    }

    /** 静默关闭流 */
    private void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignored) {}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes back in WebView history; with no history, two presses within 2000 ms
        // finish the activity. Example: a press at t shows the toast, and a press at t+1500 exits,
        // while a press at t+2500 shows the toast again and restarts the timer.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            long now = System.currentTimeMillis();
            if (now - lastBackPressed < 2000) {
                finish();
                return true;
            }
            lastBackPressed = now;
            toast(getString(R.string.press_again_exit));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any failure to show the toast is swallowed.
     */
    private void toast(String msg) {
        try {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

    // =========================================================
    // WebView 客户端
    // =========================================================

    private class AppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // A missing scheme becomes an empty string, so the http check below fails and the link
            // is handed to the system.
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
            // 本站 http(s) 留在 WebView；站外链接和其它 scheme 交给系统（浏览器/电话/邮件/外部 App）
            if (scheme.startsWith("http") && Uri.parse(SITE_ORIGIN).getHost().equalsIgnoreCase(u.getHost())) {
                offlineShown = false;
                return false;
            }
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, u);
                startActivity(i);
            } catch (Throwable t) {
                toast("无法处理该链接");
            }
            // true tells the WebView not to load the link itself, even when no app could open it.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The progress bar is hidden once the page finishes loading.
            if (progress != null) progress.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Only main-frame errors replace the page; failed images or scripts leave the page as
            // it is.
            if (req.isForMainFrame()) {
                CharSequence desc = null;
                try {
                    desc = err.getDescription();
                } catch (Throwable ignored) {
                }
                showOffline(desc == null ? "" : desc.toString());
            }
        }
    }

    private class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progress == null) return;
            progress.setProgress(newProgress);
            // The bar stays visible until the page reports 100 percent.
            progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
            // A chooser still open from an earlier request is answered with null first, because
            // the WebView expects every callback to be answered.
            if (filePathCallback != null) {
                try { filePathCallback.onReceiveValue(null); } catch (Throwable ignored) {}
                filePathCallback = null;
            }
            filePathCallback = cb;

            boolean capture = false;
            boolean multiple = false;
            try {
                // isCaptureEnabled reflects the input's capture attribute; if reading the params
                // throws, the defaults stay false and a single-image picker opens.
                capture = params.isCaptureEnabled();
                int mode = params.getMode();
                multiple = (mode == FileChooserParams.MODE_OPEN_MULTIPLE);
                // accept-types 不参与判断，只按 capture / mode 选相机或相册
            } catch (Throwable ignored) {
            }

            if (capture) {
                // 指定相机：直接拍照；失败回退选择框
                if (!launchCamera()) showPickDialog(multiple);
            } else {
                if (!launchGallery(multiple)) showPickDialog(multiple);
            }
            // Returning true means this activity has taken over the callback and will answer it
            // through deliver.
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // 网页请求相机/麦克风（getUserMedia）：
            //   • 不含视频 → 直接放行
            //   • 含视频（相机）→ 已有 CAMERA 权限则直接 grant，没有则先申请并等其回调
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Requests without video, such as audio only, are granted at once without
                        // a permission check.
                        if (!wantsVideo(request)) {
                            request.grant(request.getResources());
                            return;
                        }
                        if (hasCameraPermission()) {
                            Log.i(TAG, "网页请求页内相机，已授权 → grant");
                            request.grant(request.getResources());
                            return;
                        }
                        Log.i(TAG, "网页请求页内相机，尚未授权 → 先申请运行时权限");
                        // The request is parked until onRequestPermissionsResult grants or denies
                        // it; a newer request replaces any request still parked.
                        pendingWebPerm = request;
                        requestCameraPermission();
                    } catch (Throwable t) {
                        Log.w(TAG, "onPermissionRequest 处理失败", t);
                    }
                }
            });
        }

        // 网页控制台输出转到 logcat
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.i(TAG, "网页控制台 " + cm.message() + " @" + cm.lineNumber());
            // Returning true marks the message as handled.
            return true;
        }
    }

    // 下载监听：网页里的下载链接交给系统处理；blob:/data: 无法外部打开，提示改用电脑
    private class AppDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // A null URL is ignored.
            if (url == null) return;
            // blob: and data: URLs only exist inside the page, so they cannot be passed to another
            // app.
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                toast("该文件请用电脑端下载");
                return;
            }
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The download URL is handed to an external app, which performs the download
                // itself.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Throwable t) {
                toast("无法下载该文件");
            }
        }
    }

    // =========================================================
    // JS 桥（window.AndroidApp）
    // =========================================================
    public class NativeBridge {
        /**
         * A fixed string the page can check to tell that it is running inside this app.
         */
        @JavascriptInterface
        public String platform() { return "android-app"; }

        @JavascriptInterface
        public String appVersion() {
            try {
                // Any lookup failure returns "unknown" instead of throwing into the page.
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Throwable t) {
                return "unknown";
            }
        }

        @JavascriptInterface
        public int versionCode() {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                // On API 28 and up the long version code is cast to int, which keeps only its low
                // 32 bits.
                if (Build.VERSION.SDK_INT >= 28) return (int) pi.getLongVersionCode();
                return pi.versionCode;
            } catch (Throwable t) {
                return 0;
            }
        }

        /**
         * 由网页触发（后台 executor）：下载安装包 → 系统安装器；失败则提示并打开下载页。
         */
        @JavascriptInterface
        public void installApk(final String url, final String fileName) {
            // Install, share and save share one single-thread executor, so a share requested while
            // a package downloads waits for that download to finish.
            executor.execute(new Runnable() { @Override public void run() { doInstallApk(url, fileName); } });
        }

        /**
         * 由网页触发（后台 executor）：
         * 取得指定 PDF → 经 FileProvider 出 content:// → 系统分享面板（MIME 为 application/pdf，
         * Subject 为文件名）。面板弹出时回调 __onShareShown，失败时回调 __onShareFail。
         */
        @JavascriptInterface
        public void sharePdf(final String url, final String fileName) {
            executor.execute(new Runnable() { @Override public void run() { doSharePdf(url, fileName); } });
        }
        /**
         * 由网页触发（后台 executor）：把服务器图片(url) 流式写入系统相册「Pictures/作业归档」。
         *   结果经 window.__onImageSaved(ok, fileName, albumLabel) 回传网页。
         */
        @JavascriptInterface
        public void saveImage(final String url, final String fileName) {
            executor.execute(new Runnable() { @Override public void run() { doSaveImage(url, fileName); } });
        }

        /**
         * 由网页触发（独立 prefetchExecutor，与 sharePdf 下载队列隔离）：
         * 后台把远端 PDF 预拉到缓存，结果经 window.__onPrefetch 回传。
         */
        @JavascriptInterface
        public void prefetchPdf(final String url, final String fileName) {
            // Prefetches run on their own thread, so doSharePdf can wait for one on the other
            // executor without blocking it.
            prefetchExecutor.execute(new Runnable() { @Override public void run() { doPrefetchPdf(url, fileName); } });
        }

        // 网页要弹一个原生 toast
        @JavascriptInterface
        public void toast(final String msg) {
            // Bridge methods are called on a background thread, so this toast and the settings
            // call below are posted to the main thread.
            mainHandler.post(new Runnable() { @Override public void run() { MainActivity.this.toast(msg); } });
        }

        // 网页打开本 App 的系统设置页（比如权限管理 - 相机）
        @JavascriptInterface
        public void openAppSettings() {
            mainHandler.post(new Runnable() { @Override public void run() { MainActivity.this.openAppSettings(); } });
        }
    }
}
