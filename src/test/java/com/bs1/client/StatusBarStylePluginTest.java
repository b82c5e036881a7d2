/*
 * Tests StatusBarStylePlugin end to end by posting the JSON message that the page's bridge script
 * sends to the androidBridge interface. It then reads back the script the bridge evaluates to
 * answer that message. setStyle drives Capacitor's worker loopers and the main looper by hand, and
 * the tests compare decor view flags before and after each call.
 */
package com.bs1.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StatusBarStylePluginTest {
    private final MainActivity activity = MainActivityTest.launch().get();
    private final WebView webView = activity.getBridge().getWebView();
    private final View decor = activity.getWindow().getDecorView();

    /** Calls setStyle as the page's JavaScript does and returns the answer the page gets. */
    private String setStyle(String options) {
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"StatusBarStyle\",\"methodName\":\"setStyle\","
                + "\"options\":" + options + ",\"type\":\"message\"}");
        // The plugin runs on Capacitor's own thread; its answer is read as soon as the main thread
        // evaluates it, since a later insets dispatch evaluates more script.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        String js = "";
        // Main tasks run one at a time, at most 100, until the answer script containing fromNative
        // appears.
        for (int i = 0; i < 100 && !js.contains("fromNative"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            js = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        }
        return js;
    }

    @Test
    public void pageSwitchesTheStatusBarIconsBothWays() {
        // others holds every flag except the light-status bit. Dark must leave just those flags,
        // and light must add the bit back.
        int others = decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        assertTrue(setStyle("{\"style\":\"dark\"}").contains("\"success\":true"));
        assertEquals(others, decor.getSystemUiVisibility());
        assertTrue(setStyle("{\"style\":\"light\"}").contains("\"success\":true"));
        assertEquals(others | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility());
    }

    @Test
    public void callWithoutStyleIsRejectedAndChangesNothing() {
        int flags = decor.getSystemUiVisibility();
        // A call with no style is rejected before any UI work, so the flags stay as they were.
        assertTrue(setStyle("{}").contains("\"success\":false"));
        assertEquals(flags, decor.getSystemUiVisibility());
    }
}
