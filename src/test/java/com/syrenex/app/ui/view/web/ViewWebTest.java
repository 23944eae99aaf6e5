/*
 * Robolectric tests for what ViewWeb's main TbsBridgeWebView does when the platform calls its
 * clients: overriding url loads, intercepting local file requests, showing the error view, picking
 * files and handling long presses. Tests take the WebViewClient or WebChromeClient the bridge
 * installed and call it directly with the arguments a web view would pass. They then read started
 * intents, loaded urls and view visibility. ShadowPayRun replaces only the Alipay SDK's paying
 * run, so the SDK path can finish here.
 */
package com.syrenex.app.ui.view.web;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.util.H5PayResultModel;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.xyouxi.cysh.R;
import common.core.support.storage.AppStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web view's own behaviour, driven through the clients TbsBridgeWebView set, as the web view
 * calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewWebTest.ShadowPayRun.class, instrumentedPackages = "com.alipay.sdk.app.PayTask$b")
public class ViewWebTest {

    /**
     * The Alipay SDK's paying run (the Alipay app or its servers, out of reach here) answers
     * "cancelled" with a return URL to the callback the SDK got; the SDK's URL check and its
     * thread run as they are.
     */
    @Implements(className = "com.alipay.sdk.app.PayTask$b")
    public static class ShadowPayRun {
        /**
         * The SDK runnable this shadow runs in place of; its field c is read as the callback.
         */
        @RealObject
        Runnable real;

        @Implementation
        protected void run() {
            H5PayResultModel result = new H5PayResultModel();
            result.setResultCode("6001");
            // This return url is what alipayPayUrlGoesToTheSdkAndItsReturnUrlIsLoaded waits for
            // the bridge to load.
            result.setReturnUrl("http://127.0.0.1/pay/return");
            // Hands the result to the callback directly, on whatever thread the SDK runs this on.
            ReflectionHelpers.<H5PayCallback>getField(real, "c").onPayResult(result);
        }
    }

    private static Intent nextStarted() {
        // Reads the started-activity queue through the application shadow; each call takes one
        // intent, or null when none is left.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ShadowWebView inner(PageDriver<MainActivity> page) {
        // The bridge's inner view is cast to the platform WebView, so its shadow can give the
        // download listener, the hit test result and reload counts.
        return shadowOf((android.webkit.WebView) page.bridge.getView());
    }

    @Test
    public void linksOfOtherSchemesStartTheMatchingActivity() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        WebViewClient client = page.bridge.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page.bridge, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        Intent intent = nextStarted();
        assertEquals("zxing", intent.getScheme());
        assertEquals("com.example.scan", intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A SEL selector is dropped from the started intent.
        assertTrue(client.shouldOverrideUrlLoading(page.bridge, "intent://scan/#Intent;scheme=zxing;SEL;action=android.intent.action.VIEW;package=com.example.scan;end"));
        assertNull(nextStarted().getSelector());
        assertTrue(client.shouldOverrideUrlLoading(page.bridge, "android-app://com.example.app/https/example.com/p"));
        intent = nextStarted();
        assertEquals("com.example.app", intent.getPackage());
        assertEquals("https://example.com/p", intent.getDataString());
        // Any other non-web scheme starts ACTION_VIEW on the url itself.
        assertTrue(client.shouldOverrideUrlLoading(page.bridge, "weixin://dl/scan"));
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://dl/scan", intent.getDataString());
    }

