/*
 * Wraps an X5 bridge web view, inflated from view_web, together with a no-network overlay, and
 * turns page events into native actions. A load begins with loadUrl or loadUrlWithReferer, which
 * stores the host activity and sets up the WebBridgeController; most callbacks use that activity,
 * so one of these must run first. The URL client sends non-http links and links marked
 * xyxopenbrowser to other apps, lets the Alipay SDK take payment URLs, and serves pic/video URLs
 * from local files. File choosing, image and video picking, sharing and payment go to helpers
 * created on first use. onActivityResult passes results on to every helper that exists.
 */
package com.syrenex.app.ui.view.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import cn.xyouxi.cysh.R;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.fc.tjlib.base.AppContext;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.syrenex.app.UrlConfig;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.jsbridge.BridgeCallback;
import com.syrenex.app.jsbridge.DefaultJsHandler;
import com.syrenex.app.jsbridge.DefaultWebChromeClient;
import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.jsbridge.WebClientListener;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.picker.imagepicker.ImagePickerBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import common.core.support.storage.AppStorage;
import lib.core.common.log.Logger;
import lib.common.core.util.UrlUtils;

/**
 * web加载的封装view
 */
public class ViewWeb extends RelativeLayout {

    private TbsBridgeWebView webView;
    /**
     * Null until loadUrl or loadUrlWithReferer runs; the URL, download, long-press and picker
     * paths all use it.
     */
    private BaseActivity activity;
    private ViewNetWorkDisable noNetworkView;
    /**
     * Makes the 100% progress check run once per load; every load and reload clears it.
     */
    private boolean progressDone;
    private FileChooser fileChooser;
    private ImagePickerBridge imagePicker;
    private ShareHandler shareHandler;
    private PayWebHelper payHelper;
    private WebBridgeController webController;
    /**
     * When false, long presses go to default handling and never reach the image saver.
     */
    private boolean longPressEnabled = true;

    public ViewWeb(Context context) {
        super(context);
        initViews(context);
    }


    public ViewWeb(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ViewWeb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Every constructor ends here, so the layout and all web view wiring exist however the view is
     * created.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initViews(final Context context) {
        inflate(context, R.layout.view_web, this);
        initWebView(context);
    }


    @SuppressLint("AddJavascriptInterface")
    private void initWebView(Context context) {
        webView = findViewById(R.id.webView);
        // The controller is built around the inflated web view here, but init with the activity
        // happens only at load time.
        webController = new WebBridgeController(webView);
        noNetworkView = findViewById(R.id.noNetwork);
        // Gives the overlay a reference back to this wrapper.
        noNetworkView.setWebView(this);

        webView.requestFocus();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Adds the app's prefix and suffix to the default user agent, the same way as the payment
        // view.
        String ua = webView.getSettings().getUserAgentString() + UrlConfig.userAgentPrefix + ";" + AppConfig.userAgentSuffix;
        webView.getSettings().setUserAgentString(ua);

        // Registered before any page loads, so the first page can already call the xyxwebjs
        // object.
        webView.addJavascriptInterface(new WebJsInterface(), "xyxwebjs");

        Logger.info("UA:" + webView.getSettings().getUserAgentString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebViewClient(new WebClientListener() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Logger.log("tag", "web url:" + url);

                // 非http这些的,自己处理
                if (!url.startsWith("http")) {
                    // Non-http links become intents for other apps, using the same parsing and
                    // component stripping as the payment view; failures are logged and the link is
                    // still consumed.
                    try {
                        Intent intent;
                        String lowerUrl = url.toLowerCase(Locale.getDefault());
                        if (lowerUrl.startsWith("android-app://")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME);
                            } else {
                                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            }
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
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
                        if (!TextUtils.isEmpty(intent.getScheme())) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Started from the application context, which is why
                            // FLAG_ACTIVITY_NEW_TASK is added above.
                            activity.getApplication().startActivity(intent);
                        }
                    } catch (Exception e) {
                        Logger.info("shouldOverrideUrlLoading()-->" + e.getMessage());
                    }
                    return true;
                }
                // Every occurrence of the marker is removed and what remains is opened outside
                // with ACTION_VIEW; launch failures are printed and the link is still consumed.
                if (url.contains("xyxopenbrowser")) {
                    String target = url.replace("xyxopenbrowser", "");
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                        activity.startActivity(myIntent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                // 支付宝
                PayTask alipay = new PayTask(activity);
                // If the SDK claims the URL, it runs the payment and later reports a return URL,
                // which is loaded back into this view on the UI thread; an empty return URL leaves
                // the page as it is.
                boolean isIntercepted = alipay.payInterceptorWithUrl(url, true, new H5PayCallback() {
                    @Override
                    public void onPayResult(final H5PayResultModel result) {
                        Logger.log("tag", "alipay result==" + result.getResultCode() + "ReturnUrl():" + result.getReturnUrl());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(result.getReturnUrl())) {
                                    ViewWeb.this.webView.loadUrl(result.getReturnUrl());
                                }
                            }
                        });
                    }
                });

