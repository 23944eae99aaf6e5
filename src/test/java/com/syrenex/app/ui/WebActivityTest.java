/*
 * Covers WebActivity both when it is opened by the page's natNewWebView call and when it is built
 * directly from an intent with a url extra. While its page is loaded, back is handed to the page
 * as JavaScript, and the screen closes only on the page's natWebViewExit call. After a load error,
 * back closes the screen at once.
 */
package com.syrenex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.syrenex.app.PageDriver;
import com.syrenex.app.jsbridge.TbsBridgeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import cn.xyouxi.cysh.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Unwraps the TbsBridgeWebView's inner WebView and returns its shadow, which records the
     * loaded URLs and the evaluated scripts.
     */
    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) ((TbsBridgeWebView) activity.findViewById(R.id.webView)).getView());
    }

    @Test
    public void thePageOpensAWebScreenWithItsUrlThatClosesThroughThePageOnBack() {
        PageDriver<MainActivity> main = PageDriver.startMain();
        main.call("natNewWebView", "{\"url\":\"game/rank.html\",\"animType\":1}");
        Intent intent = shadowOf(main.activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // animType 1 gives the slide-in-right enter animation here and the slide-out-right exit
        // animation checked when the screen closes.
        assertEquals(R.anim.activity_slide_in_right, shadowOf(main.activity).getPendingTransitionEnterAnimationResourceId());
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("http://127.0.0.1:8080/game/rank.html", web(activity).getLastLoadedUrl());

        activity.onBackPressed();
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("wapClickBack"));
        assertFalse(activity.isFinishing());
        ((TbsBridgeWebView) activity.findViewById(R.id.webView)).handlePageCall("natWebViewExit", "{}", "");
        // The exit call, passed with an empty callback id, is what finishes the screen; back on
        // its own did not.
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.activity_slide_out_right, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void withoutNetworkBackClosesTheWebScreen() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "game/rank.html")).setup().get();
        WebView inner = (WebView) ((TbsBridgeWebView) activity.findViewById(R.id.webView)).getView();
        // Reports a load failure for the page url, after which back finishes the screen directly
        // instead of going through the page.
        shadowOf(inner).getWebViewClient().onReceivedError(inner, -2, "offline", "game/rank.html");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
