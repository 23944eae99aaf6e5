/*
 * Supplies a stateless ChromeClientListener for the web view where every void callback has an
 * empty body, every boolean callback returns false and the two view or bitmap getters return null.
 * None of the objects handed in, such as results, quota updaters, value callbacks, permission
 * callbacks or resultMsg, is ever invoked. Having no fields, one instance can be shared, or
 * subclassed to override only the hooks that need real behaviour.
 */
package com.syrenex.app.jsbridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;

public class DefaultWebChromeClient implements ChromeClientListener {

    @Override
    public void onCloseWindow(WebView webView) {

    }

    @Override
    public void onHistoryChanged(WebView webView, String url, boolean isReload) {

    }

    /**
     * Like onStorageQuotaExceeded below, it never calls quotaUpdater, so no new quota is granted
     * from here.
     */
    @Override
    public void onStorageQuotaRequest(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {

    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {

    }

    /**
     * Like the other dialog hooks, it leaves jsResult neither confirmed nor cancelled and only
     * returns false.
     */
    @Override
    public boolean onAlertDialog(WebView webView, String url, String message, JsResult jsResult) {
        return false;
    }

    @Override
    public void onRequestFocus(WebView webView) {

    }

    /**
     * Both getters return null rather than supplying a poster bitmap or a loading progress view.
     */
    @Override
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    @Override
    public View getVideoLoadingProgressView() {
        return null;
    }

    @Override
    public boolean onConfirmDialog(WebView webView, String url, String message, JsResult jsResult) {
        return false;
    }

    @Override
    public void onIconReceived(WebView webView, Bitmap icon) {

    }

    @Override
    public boolean onBeforeUnloadDialog(WebView webView, String url, String message, JsResult jsResult) {
        return false;
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {

    }

    @Override
    public boolean onPromptDialog(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
        return false;
    }

    /**
     * valueCallback is never called, so no file Uri is delivered back from this method.
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {

    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> valueCallback) {

    }

    @Override
    public void onStorageQuotaExceeded(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {

    }

    /**
     * geolocationPermissionsCallback is never invoked, so origin receives neither a grant nor a
     * denial here.
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback geolocationPermissionsCallback) {

    }

    @Override
    public void onHideCustomView() {

    }

    @Override
    public boolean onJsTimeout() {
        return false;
    }

    /**
     * Returns false and ignores resultMsg, so no new window is created by this class.
     */
    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return false;
    }
}
