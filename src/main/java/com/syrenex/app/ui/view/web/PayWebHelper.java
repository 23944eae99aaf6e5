/*
 * Hosts a second, hidden bridge web view inside a ViewWeb that runs payment pages apart from the
 * main page and reports the outcome back through a BridgeCallback. loadPayUrlWithReferer starts a
 * tracked payment (mode 1) and loadPayUrl an untracked one (mode 2); both keep the callback.
 * Payment links that the Alipay SDK intercepts answer the callback with its result code and return
 * URL. In mode 1, a link that opens another app arms the state so that markPayLaunched and then
 * notifyPayResult answer with result 1. Every answer clears the state through resetPayState.
 */
package com.syrenex.app.ui.view.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.syrenex.app.UrlConfig;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.jsbridge.BridgeCallback;
import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.jsbridge.WebClientListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import lib.core.common.log.Logger;

/**
 * 支付相关页面操作
 */
public class PayWebHelper {
    private final TbsBridgeWebView payWebView;
    private BridgeCallback callback;
    private final ViewWeb viewWeb;
    /**
     * 0 when idle, 1 after loadPayUrlWithReferer and 2 after loadPayUrl; only mode 1 tracks the
     * launch of an outside app and the later result.
     */
    private int payMode;
    /**
     * Set only by markPayLaunched once an outside app has been started in mode 1, and read by
     * notifyPayResult to decide whether to answer.
     */
    private boolean resultReady;
    /**
     * Set in the URL handler when mode 1 hands a non-http link to another app; it is the
     * precondition for markPayLaunched.
     */
    private boolean payLaunchedApp;

