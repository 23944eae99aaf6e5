/*
 * Two paths meet here. A page call arrives in PageEntry and is posted to the main thread.
 * handlePageCall routes it to the named or default JsHandler, and the handler's answer goes back
 * through reply and sendToPage. An app call leaves through callHandler, which parks its callback
 * in responseCallbacks under a fresh id until handlePageReply removes and runs it. The maps and
 * callbackCount are plain fields with no locking, and handlers must be registered before the page
 * calls them, because a call is routed when it arrives.
 */
package com.syrenex.app.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * X5 web view with a two-way bridge between the page and the app.
 * <p>
 * Protocol. The view adds the object {@value #BRIDGE_NAME} to the page
 * (addJavascriptInterface) with two entries:
 * <ul>
 *   <li>{@code xyxbridge.send(handlerName, data, callbackId)}: the page calls a handler. The call
 *   reaches the {@link JsHandler} registered under handlerName (registerHandler), or the default
 *   handler (setJsHandler) when none is. What the handler gives to
 *   {@link BridgeCallback#onResponse} goes back to the page as the reply to callbackId; an empty
 *   callbackId asks for no reply.</li>
 *   <li>{@code xyxbridge.reply(responseId, responseData)}: the page answers a call the app made.</li>
 * </ul>
 * The app reaches the page by evaluating {@code xyxbridgeReceive("<message>")} (evaluateJavascript)
 * on the main thread, where message is the text of a JSON object: a reply
 * {"responseId":..., "responseData":...} ("error" instead of responseData for onError), or a call
 * {"handlerName":..., "data":..., "callbackId":...} made by callHandler, whose callbackId is new
 * ("java_cb_" and a number); the page's reply with that id goes to the callback given to
 * callHandler.
 * <p>
 * The page's entries run on the web view's bridge thread and are handed to the main thread. The
 * app and tests play the page's part on the main thread through {@link #handlePageCall} and
 * {@link #handlePageReply}, and read what the page was sent as the last script the web view
 * evaluated (in system-WebView mode, the inner android.webkit.WebView that getView() returns).
 */
public class TbsBridgeWebView extends WebView {

    /** The page-facing object's name. */
    public static final String BRIDGE_NAME = "xyxbridge";

    /**
     * One handler per page-side name. Registering again under a name replaces the earlier handler,
     * and registering null sends that name's calls to the default.
     */
    private final Map<String, JsHandler> handlers = new HashMap<>();
    /**
     * Callbacks of app-made calls that wait for the page's reply, keyed by their "java_cb_" id; an
     * entry leaves only when a reply with that id arrives.
     */
    private final Map<String, BridgeCallback> responseCallbacks = new HashMap<>();
    /**
     * Bound to the main looper, so everything posted through it runs on the UI thread, whichever
     * thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until setJsHandler; while it is null, calls to unregistered names are dropped.
     */
    private JsHandler defaultHandler;
    /**
     * Counts callHandler calls to make the ids. It is never reset, so the ids stay distinct for
     * the life of this view.
     */
    private long callbackCount;

    public TbsBridgeWebView(Context context) {
        super(context);
        // Both constructors end in init, so the bridge object is present however the view is made.
        init();
    }

    public TbsBridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Done in the constructor, so the object is added before the view can load any page.
        addJavascriptInterface(new PageEntry(), BRIDGE_NAME);
    }

    public void registerHandler(String handlerName, JsHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * The handler for page calls whose name has no registered handler.
     */
    public void setJsHandler(JsHandler handler) {
        defaultHandler = handler;
    }

    /**
     * Calls the page's handler handlerName with data; the page's reply goes to callback.
     */
    public void callHandler(String handlerName, String data, BridgeCallback callback) {
        // Pre-increment: the first call gets "java_cb_1", the next "java_cb_2".
        String callbackId = "java_cb_" + (++callbackCount);
        // Stored before the message goes out, so even a reply that comes back at once finds its
        // callback. A null callback is stored too, and its reply is then dropped in
        // handlePageReply.
        responseCallbacks.put(callbackId, callback);
        JSONObject message = new JSONObject();
        try {
            message.put("handlerName", handlerName);
            // A null data is left out of the message, since JSONObject.put removes the key for a
            // null value.
            message.put("data", data);
            message.put("callbackId", callbackId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendToPage(message);
    }

    /**
     * A page call, as the page's {@code xyxbridge.send} makes it. Runs on the main thread.
     */
    public void handlePageCall(String handlerName, String data, final String callbackId) {
        // For example, a call named "natShare" with no handler under that name goes to the default
        // handler, with the same data and callbackId.
        JsHandler handler = handlers.get(handlerName);
        if (handler == null) {
            handler = defaultHandler;
        }
        // With neither handler, the call is dropped and a page waiting on callbackId gets no reply
        // at all.
        if (handler == null) {
            return;
        }
        // A new callback per call ties the reply to this callbackId, so a handler may answer later
        // or from another thread; sendToPage brings the script back to the main thread.
        handler.handle(data, new BridgeCallback() {
            @Override
            public void onError(String errorMsg) {
                // Each onError or onResponse call sends its own message; nothing here stops a
                // handler from answering twice.
                reply(callbackId, "error", errorMsg);
            }

            @Override
            public void onResponse(String responseData) {
                reply(callbackId, "responseData", responseData);
            }
        });
    }

    /**
     * The page's reply to a callHandler call, as {@code xyxbridge.reply} gives it. Runs on the main
     * thread.
     */
    public void handlePageReply(String responseId, String responseData) {
        // remove, not get, makes each id answerable once. A second reply with the same id, or an
        // id the app never issued, finds nothing and is ignored.
        BridgeCallback callback = responseCallbacks.remove(responseId);
        if (callback != null) {
            // Every page reply goes to onResponse; nothing in this class calls onError of a
            // callHandler callback.
            callback.onResponse(responseData);
        }
    }

    private void reply(String callbackId, String key, String value) {
        // TextUtils.isEmpty treats a null callbackId the same as an empty one, so neither sends a
        // reply.
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        JSONObject message = new JSONObject();
        try {
            message.put("responseId", callbackId);
            // A null value leaves the key out, so a null response arrives as a message with only
            // responseId.
            message.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendToPage(message);
    }

    private void sendToPage(JSONObject message) {
        // quote escapes the JSON's quotes and backslashes, so the whole message reaches the page
        // as one string literal that the page must parse itself; {"responseId":"7"} becomes
        // xyxbridgeReceive("{\"responseId\":\"7\"}");
        final String script = "xyxbridgeReceive(" + JSONObject.quote(message.toString()) + ");";
        // On the main thread the script is evaluated at once, so a caller there, a test included,
        // can read it as soon as this returns. From other threads it is posted, and posts from one
        // thread keep their order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    /**
     * The listener receives this view's page-loading events.
     */
    public void setWebViewClient(final WebClientListener listener) {
        // Overloads the platform setWebViewClient. The anonymous client forwards only the methods
        // below, and every other WebViewClient callback keeps its default behaviour.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // The listener's answer is returned as is; true stops the web view from loading
                // url itself.
                return listener.shouldOverrideUrlLoading(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                listener.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                listener.onPageFinished(webView, url);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                listener.onReceivedError(webView, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {
                listener.onReceivedHttpError(webView, request, response);
            }

            // Each of the three shouldInterceptRequest overloads is forwarded to its match,
            // because the web view picks which one it calls.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                // A non-null response from the listener is served to the page in place of a
                // network load; null lets the web view load normally.
                return listener.shouldInterceptRequest(webView, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                return listener.shouldInterceptRequest(webView, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request, Bundle extraData) {
                return listener.shouldInterceptRequest(webView, request, extraData);
            }
        });
    }

    /**
     * The listener receives this view's chrome events.
     */
    public void setChromeClient(final ChromeClientListener listener) {
        // Replaces any chrome client set before, so a second call drops the first listener.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView webView) {
                listener.onCloseWindow(webView);
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                // Renamed on the way: onReachedMaxAppCacheSize reaches the listener as
                // onStorageQuotaRequest.
                listener.onStorageQuotaRequest(requiredStorage, quota, quotaUpdater);
            }

            @Override
            public void onProgressChanged(WebView webView, int progress) {
                listener.onProgressChanged(webView, progress);
            }

            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                // Renamed: onJsAlert, onJsConfirm, onJsBeforeUnload and onJsPrompt reach the
                // listener as onAlertDialog, onConfirmDialog, onBeforeUnloadDialog and
                // onPromptDialog.
                return listener.onAlertDialog(webView, url, message, jsResult);
            }

            @Override
            public void onRequestFocus(WebView webView) {
                listener.onRequestFocus(webView);
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                return listener.getDefaultVideoPoster();
            }

            @Override
            public View getVideoLoadingProgressView() {
                return listener.getVideoLoadingProgressView();
            }

            @Override
            public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
                return listener.onConfirmDialog(webView, url, message, jsResult);
            }

            @Override
            public void onReceivedIcon(WebView webView, Bitmap icon) {
                listener.onIconReceived(webView, icon);
            }

            @Override
            public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult jsResult) {
                return listener.onBeforeUnloadDialog(webView, url, message, jsResult);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                listener.onReceivedTitle(webView, title);
            }

            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
                return listener.onPromptDialog(webView, url, message, defaultValue, jsPromptResult);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                listener.openFileChooser(valueCallback, acceptType, capture);
            }

            @Override
            public void getVisitedHistory(ValueCallback<String[]> valueCallback) {
                listener.getVisitedHistory(valueCallback);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                listener.onStorageQuotaExceeded(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return listener.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                listener.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                listener.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onHideCustomView() {
                listener.onHideCustomView();
            }

            @Override
            public boolean onJsTimeout() {
                return listener.onJsTimeout();
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return listener.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Calls the listener's method, which is the default that returns false unless the
                // listener overrides it.
                return listener.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }

            @Override
            public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
                // Each custom-view overload goes to its own listener method.
                listener.onShowCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, IX5WebChromeClient.CustomViewCallback callback) {
                listener.onShowCustomView(view, requestedOrientation, callback);
            }
        });
    }

    /**
     * The page-facing entries; the web view calls them on its bridge thread.
     */
    class PageEntry {
        /**
         * The call is only posted here, so the handler runs on the main thread and send does not
         * wait for it.
         */
        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePageCall(handlerName, data, callbackId);
                }
            });
        }

        @JavascriptInterface
        public void reply(final String responseId, final String responseData) {
            // Posted the same way as send, so replies are also handled only on the main thread,
            // where responseCallbacks is read.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handlePageReply(responseId, responseData);
                }
            });
        }
    }
}
