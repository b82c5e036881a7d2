/*
 * Robolectric tests that start MainActivity through launch() and check what a page in its
 * Capacitor WebView meets: the bridge and plugin, WebView settings, edge-to-edge system bars,
 * insets passed to the page as a script, geolocation prompts, the image chooser and the back
 * button. JUnit makes a new instance for each test, so the fields hold a freshly launched activity
 * and its WebView. The picked list collects whatever the file-chooser callback receives. launch()
 * is static so StatusBarStylePluginTest and WebViewClientTest start the activity the same way.
 * Main-looper tasks are run by hand where timing matters.
 */
package com.bs1.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() runs create, start, resume and makes the activity visible, so every test begins
     * after the first resume.
     */
    private final ActivityController<MainActivity> controller = launch();
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.getBridge().getWebView();
    /**
     * Each entry is one Uri[] handed to a chooser callback; a null entry means the chooser ended
     * without a pick.
     */
    private final List<Uri[]> picked = new ArrayList<>();

    /** Starts MainActivity as the launcher does, on a device with a WebView installed. */
    static ActivityController<MainActivity> launch() {
        // The current WebView package is set before setup, so code that asks during start which
        // WebView is installed finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void startBringsUpTheBridgeWithThePluginAndDarkBackground() {
        assertEquals("https://localhost", activity.getBridge().getLocalUrl());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("StatusBarStyle"));
        assertEquals(Color.parseColor("#0B0306"), shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void webViewIsSetUpOnFirstResumeOnly() {
        WebSettings settings = webView.getSettings();
        // These are the settings the first resume applies. The pause and resume at the end check
        // that a second resume leaves the same chrome client object installed, so the setup is not
        // done again.
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.FORCE_DARK_OFF, settings.getForceDark());
        assertEquals(100, settings.getTextZoom());
        assertFalse(settings.getBuiltInZoomControls() || settings.getDisplayZoomControls());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(View.OVER_SCROLL_NEVER, webView.getOverScrollMode());

        WebChromeClient chrome = webView.getWebChromeClient();
        controller.pause().resume();
        assertSame(chrome, webView.getWebChromeClient());
    }

    @Test
    public void rootViewAsksForHighFrameRate() {
        assertEquals(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH, webView.getRootView().getRequestedFrameRate(), 0f);
    }

    @Test
    public void systemBarsAreEdgeToEdgeAndLight() {
        Window window = activity.getWindow();
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        assertFalse(window.isStatusBarContrastEnforced() || window.isNavigationBarContrastEnforced());
        // Only the two light bits are compared, so other flags on the decor view do not affect the
        // result.
        int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        assertEquals(light, window.getDecorView().getSystemUiVisibility() & light);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void insetsReachThePageInDpAtEachDelay() {
        // At xhdpi one dp is two pixels. The expected values trace as: top 96/2=48 from the
        // cutout, bottom 48/2=24 from the system bars, and left 10/2=5 and right 20/2=10 from the
        // cutout. The 30 px system-bar left inset does not reach the page.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(30, 72, 0, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(10, 96, 20, 0))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .build();
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), insets);
        String expected = "window.__nativeInsets={top:48,bottom:24,left:5,right:10};"
                + "try{window.dispatchEvent(new Event('nativeinsets'));}catch(e){}";
        // The keyboard inset is applied as raw pixels of WebView bottom padding, not sent to the
        // page in dp.
        assertEquals(300, webView.getPaddingBottom());
        long now = 0;
        // The last script is cleared before each step, then the clock is idled up to the next
        // delay, which shows the same script is evaluated again at 0, 200, 600 and 1200 ms. The
        // variable now tracks the clock so idleFor gets only the gap, for example 600-200=400 ms.
        for (long delay : new long[] {0, 200, 600, 1200}) {
            webView.evaluateJavascript("", null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - now));
            now = delay;
            assertEquals(expected, shadowOf(webView).getLastEvaluatedJavascript());
        }
        // A finished page load sends the insets once more, so a page that loads after the timed
        // sends still gets them.
        webView.evaluateJavascript("", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void geolocationAndOtherCallbacksGoToCapacitorsClient() {
        List<Boolean> allowed = new ArrayList<>();
        // Without location permission the callback is not answered at once; coarse and fine
        // location are requested instead.
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://localhost",
                (origin, allow, retain) -> allowed.add(allow));
        assertTrue(allowed.isEmpty());
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Once both permissions are granted, the prompt is answered straight away with allow set
        // to true, and only this second call adds to allowed.
        webView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://localhost",
                (origin, allow, retain) -> allowed.add(allow));
        assertEquals(List.of(true), allowed);
        // Capacitor's client logs console messages and reports them handled.
        assertTrue(webView.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hi", "app.js", 1, ConsoleMessage.MessageLevel.LOG)));
    }

    /**
     * Opens the WebView's file chooser in open mode for a single accept type. The returned boolean
     * says whether the chooser was taken on, and each result is appended to picked.
     */
    private boolean choose(String acceptType) {
        return webView.getWebChromeClient().onShowFileChooser(webView, picked::add,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[] {acceptType}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(acceptType); }
                });
    }

    @Test
    public void imageChooserHandsThePickedImageOrNullBackOnce() {
        assertTrue(choose("image/*"));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The image chooser starts ACTION_GET_CONTENT for openable items under request code 1002.
        assertEquals(1002, request.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        assertTrue(request.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri image = Uri.parse("content://media/1");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));
        // A second result for the same request adds nothing, since the callback is handed back
        // only once.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(1, picked.size());
        assertArrayEquals(new Uri[] {image}, picked.get(0));

        // A canceled result with no data is handed to the newer callback as null.
        choose("");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, picked.size());
        assertNull(picked.get(1));
    }

    @Test
    public void videoChooserIsNotTheImagePicker() {
        choose("video/*");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Either no activity starts for a video type, or it uses some other request code.
        assertTrue(request == null || request.requestCode != 1002);
    }

    @Test
    public void otherResultsGoOnToBridgeActivity() {
        // An image chooser is left waiting, so the test shows that an unrelated result is not
        // taken as its answer.
        choose("image/*");
        shadowOf(activity).getNextStartedActivityForResult();
        List<ActivityResult> results = new ArrayList<>();
        activity.getActivityResultRegistry()
                .register("other", new ActivityResultContracts.StartActivityForResult(), results::add)
                .launch(new Intent("other"));
        ShadowActivity.IntentForResult other = shadowOf(activity).getNextStartedActivityForResult();
        // The other launch's result reaches its own callback, and picked stays empty.
        shadowOf(activity).receiveResult(other.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, results.size());
        assertTrue(picked.isEmpty());
    }

    @Test
    public void backWalksHistoryThenFinishes() {
        shadowOf(webView).pushEntryToHistory("https://localhost/");
        shadowOf(webView).pushEntryToHistory("https://localhost/next");
        // With two history entries, the first back goes back one page and the activity stays open.
        // The second back finds no history left and finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