    public PayWebHelper(ViewWeb viewWeb) {
        this.viewWeb = viewWeb;
        payWebView = new TbsBridgeWebView(viewWeb.getContext());
        // Inserted as the parent's first child and 50 pixels tall, so in the RelativeLayout's
        // drawing order it sits beneath the children added later.
        viewWeb.addView(payWebView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50));
        initPayWebView();
    }

    /**
     * Returns to idle after an answer has been sent, so a stale launch flag can't produce a second
     * answer for a later payment.
     */
    private void resetPayState() {
        payMode = 0;
        resultReady = false;
        payLaunchedApp = false;
    }

    private void initPayWebView() {
        payWebView.requestFocus();
        payWebView.getSettings().setJavaScriptEnabled(true);
        payWebView.getSettings().setAllowFileAccess(false);
        payWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        payWebView.getSettings().setDomStorageEnabled(true);
        payWebView.getSettings().setUseWideViewPort(true);
        payWebView.getSettings().setDatabaseEnabled(true);
        payWebView.getSettings().setAppCacheEnabled(true);
        payWebView.getSettings().setLoadWithOverviewMode(true);
        payWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Appends the app's prefix and suffix to the engine's default user agent, using the same
        // recipe as the main web view, so both report the same identity to servers.
        String ua = payWebView.getSettings().getUserAgentString() + UrlConfig.userAgentPrefix + ";" + AppConfig.userAgentSuffix;
        payWebView.getSettings().setUserAgentString(ua);

        Logger.info("pay UA:" + payWebView.getSettings().getUserAgentString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // never load plain http content into the https pay page
            payWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        initPayClient();
        initDownloadListener();
    }

    private void initDownloadListener() {
        payWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

            }
        });
    }

    private void initPayClient() {
        payWebView.setWebViewClient(new WebClientListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Logger.log("pay", "shouldOverrideUrlLoading url-->" + url);

                // 非http这些的,自己处理
                if (!url.startsWith("http")) {
                    try {
                        Intent intent;
                        String lowerUrl = url.toLowerCase(Locale.getDefault());
                        if (lowerUrl.startsWith("android-app://")) {
                            // The android-app parse flag exists only from API 22; older systems
                            // parse the same text with the intent-scheme rules.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
                            } else {
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            }
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // Clearing the component and selector and adding BROWSABLE means the
                            // page can't name a specific target, so the system resolves the intent
                            // among browsable activities.
                            intent.setComponent(null);
                            intent.setSelector(null);
                        } else if (lowerUrl.startsWith("intent")) {
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        }
                        // A parsed intent may carry no data URI; in that case nothing is started
                        // and the link is still consumed.
                        if (!TextUtils.isEmpty(intent.getScheme())) {
                            // Required when the activity is started from a context that may not be
                            // an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            viewWeb.getContext().startActivity(intent);
                            // Only a tracked payment records the launch; an untracked payment just
                            // opens the app.
                            if (payMode == 1) {
                                payLaunchedApp = true;
                            }
                            loadBlankPage();
                        }
                    } catch (Exception e) {
                        Logger.info("shouldOverrideUrlLoading()-->" + e.getMessage());
                    }
                    // Returns true even when parsing or launching threw, so the web view itself
                    // never tries to load the non-http link.
                    return true;
                }

                // 支付宝
                Logger.log("pay", "check alipay");
                PayTask alipay = new PayTask(viewWeb.getActivity());
                // The SDK decides whether this URL is a payment it handles; when it does, it takes
                // over the payment and reports later through onPayResult.
                boolean isIntercepted = alipay.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        final String resultCode = result.getResultCode();
                        // An empty return URL becomes the two characters "" and any other is
                        // JSON-quoted, so the reply always has a string there, e.g.
                        // {"result":<code>,"returnUrl":""}; the result code text goes in unquoted.
                        final String returnUrl = TextUtils.isEmpty(result.getReturnUrl()) ? "\"\"" : JSONObject.quote(result.getReturnUrl());
                        Logger.log("pay", "alipay result==" + resultCode);
                        // The result is posted to the UI thread so the bridge reply and the state
                        // reset run there, whatever thread the SDK calls back on.
                        viewWeb.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != callback) {
                                    Logger.verbose("{\"result\":" + resultCode + ",\"returnUrl\":" + returnUrl + "}");
                                    callback.onResponse("{\"result\":" + resultCode + ",\"returnUrl\":" + returnUrl + "}");
                                    resetPayState();
                                }
                            }
                        });
                    }
                });

                if (isIntercepted) {
                    Logger.log("pay", "alipay url==" + url);
                    return true;
                }
                // URLs the SDK doesn't claim go to the base client's handling.
                return super.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                Logger.log("pay", "onPageStarted url-->" + url);
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Logger.log("pay", "onReceivedError111 description-->" + description);
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Logger.log("pay", "onPageFinished url-->" + url);
                super.onPageFinished(webView, url);
            }
        });
    }

    /**
     * Keeps the callback for the Alipay reply; mode 2 never records an app launch, so
     * notifyPayResult stays silent for this payment.
     */
    public void loadPayUrl(String payUrl, BridgeCallback callback) {
        this.callback = callback;
        payMode = 2;
        payWebView.loadUrl(payUrl);
    }

    /**
     * Second step of the tracked flow: answers {"result":1} only when mode 1 has been armed by
     * markPayLaunched, then clears the state; otherwise it does nothing.
     */
    public void notifyPayResult() {
        if (payMode == 1 && resultReady) {
            callback.onResponse("{\"result\":1}");
            resetPayState();
        }
    }

    /**
     * First step of the tracked flow: it arms resultReady only if an outside app was actually
     * started during this mode 1 payment, so a call before any launch has no effect.
     */
    public void markPayLaunched() {
        if (payMode == 1 && payLaunchedApp) {
            resultReady = true;
        }
    }

    /**
     * Called right after a link is handed to another app, replacing what the pay view is showing.
     */
    public void loadBlankPage() {
        payWebView.loadUrl("");
    }


    /**
     * Starts a tracked payment: the referer goes out as a request header, and the stored callback
     * receives either the Alipay result or, after an app launch, result 1.
     */
    public void loadPayUrlWithReferer(String payUrl, String referer, BridgeCallback callback) {
        this.callback = callback;
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", referer);
        payMode = 1;
        payWebView.loadUrl(payUrl, headers);
    }
}