                if (isIntercepted) {
                    Logger.log("tag", "alipay url==" + url);
                    return true;
                }
                // Returning false lets the web view load ordinary http(s) pages itself.
                return false;
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
                Logger.log("tag", "onReceivedHttpError：" + webResourceResponse.getStatusCode());
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                Logger.info("web onPageStarted url==" + url);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                // All three shouldInterceptRequest overloads apply the same four-prefix test, so a
                // local media URL is served from disk whichever entry point the engine uses.
                if (null != request.getUrl()) {
                    String url = request.getUrl().toString();
                    if (!TextUtils.isEmpty(url) && (url.startsWith("qiqifile://pic") || url.startsWith("qiqifile://video")
                            || url.startsWith("https://pic") || url.startsWith("https://video"))) {
                        return interceptLocalRequest(url);
                    }
                }

                return super.shouldInterceptRequest(webView, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest, Bundle bundle) {
                if (null != webResourceRequest.getUrl()) {
                    String url = webResourceRequest.getUrl().toString();
                    if (!TextUtils.isEmpty(url) && (url.startsWith("qiqifile://pic") || url.startsWith("qiqifile://video")
                            || url.startsWith("https://pic") || url.startsWith("https://video"))) {
                        return interceptLocalRequest(url);
                    }
                }

                return super.shouldInterceptRequest(webView, webResourceRequest, bundle);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                Logger.info("web errorCode：" + errorCode + ",onReceivedError：" + description);
                // Any load error shows the overlay's network-disabled state; hasNetwork reads that
                // state back.
                noNetworkView.markNetworkDisabled();
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                if (!TextUtils.isEmpty(url) && (url.startsWith("qiqifile://pic") || url.startsWith("qiqifile://video")
                        || url.startsWith("https://pic") || url.startsWith("https://video"))) {
                    return interceptLocalRequest(url);
                }

                return super.shouldInterceptRequest(webView, url);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                Logger.info("web onPageFinished url==" + url);
                // Lets the overlay decide what to show for the finished URL, using the stored
                // activity.
                noNetworkView.refreshState(activity, url);
            }
        });

        webView.setJsHandler(new DefaultJsHandler());
        webView.setChromeClient(new DefaultWebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    int length = fileChooserParams.getAcceptTypes().length;
                    String acceptType = "";
                    for (int i = 0; i < length; i++) {
                        acceptType += fileChooserParams.getAcceptTypes()[i] + ",";
                    }
                    Logger.log("tag", "acceptType:" + acceptType + ",title:" + fileChooserParams.getTitle() + ",mode:" + fileChooserParams.getMode());
                    if (null == fileChooser) {
                        fileChooser = new FileChooser(ViewWeb.this.getActivity());
                    }
                    // The multi-file callback is passed and the single-file one left null;
                    // openFileChooser below does the opposite.
                    fileChooser.openChooser(filePathCallback, null, acceptType);
                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                Logger.info("web progress==" + newProgress);
                // Progress can report 100 several times in one load; the flag limits the refresh
                // to once, with an empty URL.
                if (newProgress >= 100 && !progressDone) {
                    progressDone = true;
                    noNetworkView.refreshState(activity, "");
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                Logger.info("web onReceivedTitle==" + title);
                // 标题含 404 时显示加载失败
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && title.contains("404")) {
                    noNetworkView.markLoadFailed();
                }
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String captureType) {
                super.openFileChooser(uploadFile, acceptType, captureType);
                if (null == fileChooser) {
                    fileChooser = new FileChooser(activity);
                }
                // Older single-file upload path, handled by the same lazily created chooser.
                fileChooser.openChooser(null, uploadFile, acceptType);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.log("tag", "web msg:" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onShowCustomView(View view, final IX5WebChromeClient.CustomViewCallback callback) {
                Logger.warn("onShowCustomView 1");
                // The custom view is never shown; 200 ms later the engine is told it was hidden,
                // so fullscreen requests end at once. The same applies to the overload below.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCustomViewHidden();
                    }
                }, 200);
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, final IX5WebChromeClient.CustomViewCallback callback) {
                Logger.warn("onShowCustomView 2");
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCustomViewHidden();
                    }
                }, 200);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Downloads aren't saved here; the URL is passed to whatever app handles
                // ACTION_VIEW, and a failed launch is only printed.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        webView.getView().setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Clears the controller's handlers, then lets a fresh WebImageSaver act on what
                // was pressed; its return value decides whether the press is consumed.
                if (longPressEnabled) {
                    webController.clearHandlers();
                    WebView.HitTestResult result = webView.getHitTestResult();
                    WebImageSaver imageSaver = new WebImageSaver(activity, webController);
                    return imageSaver.handleHitTest(result);
                }
                return false;
            }
        });
    }

    public void resumeWeb() {
        // The invalidate is delayed 500 ms on a Handler of the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.invalidate();
            }
        }, 500);
        // 图片选择器已处理时不再检查分享结果
        if (null != imagePicker && imagePicker.consumePending()) {
        } else if (null != shareHandler && shareHandler.consumePending()) {
            // Reached only when the image picker has no pending result to consume, so a single
            // resume handles at most one of the two.
            shareHandler.checkShareResult();
        }
    }

    public void setWebVisibility(int visibility) {
        // Only a real change is applied, and nothing happens once destroyWebView has cleared the
        // view.
        if (null != webView && webView.getVisibility() != visibility) {
            webView.setVisibility(visibility);
        }
    }

    public void startShare(JSONObject data, BridgeCallback bridgeCallback) {
        if (null == shareHandler) {
            shareHandler = new ShareHandler(activity);
        }

        shareHandler.startShare(data, bridgeCallback);
    }

    public void showNetworkError() {
        noNetworkView.showNetworkError();
    }

    public void uploadVideo(JSONObject data, BridgeCallback bridgeCallback) {
        if (null == imagePicker) {
            imagePicker = new ImagePickerBridge(activity);
        }
        imagePicker.uploadVideo(data, bridgeCallback);
    }

    public void clearWebCache() {
        // Guarded because destroyWebView sets webView to null; clearWebData below has no such
        // guard.
        if (null != webView) {
            webView.clearFormData();
            webView.clearCache(true);
            webView.clearHistory();
        }
    }

    public void reloadPage() {
        progressDone = false;
        // The JS handlers are registered again for the reloaded page.
        webView.reload();
        webController.registerJsHandlers();
    }

    /**
     * The payment helper and its hidden view are created on first use and then reused; this path
     * tracks an app launch for notifyPayResult.
     */
    public void startPayment(String url, String referer, BridgeCallback bridgeCallback) {
        if (null == payHelper) {
            payHelper = new PayWebHelper(this);
        }
        payHelper.loadPayUrlWithReferer(url, referer, bridgeCallback);
    }

    public void loadPayUrl(String url, BridgeCallback bridgeCallback) {
        if (null == payHelper) {
            payHelper = new PayWebHelper(this);
        }
        payHelper.loadPayUrl(url, bridgeCallback);
    }

    public Activity getActivity() {
        return activity;
    }

    public PayWebHelper getPayHelper() {
        return payHelper;
    }

    public void setLongPressEnabled(boolean flag) {
        longPressEnabled = flag;
    }

    public void cancelCompressVideo(String filePath) {
        if (null != imagePicker) {
            imagePicker.cancel(filePath);
        }
    }

    public void openImagePicker(JSONObject data, BridgeCallback bridgeCallback) {
        if (null == imagePicker) {
            imagePicker = new ImagePickerBridge(activity);
        }

        imagePicker.openImagePicker(data, bridgeCallback);
    }

    public void openVideoPicker(JSONObject data, BridgeCallback bridgeCallback) {
        if (null == imagePicker) {
            imagePicker = new ImagePickerBridge(activity);
        }

        imagePicker.openVideoPicker(data, bridgeCallback);
    }

    public void clearWebData() {
        webView.clearFormData();
        webView.clearHistory();
        webView.clearCache(true);
    }

    public void compressVideo(JSONObject data, BridgeCallback bridgeCallback) {
        if (null == imagePicker) {
            imagePicker = new ImagePickerBridge(activity);
        }

        imagePicker.compressVideo(data, bridgeCallback);
    }

    /**
     * Detaches and destroys the engine view and drops the reference; exceptions during teardown
     * are only printed.
     */
    public void destroyWebView() {
        try {
            if (null != webView) {
                removeView(webView);
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasNetwork() {
        return !noNetworkView.hasError();
    }


    public void loadPayCallback(String payCallbackUrl) {
        Logger.info("loadPayCallbackUrl==" + payCallbackUrl);
        // The relative callback path is resolved against the base URL before loading into the main
        // view.
        webView.loadUrl(UrlUtils.buildUrl(UrlConfig.baseUrl, payCallbackUrl));
    }

    /**
     * Like loadUrl, but sends the given referer as a request header.
     */
    public void loadUrlWithReferer(BaseActivity activity, String url, String referer) {
        progressDone = false;
        this.activity = activity;
        webController.init(activity, this);
        webController.registerJsHandlers();
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", referer);
        webView.loadUrl(UrlUtils.buildUrl(UrlConfig.baseUrl, url), headers);
    }

    /**
     * Resolves the URL against the base, stores the activity and prepares the controller before
     * loading, because the client callbacks rely on both.
     */
    public void loadUrl(BaseActivity activity, String url) {
        progressDone = false;
        url = UrlUtils.buildUrl(UrlConfig.baseUrl, url);
        Logger.info("loadUrl==" + url);
        this.activity = activity;
        webController.init(activity, this);
        webController.registerJsHandlers();
        webView.loadUrl(url);
    }

    /**
     * Each existing helper gets every result and is left to pick out its own request codes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != fileChooser) {
            fileChooser.onActivityResult(requestCode, resultCode, data);
        }

        if (null != imagePicker) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        }

        if (null != shareHandler) {
            shareHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 将URL对应的本地文件作为响应返回
     */
    private WebResourceResponse interceptLocalRequest(String requestUrl) {
        Logger.verbose("WebView 原生 shouldInterceptRequest：" + requestUrl);
        // Returning null lets the engine fetch the URL normally.
        if (TextUtils.isEmpty(requestUrl)) {
            return null;
        }

        try {
            // The whole URL is decoded first; if that fails, the raw text is used.
            requestUrl = URLDecoder.decode(requestUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Logger.verbose("WebView shouldInterceptRequest decode ：" + requestUrl);
        String filePath = "";

        // 截掉前缀及其后的一个字符
        if (requestUrl.startsWith("https://pic")) {
            filePath = requestUrl.substring(12);
        } else if (requestUrl.startsWith("https://video")) {
            filePath = requestUrl.substring(14);
        } else if (requestUrl.startsWith("qiqifile://pic")) {
            filePath = requestUrl.substring(15);
        } else if (requestUrl.startsWith("qiqifile://video")) {
            filePath = requestUrl.substring(17);
        }
        Logger.verbose("WebView shouldInterceptRequest filePath ：" + filePath);
        MimeTypeMap map = MimeTypeMap.getSingleton();
        String mimeType = map.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(filePath));
        // The MIME type has already been worked out; anything from # on is then dropped so it is
        // not treated as part of the file name.
        if (filePath.contains("#")) { // 路径不能包含 #
            filePath = filePath.substring(0, filePath.indexOf("#"));
        }
        File targetFile = new File(filePath);
        // A missing file gets a second decode for paths that were encoded twice; a failed decode
        // leaves the path empty and ends with null.
        if (!targetFile.exists()) {
            String decodedPath = "";
            try {
                decodedPath = URLDecoder.decode(filePath, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(decodedPath)) {
                return null;
            }
            targetFile = new File(decodedPath);
        }
        // A file is served only if it exists and isn't private, with a 200 status and cross-origin
        // headers so the page's scripts can read it.
        if (targetFile.exists() && !isPrivateFile(targetFile)) {
            Map<String, String> responseHeaders = new HashMap<String, String>();
            // 设置允许跨域
            responseHeaders.put("Access-Control-Allow-Origin", "*");
            responseHeaders.put("Access-Control-Allow-Headers", "Content-Type");

            try {
                // The stream is opened here and handed to the response for the engine to read.
                return new WebResourceResponse(mimeType, "", 200, "ok", responseHeaders, new FileInputStream(targetFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * True for a file in the app's private folder outside its image folder (AppStorage.dir()),
     * which the page is not to read.
     */
    private boolean isPrivateFile(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, so "images/../databases/x" inside
            // the data folder counts as private.
            String path = file.getCanonicalPath();
            String dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            String imageDir = new File(AppStorage.dir()).getCanonicalPath() + File.separator;
            // The trailing separator keeps a sibling folder whose name merely starts with the data
            // folder's name from counting as inside it.
            return path.startsWith(dataDir) && !path.startsWith(imageDir);
        } catch (IOException e) {
            // If a path can't be resolved, the file is treated as private and is not served.
            return true;
        }
    }

    static class WebJsInterface {
        /**
         * 页面是否是开发环境
         * @return 是返回1,否返回-2
         */
        @JavascriptInterface
        public int isOpenDev() {
            // Static and reading AppContext, so the answer doesn't depend on which ViewWeb
            // registered it.
            return UrlUtils.isDevEnvironment(AppContext.get()) ? 1 : -2;
        }
    }
}
