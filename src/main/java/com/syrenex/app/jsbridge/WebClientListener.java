/*
 * Provides default handlers for the page-loading events of the web view. Each handler leaves the
 * web view's own behaviour in place. A subclass overrides only the events it needs.
 */
package com.syrenex.app.jsbridge;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;

/**
 * Receives the page-loading events of a {@link TbsBridgeWebView} (set through setWebViewClient).
 * A class rather than an interface, because callers subclass it and call super: every hook does
 * nothing, shouldOverrideUrlLoading returns false (the web view loads the url itself) and the
 * shouldInterceptRequest hooks return null (the request goes to the network).
 */
public class WebClientListener {

    /**
     * Returning true would tell the web view that the url is handled here, so it would not load
     * the url itself.
     */
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }

    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView webView, String url) {
    }

    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
    }

    /**
     * The three overloads are separate hooks. Overriding one leaves the other two returning null,
     * so code that must see every request has to cover all three.
     */
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        return null;
    }

    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        return null;
    }

    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request, Bundle extraData) {
        return null;
    }
}
