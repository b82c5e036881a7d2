/*
 * Tests the WebViewClient that MainActivity installs, in two parts. Before each test, a local HTTP
 * server is started and its address is put in the bs1.uploadServer system property before the
 * activity launches. shouldInterceptRequest is then fed requests to check which are fetched from
 * that server, and how its body, status, cookie and Range handling come back.
 * shouldOverrideUrlLoading is checked for links that must open another app through a browsable
 * intent, and for links left to Capacitor.
 */
package com.bs1.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientTest {
    /**
     * Each entry is the request path, a space, and the Cookie header, which reads null when none
     * was sent.
     */
    private final List<String> seen = new ArrayList<>();
    private HttpServer server;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    /** An upload server on this machine: 404 for missing.png, else ten bytes, the first four for a Range. */
    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            seen.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = "0123456789".getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            if (path.endsWith("missing.png")) {
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                // The 404 has no body, signalled by length -1. Its type is text/plain so a test
                // can tell whether this reply was passed on.
                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestHeaders().getFirst("Range") != null) {
                exchange.getResponseHeaders().set("Content-Range", "bytes 0-3/10");
                // The Range branch ignores the range asked for and always sends bytes 0 to 3 of
                // the ten, with status 206.
                exchange.sendResponseHeaders(206, 4);
                exchange.getResponseBody().write(body, 0, 4);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("bs1.uploadServer", url);
        activity = MainActivityTest.launch().get();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        // The cookie is set for the server's own address; an upload asked for under another host
        // must still carry it.
        CookieManager.getInstance().setCookie(url, "sid=42");
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty("bs1.uploadServer");
    }

    /**
     * Builds a main-frame GET request with a gesture. Headers may be null where only the URL
     * matters.
     */
    private static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private WebResourceResponse fetch(String url, Map<String, String> headers) {
        return client.shouldInterceptRequest(webView, request(url, headers));
    }

    private static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.US_ASCII);
    }

    @Test
    public void uploadIsFetchedWithTheUploadServersCookie() throws IOException {
        // The page asks under localhost, yet the server sees /uploads/a.png with sid=42. So the
        // path is fetched from the upload server, with that server's cookie.
        WebResourceResponse response = fetch("http://localhost/uploads/a.png", Map.of());
        assertEquals("image/png", response.getMimeType());
        assertEquals("0123456789", body(response));
        assertEquals(1, seen.size());
        assertTrue(seen.get(0).matches("/uploads/a\\.png .*sid=42.*"));
    }

    @Test
    public void rangeGivesPartialContentWithTheServersContentRange() throws IOException {
        // The Range header is passed on, and the 206 status, its reason phrase and the
        // Content-Range header come back to the WebView.
        WebResourceResponse response = fetch("http://127.0.0.1/uploads/a.png", Map.of("Range", "bytes=0-3"));
        assertEquals(206, response.getStatusCode());
        assertEquals("Partial Content", response.getReasonPhrase());
        // Header names are compared without regard to case, since the response may spell them
        // differently.
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(response.getResponseHeaders());
        assertEquals("bytes 0-3/10", headers.get("Content-Range"));
        assertEquals("0123", body(response));
    }

    @Test
    public void otherStatusesHostsAndPathsAreNotProxied() {
        // The 404 request does reach the server, which is why seen holds one entry, but its reply
        // is not handed back.
        WebResourceResponse missing = fetch("http://localhost/uploads/missing.png", Map.of());
        // The default handling answers, not the upload server.
        assertTrue(missing == null || !"text/plain".equals(missing.getMimeType()));
        // An upload path on another host, and a localhost path outside /uploads/, never reach the
        // server.
        fetch("http://example.com/uploads/a.png", Map.of());
        fetch("http://localhost/a.png", Map.of());
        assertEquals(1, seen.size());
        assertTrue(seen.get(0).startsWith("/uploads/missing.png "));
    }

    @Test
    public void paymentLinksStartTheInstalledAppAsBrowsable() {
        ComponentName payApp = new ComponentName("com.example.pay", "com.example.pay.PayActivity");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(payApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("weixin");
        packages.addIntentFilterForActivity(payApp, filter);

        // A link with the registered scheme is kept from the WebView and started with the
        // browsable category.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("weixin://pay?id=1", null)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("weixin://pay?id=1"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        // For an intent link, the scheme inside it becomes the data. The component the link names
        // and any selector are cleared, leaving the system to pick an app for the browsable link.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://pay#Intent;scheme=weixin;component=com.evil/.Steal;end"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("weixin://pay"), started.getData());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        assertNull(started.getSelector());
    }

    @Test
    public void paymentLinksWithoutAnAppOrMalformedAreStillKeptFromTheWebView() {
        // A payment scheme with no app to take it is still kept from the WebView, and nothing is
        // started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("ALIPAYS://platformapi/startapp", null)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An intent link that cannot be parsed is also kept from the WebView. Each of the two
        // failures is logged under BS1Pay, the parse failure with its exception.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay#Intent;S.broken;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BS1Pay");
        assertEquals(2, logs.size());
        assertTrue(logs.get(1).throwable != null);
    }

    @Test
    public void otherLinksAreLeftToCapacitor() {
        // Ordinary page links return false, so Capacitor decides how to load them.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/next", null)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
