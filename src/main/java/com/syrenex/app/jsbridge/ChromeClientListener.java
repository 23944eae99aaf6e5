/*
 * Every method except the defaults must be implemented. setChromeClient wraps the listener in a
 * WebChromeClient whose overrides forward each call one to one, passing the arguments through and
 * returning the listener's result unchanged. Several hooks have other names here than in
 * WebChromeClient; each one's comment names its source.
 */
package com.syrenex.app.jsbridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;

/**
 * Receives the chrome events of a {@link TbsBridgeWebView} (set through setChromeClient). The
 * dialog hooks are the page's alert, confirm, prompt and before-unload; a true return means the
 * listener handled the dialog. The page's file input hook (onShowFileChooser with its params) and
 * the custom view hooks have defaults, so {@link DefaultWebChromeClient} does not need them;
 * openFileChooser has none.
 */
public interface ChromeClientListener {
    void onCloseWindow(WebView webView);

    /** A visited-history update of the page (url, isReload). */
    void onHistoryChanged(WebView webView, String url, boolean isReload);

    /**
     * Forwarded from onReachedMaxAppCacheSize.
     */
    void onStorageQuotaRequest(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater);

    void onProgressChanged(WebView webView, int progress);

    /**
     * Forwarded from onJsAlert; this boolean is what onJsAlert returns.
     */
    boolean onAlertDialog(WebView webView, String url, String message, JsResult jsResult);

    void onRequestFocus(WebView webView);

    Bitmap getDefaultVideoPoster();

    View getVideoLoadingProgressView();

    /**
     * Forwarded from onJsConfirm.
     */
    boolean onConfirmDialog(WebView webView, String url, String message, JsResult jsResult);

    /**
     * Forwarded from onReceivedIcon.
     */
    void onIconReceived(WebView webView, Bitmap icon);

    /**
     * Forwarded from onJsBeforeUnload.
     */
    boolean onBeforeUnloadDialog(WebView webView, String url, String message, JsResult jsResult);

    void onReceivedTitle(WebView webView, String title);

    /**
     * Forwarded from onJsPrompt; defaultValue is the prompt's preset text.
     */
    boolean onPromptDialog(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult);

    /**
     * Has no default, so each implementation decides what happens with valueCallback.
     */
    void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture);

    /** The web view asks for the visited-history list. */
    void getVisitedHistory(ValueCallback<String[]> valueCallback);

    /**
     * Forwarded from onExceededDatabaseQuota, with its arguments in the same order.
     */
    void onStorageQuotaExceeded(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater);

    boolean onConsoleMessage(ConsoleMessage consoleMessage);

    void onGeolocationPermissionsHidePrompt();

    void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback geolocationPermissionsCallback);

    void onHideCustomView();

    /**
     * Its result is returned from WebChromeClient.onJsTimeout unchanged.
     */
    boolean onJsTimeout();

    /**
     * Its result is returned from onCreateWindow; resultMsg is passed on untouched.
     */
    boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg);

    /**
     * A file input on the page; returns true when the listener will answer filePathCallback.
     */
    default boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // This false default goes back to the web view through setChromeClient.
        return false;
    }

    /**
     * Both custom-view defaults do nothing and never call callback.
     */
    default void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
    }

    /**
     * The overload with requestedOrientation is forwarded separately, so a listener that overrides
     * only one of the two misses the other's calls.
     */
    default void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback) {
    }
}