    @Test
    public void openBrowserLinksAndDownloadsGoToTheBrowserAndPlainLinksLoadInPlace() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        WebViewClient client = page.bridge.getWebViewClient();
        // The xyxopenbrowser marker is cut from the url before it goes to the browser, leaving the
        // trailing question mark.
        assertTrue(client.shouldOverrideUrlLoading(page.bridge, "https://example.com/a?xyxopenbrowser"));
        assertEquals("https://example.com/a?", nextStarted().getDataString());
        // Downloads are not fetched in place; their url is started as the data of an intent.
        inner(page).getDownloadListener().onDownloadStart("http://127.0.0.1/f.apk", "ua", "", "application/vnd.android.package-archive", 1);
        assertEquals("http://127.0.0.1/f.apk", nextStarted().getDataString());
        // with no app for it the page stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true) nothing resolves for this ftp url, and the call must return
        // without throwing.
        inner(page).getDownloadListener().onDownloadStart("ftp://127.0.0.1/f.apk", "ua", "", "", 1);
        // Plain http links return false, so the web view loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(page.bridge, "http://127.0.0.1/next"));
        assertNull(nextStarted());
    }

    @Test
    public void alipayPayUrlGoesToTheSdkAndItsReturnUrlIsLoaded() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // A wappaygw url goes to the SDK, which answers from its own thread. The loop idles the
        // main looper for up to five seconds until the return url is loaded.
        assertTrue(page.bridge.getWebViewClient().shouldOverrideUrlLoading(page.bridge,
                "https://wappaygw.alipay.com/service/rest.htm?req_data=<request_token>t1</request_token>"));
        long end = System.currentTimeMillis() + 5000;
        while (!"http://127.0.0.1/pay/return".equals(page.loadedUrl()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals("http://127.0.0.1/pay/return", page.loadedUrl());
    }

    @Test
    public void localFileRequestsAreAnsweredFromTheFileAndMissingFilesFallThrough() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        File file = new File(AppStorage.dir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        WebViewClient client = page.bridge.getWebViewClient();
        // All four prefixes map the rest of the url to a local path and answer with the file's
        // bytes, a png mime type and an open CORS header.
        for (String prefix : Arrays.asList("qiqifile://pic/", "qiqifile://video/", "https://pic/", "https://video/")) {
            WebResourceResponse response = client.shouldInterceptRequest(page.bridge, prefix + file.getAbsolutePath());
            assertEquals(prefix, "image/png", response.getMimeType());
            assertEquals("*", response.getResponseHeaders().get("Access-Control-Allow-Origin"));
            byte[] data = new byte[4];
            // Reading into a four-byte buffer returns the three bytes written.
            assertEquals(3, response.getData().read(data));
        }
        // A path with no file gives null, leaving the request to the web view.
        assertNull(client.shouldInterceptRequest(page.bridge, "qiqifile://pic/" + file.getAbsolutePath() + ".none"));
        // other app-private files are not served
        File other = new File(page.activity.getFilesDir(), "shot.png");
        assertTrue(file.renameTo(other));
        assertNull(client.shouldInterceptRequest(page.bridge, "qiqifile://pic/" + other.getAbsolutePath()));
    }

    @Test
    public void loadErrorShowsTheNoNetworkViewAndRefreshReloads() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        WebViewClient client = page.bridge.getWebViewClient();
        View noNetwork = page.activity.findViewById(R.id.noNetwork);
        assertEquals(View.VISIBLE, page.activity.findViewById(R.id.viewWel).getVisibility());
        // An error followed by the page finishing shows the no-network view and hides the bridge.
        client.onReceivedError(page.bridge, -2, "net::ERR", "http://127.0.0.1/");
        client.onPageFinished(page.bridge, "http://127.0.0.1/");
        assertEquals(View.VISIBLE, noNetwork.getVisibility());
        assertEquals(View.GONE, page.bridge.getVisibility());
        // The welcome view stays up until main-looper time moves on, and 60 seconds of idle hides
        // it.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(View.GONE, page.activity.findViewById(R.id.viewWel).getVisibility());

        int reloads = inner(page).getReloadInvocations();
        // Refresh hides the error view and reloads once; a later finish with no error shows the
        // bridge again.
        noNetwork.findViewById(R.id.refresh).performClick();
        assertEquals(View.GONE, noNetwork.getVisibility());
        assertEquals(reloads + 1, inner(page).getReloadInvocations());
        client.onPageFinished(page.bridge, "http://127.0.0.1/");
        assertEquals(View.VISIBLE, page.bridge.getVisibility());
    }

    @Test
    public void fileInputOpensThePickerAndThePickOrCancelGoesBack() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        ShadowActivity activity = shadowOf(page.activity);
        WebChromeClient chrome = page.bridge.getWebChromeClient();
        final List<Object> got = new ArrayList<>();
        // The chooser is started for a result. It wraps an ACTION_GET_CONTENT picker that carries
        // the page's accept types as EXTRA_MIME_TYPES.
        assertTrue(chrome.onShowFileChooser(page.bridge, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                got.add(value);
            }
        }, new WebChromeClient.FileChooserParams() {
            public int getMode() { return 0; }
            public String[] getAcceptTypes() { return new String[]{"image/*", "video/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertArrayEquals(new String[]{"image/*", "video/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri picked = Uri.parse("content://media/1");
        // A picked uri comes back to the callback as a one-element array.
        activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) got.get(0));

        // The older single-uri entry sets the picker's type from the accept type, and a cancel
        // delivers null to its callback.
        chrome.openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                got.add(value);
            }
        }, "image/*", "");
        chooser = activity.getNextStartedActivityForResult().intent;
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        activity.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, got.size());
        assertNull(got.get(1));
    }

    @Test
    public void longPressOnAnImageAsksToSaveItUnlessThePageTurnedItOff() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // With an image under the press, the long press is consumed and opens the save prompt
        // dialog.
        inner(page).setHitTestResult(ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.IMAGE_TYPE, "http://127.0.0.1/a.png"));
        View view = page.bridge.getView();
        assertTrue(shadowOf(view).getOnLongClickListener().onLongClick(view));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.titleView);
        assertEquals("是否保存该图片到您的手机相册？", title.getText().toString());

        // After the page turns this off, the long press is not consumed and no new dialog opens.
        page.call("natAllowLongClickPic", "{\"allow\":0}");
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(view).getOnLongClickListener().onLongClick(view));
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
