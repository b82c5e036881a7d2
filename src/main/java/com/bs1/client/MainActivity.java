/*
 * Hosts the Capacitor web app in an Android activity and tunes its WebView once, on the first
 * resume. That setup covers WebView settings, an edge-to-edge window, a chrome client that handles
 * image picking itself and forwards most other callbacks to the client it replaced, and a page
 * client that proxies upload requests and hands certain URL schemes to other apps. System-bar and
 * cutout insets measured by the decor-view listener are stored in four fields and injected into
 * the page as dp values, both when insets change and after each page load. The image picker keeps
 * the WebView's callback in a field that onActivityResult completes and clears.
 */
package com.bs1.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends BridgeActivity {
    /**
     * Set on the first onResume so WebView setup runs once per activity instance; later resumes
     * return early.
     */
    private boolean webViewConfigured = false;
    /**
     * WebView file-chooser callback awaiting the image picker result; it is non-null only while a
     * pick is in flight, and onActivityResult completes it and resets it.
     */
    private ValueCallback<Uri[]> imagePickerCallback;
    /**
     * Request code that lets onActivityResult tell picker results apart from other results, which
     * go to the superclass.
     */
    private static final int IMAGE_PICKER_REQUEST = 1002;
    private static final String TAG_PAY = "BS1Pay";

    // 原生测得的系统栏/刘海 inset（px）
    private int nativeTop = 0;
    /**
     * These fields are written by the insets listener and read by pushNativeInsets; all four hold
     * raw pixels and are converted to dp only when injected.
     */
    private int nativeBottom = 0;
    private int nativeLeft = 0;
    private int nativeRight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册自定义状态栏样式插件（须在 super.onCreate 之前）
        registerPlugin(StatusBarStylePlugin.class);
        super.onCreate(savedInstanceState);
        // 把 WebView 底色设为深色
        applyWebViewBackgroundColor();
    }

    /**
     * 将 WebView 底色设为 #0B0306。
     */
    private void applyWebViewBackgroundColor() {
        // Any failure, including a bridge or WebView not yet available, leaves the WebView's
        // default background in place.
        try {
            if (getBridge() == null) return;
            WebView wv = getBridge().getWebView();
            if (wv == null) return;
            wv.setBackgroundColor(Color.parseColor("#0B0306"));
        } catch (Exception ignored) {}
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webViewConfigured) return;
        webViewConfigured = true;

        WebView webView = getBridge().getWebView();

        // 请求根视图使用高刷新率
        applyHighRefreshRate(webView.getRootView());

        WebSettings settings = webView.getSettings();

        // 清除缓存
        webView.clearCache(true);

        // Clearing the cache and then selecting LOAD_NO_CACHE means resources are fetched fresh
        // instead of from a stored copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);

        // 保存原有的 WebChromeClient，未自行处理的回调都转交给它
        WebChromeClient originalClient = webView.getWebChromeClient();

        // 关闭 WebView 强制深色模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            settings.setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        // 体验优化：固定文本缩放、禁用缩放控件、允许自动播放媒体
        settings.setTextZoom(100);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        // 异形屏适配：让 WebView 内容延伸到状态栏和底部导航栏区域
        setupSystemBars();

        // Replaces the client so image selection is handled here, while the other overrides
        // forward to originalClient so Capacitor keeps its behaviour.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // 保留 Capacitor 的地理位置处理
                if (originalClient instanceof BridgeWebChromeClient) {
                    originalClient.onGeolocationPermissionsShowPrompt(origin, callback);
                } else {
                    // Without a Capacitor client, location is granted to the origin, and the false
                    // flag means the grant is not retained.
                    callback.invoke(origin, true, false);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                originalClient.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                originalClient.onReceivedTitle(view, title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                originalClient.onReceivedIcon(view, icon);
            }

            @Override
            public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                originalClient.onReceivedTouchIconUrl(view, url, precomposed);
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                originalClient.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                originalClient.onHideCustomView();
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // 检查是否为视频选择器，如果是则交给原客户端处理
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes != null && acceptTypes.length > 0) {
                    String type = acceptTypes[0];
                    if (type != null && type.startsWith("video/")) {
                        return originalClient.onShowFileChooser(view, filePathCallback, fileChooserParams);
                    }
                }

                // 图片选择器：只使用基础 ACTION_GET_CONTENT
                imagePickerCallback = filePathCallback;
                // The callback stored just above is completed in onActivityResult; the intent asks
                // for one openable image, so at most one Uri comes back.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, IMAGE_PICKER_REQUEST);

                // Returning true tells the WebView the chooser is being handled and the callback
                // will be invoked later.
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 保留 Capacitor 的权限处理
                originalClient.onPermissionRequest(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                originalClient.onPermissionRequestCanceled(request);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return originalClient.onConsoleMessage(consoleMessage);
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                return originalClient.getDefaultVideoPoster();
            }

            @Override
            public View getVideoLoadingProgressView() {
                return originalClient.getVideoLoadingProgressView();
            }

            @Override
            public void getVisitedHistory(ValueCallback<String[]> callback) {
                originalClient.getVisitedHistory(callback);
            }
        });

        // 代理 /uploads/ 请求、页面加载完成后推送 inset、拉起外部支付应用
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // 把本地主机上的 /uploads/ 请求代理到线上服务器
                WebResourceResponse proxied = proxyUploads(request);
                // A null from proxyUploads means the request was not taken, so Capacitor's client
                // serves it normally.
                if (proxied != null) return proxied;
                return super.shouldInterceptRequest(view, request);
            }

            // A newly loaded page starts without the previously injected values, so they are
            // pushed again once loading ends.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 把原生测到的 inset 暴露给页面
                pushNativeInsets(view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or URL skips the scheme check and falls through to the
                // superclass.
                String url = request != null && request.getUrl() != null ? request.getUrl().toString() : null;
                if (url != null && isExternalAppScheme(url)) return launchExternalApp(url);
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The string-URL form of the callback applies the same scheme check.
                if (url != null && isExternalAppScheme(url)) return launchExternalApp(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    private static boolean isExternalAppScheme(String url) {
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("weixin://") ||
                lower.startsWith("alipays://") ||
                lower.startsWith("alipay://") ||
                lower.startsWith("intent://");
    }

    private boolean launchExternalApp(String url) {
        try {
            Intent intent;
            String lower = url.toLowerCase(Locale.US);
            if (lower.startsWith("intent://")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // 限制网页传入的 intent 只能拉起可浏览的外部应用
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector means the target is chosen by intent resolution,
                // not by a class named in the URL.
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            // resolveActivity returns null when no installed app matches, so startActivity is
            // skipped instead of throwing ActivityNotFoundException.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Log.w(TAG_PAY, "未找到可处理该链接的应用");
            }
        } catch (Exception e) {
            Log.w(TAG_PAY, "拉起外部应用失败", e);
        }
        // Returns true even when nothing launched or an error was logged, so the WebView never
        // tries to load these schemes itself.
        return true;
    }

    /**
     * 请求高刷新率：API 35+ 调用 setRequestedFrameRate（HIGH 档）；
     * API 30-34 设置窗口的 preferredRefreshRate（取屏幕刷新率，无效时用 120Hz）。
     */
    private void applyHighRefreshRate(View root) {
        if (root == null) return;
        // Failures are swallowed, so the default frame rate stays.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                root.setRequestedFrameRate(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11-14 兼容：View 没有帧率方法，由窗口请求
                float rate = 120.0f;
                // A 90 Hz display gives 90; a display reporting below 60, or no display because
                // the view is not attached yet, keeps the 120 default.
                if (root.getDisplay() != null && root.getDisplay().getRefreshRate() >= 60.0f) {
                    rate = root.getDisplay().getRefreshRate();
                }
                // The attributes object must be set back through setAttributes for the change to
                // take effect.
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.preferredRefreshRate = rate;
                getWindow().setAttributes(lp);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 异形屏适配：让 WebView 内容延伸到状态栏和底部导航栏下方，
     * 通过底部 padding 避让键盘，
     * 测出的 inset 同时暴露成 JS 变量供前端使用。
     */
    private void setupSystemBars() {
        Window window = getWindow();
        WebView webView = getBridge().getWebView();

        // setDecorFitsSystemWindows(false) 禁用系统自动 fit，手动接管 inset
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Transparent bars plus the disabled decor fit let the WebView draw behind them; the page
        // uses the measured insets to pad its own content.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29+ the system may otherwise draw a translucent scrim behind the bars, hiding
            // the transparent colour.
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        // 状态栏与导航栏使用浅色样式（深色图标）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // OR-ing into the current flags keeps any visibility flags already set while adding
            // the light-bar appearance.
            int flags = window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }

        View decorView = window.getDecorView();
        // 记录系统栏和切口 inset，并按键盘高度设置底部 padding
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) -> {
            // The listener reruns whenever insets change, for example on rotation or when the
            // keyboard shows or hides.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets cutouts = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Top and bottom take the larger of bar and cutout, so a 24 px status bar beside a 32
            // px cutout gives 32; left and right use the cutout only.
            nativeTop = Math.max(bars.top, cutouts.top);
            nativeBottom = Math.max(bars.bottom, cutouts.bottom);
            nativeLeft = cutouts.left;
            nativeRight = cutouts.right;
            pushNativeInsets(webView);
            // 键盘避让（底部）
            webView.setPadding(0, 0, 0, ime.bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });
        // Requests a dispatch now so the listener fires with the current insets instead of waiting
        // for the next change.
        ViewCompat.requestApplyInsets(decorView);
    }

    /**
     * 把原生测到的 inset（dp）暴露成 window.__nativeInsets，并派发 nativeinsets 事件。
     */
    private void pushNativeInsets(WebView wv) {
        // Pixels are divided by density and rounded to give CSS pixels, so 96 px at density 3.0
        // becomes top:32.
        float density = getResources().getDisplayMetrics().density;
        // The script is built once here, so every delayed run injects the same snapshot of the
        // four fields.
        final String js = "window.__nativeInsets={"
                + "top:" + Math.round(nativeTop / density) + ","
                + "bottom:" + Math.round(nativeBottom / density) + ","
                + "left:" + Math.round(nativeLeft / density) + ","
                + "right:" + Math.round(nativeRight / density)
                + "};try{window.dispatchEvent(new Event('nativeinsets'));}catch(e){}";
        // The same script runs four times, at 0, 200, 600 and 1200 ms, so a page whose scripts add
        // the nativeinsets listener late still receives the event.
        long[] delays = {0, 200, 600, 1200};
        for (long d : delays) {
            wv.postDelayed(() -> {
                try {
                    wv.evaluateJavascript(js, null);
                } catch (Exception ignored) {
                }
            }, d);
        }
    }

    /**
     * 原生代理 /uploads/ 请求到线上服务器。
     * 只处理 localhost / 127.0.0.1 上的请求，在 Java 层拦截并转发，
     * 利用 WebView 共享 CookieManager 携带 cookie。
     * 支持 Range 请求。
     */
    private WebResourceResponse proxyUploads(WebResourceRequest request) {
        String uri = request.getUrl().toString();
        int i = uri.indexOf("/uploads/");
        // i <= 0 rejects URLs without "/uploads/" (index -1) as well as a match at position 0.
        if (i <= 0) return null;
        String host = request.getUrl().getHost();
        // Requests to any other host return null and load as usual.
        if (host == null || !(host.equals("localhost") || host.equals("127.0.0.1"))) return null;
        // The upload server is a setting, so runs and tests can point it at this machine.
        String server = System.getProperty("bs1.uploadServer", "https://app-server.example");
        String target = server + uri.substring(i);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            // 转发 Range 头
            if (request.getRequestHeaders() != null) {
                // The header lookup matches the key exactly, so only a key spelled "Range" is
                // forwarded.
                String range = request.getRequestHeaders().get("Range");
                if (range != null) conn.setRequestProperty("Range", range);
            }
            // 携带 WebView 的 cookie
            String cookie = CookieManager.getInstance().getCookie(server);
            // Cookies are looked up for the server base, so the proxied request shares the
            // WebView's session for that site.
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            int code = conn.getResponseCode();
            // Any other status, or an exception, ends in a disconnect and a null return, so the
            // WebView then loads the request itself.
            if (code == 200 || code == 206) {
                String ct = conn.getContentType();
                // The content type is passed on unchanged, and falls back to a generic binary type
                // when the server sends none.
                String mime = ct != null ? ct : "application/octet-stream";
                String enc = conn.getContentEncoding();
                InputStream is = conn.getInputStream();
                // The short constructor carries no status code, so a partial response needs the
                // long form with a reason phrase and the server's headers (Content-Range among them).
                if (code == 206) {
                    Map<String, String> headers = new HashMap<>();
                    for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                        if (h.getKey() != null) headers.put(h.getKey(), String.join(", ", h.getValue()));
                    }
                    return new WebResourceResponse(mime, enc, code, "Partial Content", headers, is);
                }
                // A 200 uses the short constructor, whose response reaches the page as a plain
                // success.
                return new WebResourceResponse(mime, enc, is);
            }
            // Reached only for statuses other than 200 and 206; the connection is released before
            // null is returned.
            conn.disconnect();
        } catch (Exception ignored) {
            // A timeout or failure still releases the connection.
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        WebView webView = getBridge().getWebView();
        // Back steps through WebView history first; only when no history is left does the activity
        // handle back normally.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving with no picker callback pending, go to the
        // superclass.
        if (requestCode == IMAGE_PICKER_REQUEST && imagePickerCallback != null) {
            Uri[] results = null;
            // A cancelled pick or missing data leaves results null, which the WebView treats as no
            // file chosen while still closing the chooser.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
            imagePickerCallback.onReceiveValue(results);
            // Clearing the field lets the next chooser request store a fresh callback.
            imagePickerCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
