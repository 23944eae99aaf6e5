/*
 * Routes named calls from the page in a bridge web view to native actions, and answers through
 * each call's callback with short JSON text such as {"result":1}. The constructor stores the web
 * view, and init then supplies the hosting activity and the view wrapper. The handlers read those
 * two fields when they run, not when they are registered, so init must run before the page calls
 * in. Most handlers parse the payload with parseJson, check the fields they need, call the
 * activity, the view wrapper or a helper, and reply. A list of pending-result checkers is shared
 * with onResume. Payment-return state is split between a local flag and static AppConfig fields.
 */
package com.syrenex.app.ui.view.web;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.fc.tjlib.base.AppContext;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.data.model.tagJsDialog;
import com.syrenex.app.data.model.tagLoginData;
import com.syrenex.app.data.model.tagTaskInfo;
import com.syrenex.app.jsbridge.BridgeCallback;
import com.syrenex.app.jsbridge.JsHandler;
import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.ui.PayActivity;
import com.syrenex.app.ui.WebActivity;
import com.syrenex.app.ui.base.BaseActivity;
import com.syrenex.app.ui.view.dialog.base.DialogClickListener;
import com.syrenex.app.ui.view.dialog.ButtonDialog;
import com.syrenex.app.util.ActivityUtil;
import com.syrenex.app.util.AppDownloader;
import com.syrenex.app.util.ProcessUtil;
import com.syrenex.app.util.TimeUtil;
import com.syrenex.app.util.security.RootDetector;

import java.util.ArrayList;

import base.common.core.json.JsonUtil;
import sdk.core.base.util.SpUtil;
import app.core.base.event.EventDispatcher;
import lib.core.common.log.Logger;
import lib.core.common.system.AppUtil;
import lib.core.common.system.NetworkUtil;
import lib.core.common.system.SystemUtil;
import lib.common.core.toast.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge glue for one web view: activity and viewWeb stay null until init runs, and every handler
 * that touches them depends on that call having happened first.
 */
public class WebBridgeController {
    private BaseActivity activity;
    private ViewWeb viewWeb;
    private TbsBridgeWebView bridgeWebView;
    /**
     * Set to true only by natWxH5Pay just before it opens the pay activity, and cleared only in
     * onResume once AppConfig.payReturned is also true; the pay result page loads only when both
     * are set.
     */
    private boolean payReturnPending;
    /**
     * Objects that may owe the page an answer when the activity comes back to the foreground. The
     * permission, device-info and picture-save handlers clear this list before adding their own
     * entry, so it normally holds at most one waiting checker.
     */
    private ArrayList<PendingResultChecker> handlers = new ArrayList<>();

    /**
     * Package-private; only the web view is stored here, and the rest of the state arrives through
     * init.
     */
    WebBridgeController(TbsBridgeWebView bridgeWebView) {
        this.bridgeWebView = bridgeWebView;
    }

    /**
     * One fixed short toast used for every malformed payload or missing required field; it sends
     * nothing back to the page.
     */
    private void showDataError() {
        ToastUtil.getInstance().show("交互数据错误", Toast.LENGTH_SHORT);
    }

    /**
     * Returns null for null, empty or unparsable text and shows the error toast in each of those
     * cases, so callers only test for null. Example: "" skips the parse and returns null with a
     * toast; "[1]" throws JSONException, which is logged, and then null is returned with a toast.
     */
    private JSONObject parseJson(String jsonData) {
        Logger.d("tag", "json data:" + jsonData);
        JSONObject jsonObject = null;
        try {
            // TextUtils.isEmpty is true for null as well, so the JSONObject constructor never
            // receives null.
            if (!TextUtils.isEmpty(jsonData))
                jsonObject = new JSONObject(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A single check after the try covers both the empty-input path and the exception path.
        if (jsonObject == null) showDataError();
        return jsonObject;
    }

    /**
     * Builds a ButtonDialog from the payload and reports the clicked button to the page as
     * click_btn_index: 0 for left or confirm, 1 for right, -1 for back. Any exception thrown while
     * building it is caught below, and in that case the dialog is not shown and no answer is sent.
     * Examples are a missing button object or a colour string that Color.parseColor rejects.
     */
    private void showDialog(JSONObject jsonObject, final BridgeCallback callback) {
        try {
            final tagJsDialog tagJsDialog = JsonUtil.fromJson(jsonObject, tagJsDialog.class);
            // A payload that JsonUtil cannot map ends the call silently, with no toast and no
            // reply.
            if (tagJsDialog == null) return;
            // Type 5 returns early after the view shows its network-error state, so no dialog is
            // built and the callback is never called for it.
            if (tagJsDialog.type == 5) {
                viewWeb.showNetworkError();
                return;
            }
            final ButtonDialog dialog = new ButtonDialog(activity, tagJsDialog.type);
            dialog.setListener(new DialogClickListener() {
                @Override
                public void onConfirm() {
                    // Confirm reuses the left-button path, so the page cannot tell confirm and
                    // left apart; both report index 0.
                    onLeftClick();
                }

                @Override
                public void onLeftClick() {
                    // Each listener cancels the dialog before replying, so the dialog is already
                    // gone when the page receives the index.
                    dialog.cancel();
                    callback.onResponse("{\"click_btn_index\":0}");
                }

                @Override
                public void onBack() {
                    dialog.cancel();
                    callback.onResponse("{\"click_btn_index\":-1}");
                }

                @Override
                public void onRightClick() {
                    dialog.cancel();
                    callback.onResponse("{\"click_btn_index\":1}");
                }
            });
            // Only back_enable equal to 1 lets the back key close the dialog; any other value
            // blocks it. Taps outside the dialog are always blocked by the next call.
            if (tagJsDialog.back_enable == 1) {
                dialog.setCancelable(true);
            } else {
                dialog.setCancelable(false);
            }
            dialog.setCanceledOnTouchOutside(false);
            // With no title object the title is set to an empty string. Otherwise is_html picks
            // the HTML or plain setter, and gravity -1 aligns left while any other value centres.
            if (tagJsDialog.style_title != null) {
                if (tagJsDialog.style_title.is_html) {
                    dialog.setTitleHtml(tagJsDialog.style_title.text);
                } else {
                    dialog.setTitle(tagJsDialog.style_title.text);
                }
                if (tagJsDialog.style_title.gravity == -1) {
                    dialog.setTitleGravity("left");
                } else {
                    dialog.setTitleGravity("center");
                }
            } else {
                dialog.setTitle("");
            }
            // The message follows the same rules as the title: no object gives an empty message,
            // is_html picks the setter, and gravity -1 aligns left.
            if (tagJsDialog.style_content != null) {
                if (tagJsDialog.style_content.is_html) {
                    dialog.setContentHtml(tagJsDialog.style_content.text);
                } else {
                    dialog.setMessage(tagJsDialog.style_content.text);
                }
                if (tagJsDialog.style_content.gravity == -1) {
                    dialog.setMessageGravity("left");
                } else {
                    dialog.setMessageGravity("center");
                }
            } else {
                dialog.setMessage("");
            }
            // Type 1 reads btn_one, and type 2 reads btn_left and btn_right; other types set no
            // button text. A missing button object for the chosen type throws
            // NullPointerException, which the catch below swallows before show is reached.
            switch (tagJsDialog.type) {
                case 1:
                case 5:
                    dialog.setSingleButtonText(tagJsDialog.btn_one.text);
                    // Colours are applied only when given. Color.parseColor accepts forms like
                    // "#FF0000", and an invalid string throws and abandons the dialog.
                    if (!TextUtils.isEmpty(tagJsDialog.btn_one.text_color))
                        dialog.setSingleButtonTextColor(Color.parseColor(tagJsDialog.btn_one.text_color));
                    break;
                case 2:
                    dialog.setFirstButtonText(tagJsDialog.btn_left.text);
                    if (!TextUtils.isEmpty(tagJsDialog.btn_left.text_color))
                        dialog.setFirstButtonTextColor(Color.parseColor(tagJsDialog.btn_left.text_color));
                    dialog.setSecondButtonText(tagJsDialog.btn_right.text);
                    if (!TextUtils.isEmpty(tagJsDialog.btn_right.text_color))
                        dialog.setSecondButtonTextColor(Color.parseColor(tagJsDialog.btn_right.text_color));
                    break;
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses equality-based de-duplication, so adding the same checker twice keeps one entry and
     * onResume consults it once.
     */
    public void addHandler(PendingResultChecker handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    /**
     * One-way call into the page: the callback ignores both the answer and the error. Null or
     * empty data is sent as "", and nothing happens when there is no web view.
     */
    public void callWeb(String handlerName, String jsonData) {
        if (bridgeWebView != null) {
            Logger.d("tag", "callWeb-->handlerName:" + handlerName + ",jsonData:" + jsonData);
            bridgeWebView.callHandler(handlerName, TextUtils.isEmpty(jsonData) ? "" : jsonData,
                    new BridgeCallback() {
                        @Override
                        public void onResponse(String data) {

                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
        }
    }

    public void clearHandlers() {
        handlers.clear();
    }

    /**
     * Stores the activity and view wrapper that every handler uses, and gives the activity a
     * reference back to this controller.
     */
    public void init(BaseActivity activity, ViewWeb viewWeb) {
        this.activity = activity;
        this.viewWeb = viewWeb;
        activity.setWebController(this);
    }

    /**
     * Resumes the web content first, then asks each checker in order. The first checker that
     * reports a pending result ends onResume, so later checkers, the pay helper notice and the
     * pay-return load are all skipped for that resume. For example, a checker that returns true
     * means no pay result is delivered until the next resume.
     */
    public void onResume() {
        viewWeb.resumeWeb();
        Logger.d("tag", "aty onResume() ");
        for (PendingResultChecker handler : handlers) {
            boolean isPending = handler.consumePending();
            if (isPending) {
                return;
            }
        }

        // Runs only when the view has a pay helper; onStop marks the same helper, so the two calls
        // bracket a trip away from the activity.
        if(viewWeb.getPayHelper() != null) viewWeb.getPayHelper().notifyPayResult();

        // Both flags are cleared before the result page loads, so the next resume does not load it
        // again. payResultUrl is the res_url value last stored by natWxH5Pay.
        if (payReturnPending && AppConfig.payReturned) {
            payReturnPending = false;
            AppConfig.payReturned = false;
            viewWeb.loadPayCallback(AppConfig.payResultUrl);
        }
    }

    /**
     * Marks the pay helper on every stop, whether or not a payment is running; onResume later asks
     * the same helper to notify its result.
     */
    public void onStop() {
        Logger.d("tag", "aty onStop() ");
        if(viewWeb.getPayHelper() != null) viewWeb.getPayHelper().markPayLaunched();
    }

    /**
     * Registers every named handler on the web view; each name is the string the page uses to call
     * in. Handlers that return early send no reply, so the page waits on some names without
     * getting an answer.
     */
    public void registerJsHandlers() {
        bridgeWebView.registerHandler("natHideWelcome", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                // Posts event code 40 with zero arguments and sends no reply.
                EventDispatcher.getInstance().send(40, 0, 0, null);
            }
        });
        bridgeWebView.registerHandler("natAgreeProtocol", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                Logger.d("tag", "js natAgreetProtocol()");
                // The agreement is saved before ProcessUtil is told, and no reply goes back to the
                // page.
                SpUtil.getInstance().putBoolean("userHasAgreeProtocol", true);
                ProcessUtil.onProtocolAgreed();
            }
        });
        bridgeWebView.registerHandler("natGetDeviceInfo", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                Logger.d("tag", "natGetDeviceInfo：" + data);
                // Drops any earlier checker, so only this device-info handler is consulted on
                // resume. It is added before start runs, so it is already in the list if start
                // leaves the activity.
                clearHandlers();
                PhoneStateHandler handler = new PhoneStateHandler(activity,  callback);
                addHandler(handler);

                // A missing or bad payload still starts the handler with dataType 0 and an empty
                // key; parseJson has already shown the toast.
                JSONObject jsonObject = parseJson(data);
                int dataType = 0;
                String key = "";
                if (jsonObject != null) {
                    dataType = jsonObject.optInt("dataType", 0);
                    key = jsonObject.optString("key", "");
                }
                handler.start(dataType, key);
            }
        });
        bridgeWebView.registerHandler("natSetStatusbarColor", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                // The colour must be a string Color.parseColor accepts, such as "#FF0000". An
                // empty value or a rejected string shows the error toast, and no reply is ever
                // sent.
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String color = jsonObject.optString("color", "");
                    if (!TextUtils.isEmpty(color)) {
                        try {
                            activity.applyStatusBarColor(Color.parseColor(color));
                        } catch (Exception e) {
                            showDataError();
                        }
                    } else {
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natReqPermission", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                Logger.d("tag", "natReqPermission" + data);
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    // reqType defaults to 1 and toSet to false. The handler is only constructed
                    // and registered here; no start call is made on it in this method.
                    int reqType = jsonObject.optInt("reqType", 1);
                    boolean toSet = jsonObject.optBoolean("toSet", false);
                    // Clearing first keeps a single waiting checker, the same rule as
                    // natGetDeviceInfo.
                    clearHandlers();
                    addHandler(new PermissionHandler(activity, reqType, toSet, callback));
                } else {
                    showDataError();
                }
            }
        });
        bridgeWebView.registerHandler("natNewWebView", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String url = jsonObject.optString("url", "");
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            // animType defaults to 0 and is passed through to ActivityUtil. The
                            // new page receives only the url in its bundle, and failures to start
                            // are logged with no reply.
                            int animType = jsonObject.optInt("animType", 0);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            ActivityUtil.startActivity(activity, WebActivity.class, animType, bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natWebViewExit", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                // Delegates to the activity and sends no reply.
                activity.onExit();
            }
        });
        bridgeWebView.registerHandler("natAppExit", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                // The game-login flag is cleared before the activity exits, so later checks read
                // false; natLoginInfoh5 is what sets it back.
                AppConfig.hasGameLogin = false;
                activity.onAppExit();
            }
        });
        bridgeWebView.registerHandler("natShowToast", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String message = jsonObject.optString("msg", "");
                    // The duration goes straight to ToastUtil with LENGTH_SHORT as the default; an
                    // empty msg shows the error toast instead.
                    int duration = jsonObject.optInt("duration", Toast.LENGTH_SHORT);
                    if (!TextUtils.isEmpty(message)) {
                        ToastUtil.getInstance().show(message, duration);
                    } else {
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natCopyText", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    // Reads the same "msg" field as natShowToast. The reply carries the copy
                    // outcome as a JSON boolean, for example {"result":true}.
                    String text = jsonObject.optString("msg", "");
                    if (!TextUtils.isEmpty(text)) {
                        boolean result = SystemUtil.copyText(activity, text);
                        callback.onResponse("{\"result\":" + result + "}");
                    } else {
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natGetClipboardText", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                // Reads no payload. JSONObject.quote wraps and escapes the text, so quotes or
                // newlines in the clipboard cannot break the reply JSON.
                String text = SystemUtil.getClipboardText(AppContext.get());
                callback.onResponse("{\"text\":"+JSONObject.quote(text)+"}");
            }
        });
        bridgeWebView.registerHandler("natShowDialog", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    showDialog(jsonObject, callback);
                }
            }
        });
        bridgeWebView.registerHandler("natAppIsInstalled", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    // Replies state 1 when the package is installed and 0 otherwise; an empty
                    // package name shows the error toast and sends no reply.
                    String pkg = jsonObject.optString("package", "");
                    if (!TextUtils.isEmpty(pkg)) {
                        boolean installed = AppUtil.isInstalled(pkg);
                        if(installed){
                            callback.onResponse("{\"state\":1}");
                        }else{
                            callback.onResponse("{\"state\":0}");
                        }
                    } else {
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natOpenApp", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String pkg = jsonObject.optString("package", "");
                    if (!TextUtils.isEmpty(pkg)) {
                        // result 1 means the package was installed and a launch was requested; the
                        // launch outcome itself is not checked. result 0 means the package is not
                        // installed.
                        boolean installed = AppUtil.isInstalled(pkg);
                        if(installed){
                            AppUtil.openApp(activity, pkg);
                            callback.onResponse("{\"result\":1}");
                        }else{
                            callback.onResponse("{\"result\":0}");
                        }
                    } else {
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natOpenWechat", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                // Uses a fixed package name, reads no payload, and replies 1 when it is installed
                // and opened, 0 otherwise.
                boolean installed = AppUtil.isInstalled("com.tencent.mm");
                if(installed){
                    AppUtil.openApp(activity, "com.tencent.mm");
                    callback.onResponse("{\"result\":1}");
                }else{
                    callback.onResponse("{\"result\":0}");
                }
            }
        });
        bridgeWebView.registerHandler("natOpenQQ", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                // The payload must parse even though only url is read; a null payload sends no
                // reply.
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    boolean installed = AppUtil.isInstalled("com.tencent.mobileqq");
                    if(installed){
                        try {
                            // optString without a default gives "" for a missing field. Without a
                            // url the app is opened directly; with one, an ACTION_VIEW intent goes
                            // to that address. If startActivity throws, the error is logged and no
                            // reply is sent.
                            String url = jsonObject.optString("url");
                            if (!TextUtils.isEmpty(url)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                activity.startActivity(intent);
                                callback.onResponse("{\"result\":1}");
                            }else{
                                AppUtil.openApp(activity, "com.tencent.mobileqq");
                                callback.onResponse("{\"result\":1}");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // Not installed: result 0 is sent without looking at the url.
                        callback.onResponse("{\"result\":0}");
                    }
                }

            }
        });
        bridgeWebView.registerHandler("natOpenBrowser", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String url = jsonObject.optString("url", "");
                    // result 1 only when startActivity returns. Any exception, for example when no
                    // installed app can handle the address, is logged and answered with result 0.
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                            callback.onResponse("{\"result\":1}");
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onResponse("{\"result\":0}");
                        }
                    }else{
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natUninstallApp", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String pkg = jsonObject.optString("package", "");
                    // Asks the system to remove the named package and sends no reply; an empty
                    // name shows the error toast.
                    if (!TextUtils.isEmpty(pkg)) {
                        AppUtil.uninstall(activity, pkg);
                    } else {
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natSaveWebPic", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String image = jsonObject.optString("pic", "");
                    if (!TextUtils.isEmpty(image)) {
                        // Drops any waiting checker before saving. The saver is given this
                        // controller and runs on its own from here, and no reply is sent through
                        // the callback.
                        clearHandlers();
                        new WebImageSaver(activity, WebBridgeController.this).saveFromUrl(image);
                    } else {
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natSaveToPrefer", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    // Keys are stored with a "web_" prefix, so key "theme" becomes "web_theme" and
                    // cannot collide with native settings. An empty key is ignored silently, and a
                    // missing value is stored as "".
                    String key = jsonObject.optString("key");
                    String value = jsonObject.optString("value", "");
                    if (!TextUtils.isEmpty(key)) SpUtil.getInstance().putString("web_" + key, value);
                }
            }
        });
        bridgeWebView.registerHandler("natGetFromPrefer", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                Logger.d("tag", "natGetFromPrefer:" + data);
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String key = jsonObject.optString("key");
                    if (!TextUtils.isEmpty(key)) {
                        // The semicolons make the match exact. Key "natShare" finds ";natShare;"
                        // and answers "1" without reading storage, while key "Share" builds
                        // ";Share;", which is absent, and so falls through to the stored value.
                        String shareSelectItem = ";natShare;natShareSysQQ;";
                        if (shareSelectItem.contains(";" + key + ";")) {
                            callback.onResponse("{\"value\":\"1\"}");
                        } else {
                            String value = SpUtil.getInstance().getString("web_" + key, "");
                            Logger.d("tag", "value:" + value);
                            // The stored value is quoted and escaped, and a key never saved
                            // answers {"value":""}.
                            callback.onResponse("{\"value\":" + JSONObject.quote(value) + "}");
                        }
                    } else {
                        // An empty key answers an empty value rather than showing the error toast,
                        // unlike most handlers here.
                        callback.onResponse("{\"value\":\"\"}");
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natGetNetworkType", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                // Sends the enum's ordinal, so the number depends on declaration order in
                // NetworkUtil's enum; reordering that enum changes what the page receives.
                int type = NetworkUtil.getNetworkType().ordinal();
                callback.onResponse("{\"type\":"+type+"}");
            }
        });
        bridgeWebView.registerHandler("natWebReload", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                Logger.i("tag", "js natWebReload()");
                viewWeb.reloadPage();
            }
        });
        bridgeWebView.registerHandler("natRestartApp", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    // Both flags default to false and are sent as 1 or 0 in the two integer slots
                    // of event 15, for example clear_webview_cache true gives 1 and
                    // clear_user_token false gives 0.
                    boolean clearWebviewCache = jsonObject.optBoolean("clear_webview_cache", false);
                    boolean clearUserToken = jsonObject.optBoolean("clear_user_token", false);
                    EventDispatcher.getInstance().send(15, clearWebviewCache ? 1 : 0, clearUserToken ? 1 : 0, null);
                }
            }
        });
        bridgeWebView.registerHandler("natAppUpdate", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String appUrl = jsonObject.optString("apk_url", "");
                    String title = jsonObject.optString("title", "");
                    String content = jsonObject.optString("content", "");
                    String version = jsonObject.optString("version", "");
                    String size = jsonObject.optString("size", "");
                    // The "type" field acts as the force flag: only 1 forces the update, and any
                    // other value or a missing field does not. A missing apk_url shows the error
                    // toast.
                    int forceUpdate = jsonObject.optInt("type", 0);
                    if (!TextUtils.isEmpty(appUrl)) {
                        AppDownloader.getInstance().start(activity, appUrl, title, content, version, size, forceUpdate == 1);
                    } else showDataError();
                }
            }
        });
        bridgeWebView.registerHandler("natAliPayH5", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String url = jsonObject.optString("payUrl");
                    if (!TextUtils.isEmpty(url)) {
                        // The view receives the callback along with the url, so any answer comes
                        // from the view's pay flow, not from here.
                        viewWeb.loadPayUrl(url, callback);
                    } else {
                        showDataError();
                    }
                } else {
                    showDataError();
                }
            }
        });
        bridgeWebView.registerHandler("natWechatPayH5", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    // When the fixed package is missing, result 0 is sent without checking the
                    // fields. When it is present, both payUrl and referer are required.
                    boolean installed = AppUtil.isInstalled("com.tencent.mm");
                    if(installed){
                        String url = jsonObject.optString("payUrl");
                        String referer = jsonObject.optString("referer");
                        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(referer)) {
                            viewWeb.startPayment(url, referer, callback);
                        } else {
                            showDataError();
                        }
                    }else{
                        callback.onResponse("{\"result\":0}");
                    }

                } else {
                    showDataError();
                }
            }
        });
        bridgeWebView.registerHandler("natWxH5Pay", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                Logger.d("tag", "natWxH5Pay:" + data);
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    boolean installed = AppUtil.isInstalled("com.tencent.mm");
                    if(installed){
                        String url = jsonObject.optString("url");
                        String referer = jsonObject.optString("referer");
                        // res_url is stored before the fields are checked, so it is replaced even
                        // when the request is then rejected. onResume later loads it once the
                        // payment return is flagged.
                        AppConfig.payResultUrl = jsonObject.optString("res_url");
                        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(referer)) {
                            showDataError();
                        } else {
                            int animType = jsonObject.optInt("animType", 0);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            bundle.putString("referer", referer);
                            // The flag is raised before the pay activity starts so that the next
                            // onResume can load the result page. result 1 here only means the page
                            // was launched, not that payment succeeded.
                            payReturnPending = true;
                            ActivityUtil.startActivity(activity, PayActivity.class, animType, bundle);
                            callback.onResponse("{\"result\":1}");
                        }
                    }else{
                    callback.onResponse("{\"result\":0}");
                    }
                } else {
                    showDataError();
                }
            }
        });
        bridgeWebView.registerHandler("natApps", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                Logger.print("natApps");
                JSONObject jsonObject = parseJson(data);
                // A missing or bad payload still runs the report, with ignoreRecord treated as
                // false and an empty userId.
                boolean sendForce = false;
                String userId = "";
                if (jsonObject != null) {
                    sendForce = jsonObject.optBoolean("ignoreRecord", false);
                    userId = jsonObject.optString("userId", "");
                }
                // The reporter gets the callback and decides whether to answer, according to the
                // force flag it receives.
                InstalledAppsReporter reporter = new InstalledAppsReporter(activity, callback);
                reporter.reportAppsIfChanged(sendForce, userId);
            }
        });
        bridgeWebView.registerHandler("natLoginInfoh5", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                Logger.print("natLoginInfoh5:" + data);
                // Event 999 is posted before parsing, so it goes out even when the payload is bad.
                EventDispatcher.getInstance().send(999, 0, 0, null);
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    // The raw string is mapped again into tagLoginData, and the whole raw text is
                    // stored together with its welcome list. An empty gameUid leaves the earlier
                    // login flag and uid unchanged.
                    tagLoginData loginData = JsonUtil.fromJson(data, tagLoginData.class);
                    if (loginData != null) {
                        TimeUtil.saveWelcomeConfig(data, loginData.welcomeCfgList);
                        if (!TextUtils.isEmpty(loginData.gameUid)) {
                            AppConfig.hasGameLogin = true;
                            AppConfig.gameUid = loginData.gameUid;
                        }
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natSubmitPayment", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String orderId = jsonObject.optString("orderId");
                    String contentName = jsonObject.optString("contentName");
                    int money = jsonObject.optInt("money");
                }
            }
        });
        bridgeWebView.registerHandler("natPayResult", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    int status = jsonObject.optInt("status");
                    String orderId = jsonObject.optString("orderId");
                    String contentName = jsonObject.optString("contentName");
                    int money = jsonObject.optInt("money");
                }
            }
        });
        // Replies with bare "1" or "0", not a JSON object: "1" only when the web view reports an
        // X5 extension, and "0" when there is none or no web view.
        bridgeWebView.registerHandler("onIsX5", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                Logger.i("tag", "js onIsX5()");
                if (bridgeWebView != null) {
                    if (bridgeWebView.getX5WebViewExtension() != null) {
                        callback.onResponse("1");
                    } else {
                        callback.onResponse("0");
                    }
                } else {
                    callback.onResponse("0");
                }
            }
        });
        bridgeWebView.registerHandler("natShowLoading", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                Logger.i("tag", "js onShowLoading()");
                // The payload is parsed directly rather than through parseJson, so malformed JSON
                // shows no toast and keeps the defaults of interceptPage 1 and interceptNetwork 0.
                int interceptPage = 1, interceptNetwork = 0;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    interceptPage = jsonObject.optInt("interceptPage", 1);
                    interceptNetwork = jsonObject.optInt("interceptNetwork", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the value 1 counts as true, so interceptPage 2 turns page interception off.
                activity.setLoadingState(interceptPage == 1, interceptNetwork == 1);
            }
        });
        bridgeWebView.registerHandler("natHideLoading", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                Logger.i("tag", "js onHideLoading()");
                // Sends no reply, as natShowLoading does not either.
                activity.hideLoading();
            }
        });
        bridgeWebView.registerHandler("natCheckTaskState", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    tagTaskInfo taskInfo = JsonUtil.fromJson(jsonObject, tagTaskInfo.class);
                    // Task id, url and pkg are all required before TaskManager is asked. The
                    // controller itself is passed along, and no reply is sent from here.
                    if (taskInfo != null && !TextUtils.isEmpty(taskInfo.id) && !TextUtils.isEmpty(taskInfo.url) && !TextUtils.isEmpty(taskInfo.pkg)) {
                        TaskManager.getInstance().checkTaskState(activity, WebBridgeController.this, taskInfo);
                    } else {
                        showDataError();
                    }
                } else {
                    showDataError();
                }
            }
        });
        bridgeWebView.registerHandler("natGetTaskState", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String taskId = jsonObject.optString("id", "");
                    String taskUrl = jsonObject.optString("url", "");
                    // Task lookups are keyed by both id and url. The integer state from
                    // TaskManager is returned as {"state":n}.
                    if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(taskUrl)) {
                        int state = TaskManager.getInstance().getTaskState(taskId, taskUrl);
                        callback.onResponse("{\"state\":" + state + "}");
                    } else {
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natTaskOperate", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String taskId = jsonObject.optString("id", "");
                    String taskUrl = jsonObject.optString("url", "");
                    // Uses the same id and url key as natGetTaskState and sends no reply; missing
                    // fields show the error toast.
                    if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(taskUrl)) {
                        TaskManager.getInstance().operateTask(taskId, taskUrl);
                    } else {
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natTaskStop", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if (jsonObject != null) {
                    String taskId = jsonObject.optString("id", "");
                    String taskUrl = jsonObject.optString("url", "");
                    // Stops the task found by the same id and url pair, with no reply.
                    if (!TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(taskUrl)) {
                        TaskManager.getInstance().stopTask(taskId, taskUrl);
                    } else {
                        showDataError();
                    }
                }
            }
        });
        bridgeWebView.registerHandler("natChoosePic", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if(jsonObject != null){
                    // The view owns the picker and answers the page through the callback when
                    // picking ends.
                    viewWeb.openImagePicker(jsonObject,callback);
                }
            }
        });
        bridgeWebView.registerHandler("natChooseVideo", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if(jsonObject != null){
                    // Same pattern as natChoosePic: the view answers through the callback when
                    // picking ends.
                    viewWeb.openVideoPicker(jsonObject,callback);
                }
            }
        });
        bridgeWebView.registerHandler("natCompressVideo", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                // The view receives the whole payload and the callback and reports compression
                // through it.
                if(jsonObject != null) viewWeb.compressVideo(jsonObject, callback);
            }
        });
        bridgeWebView.registerHandler("natCancelCompressVideo", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if(jsonObject != null){
                    // A missing filePath is passed on as "", and no reply is sent.
                    String filePath = jsonObject.optString("filePath", "");
                    viewWeb.cancelCompressVideo(filePath);
                }
            }
        });
        bridgeWebView.registerHandler("natUploadVideo", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if(jsonObject != null){
                    // The view receives the whole payload and the callback and reports the upload
                    // through it.
                    viewWeb.uploadVideo(jsonObject, callback);
                }
            }
        });
        bridgeWebView.registerHandler("natAllowLongClickPic", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if(jsonObject != null){
                    // allow defaults to 1, which enables long-press; any other value, such as 0,
                    // disables it.
                    int allow = jsonObject.optInt("allow",1);
                    viewWeb.setLongPressEnabled(allow == 1);
                }
            }
        });
        bridgeWebView.registerHandler("natGetSetInfo", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                // Reads no payload; CacheManager answers through the callback.
                CacheManager.getInstance().getCacheSizes(callback);
            }
        });
        bridgeWebView.registerHandler("natClearCache", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if(jsonObject != null){
                    // CacheManager reads the payload and answers through the callback.
                    CacheManager.getInstance().clearCache(jsonObject, callback);
                }
            }
        });
        bridgeWebView.registerHandler("natClearWebCache", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                // Sends no reply.
                viewWeb.clearWebCache();
            }
        });
        bridgeWebView.registerHandler("natVerifyData", new JsHandler() {
            @Override
            public void handle(String data, final BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if(jsonObject != null){
                    // A missing key is forwarded as "". The reply is sent from the detector's
                    // callback whenever that fires, wrapped as a data string field.
                    String key = jsonObject.optString("key", "");
                    RootDetector detector = new RootDetector(AppContext.get());
                    detector.report(key, new RootDetector.ReportCallback() {
                        @Override
                        public void onResult(String data) {
                            callback.onResponse("{\"data\":\""+data+"\"}");
                        }
                    });
                }
            }
        });
        bridgeWebView.registerHandler("natReqLoginAuth", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if(jsonObject != null){
                    // pkgList is required: a missing or non-array value ends the call with no
                    // reply and no toast. The optional data field defaults to "".
                    JSONArray array = jsonObject.optJSONArray("pkgList");
                    if(array != null){
                        ArrayList<String> pkgs = new ArrayList<>();
                        for(int i=0;i<array.length();i++){
                            pkgs.add(array.optString(i));
                        }
                        String extData = jsonObject.optString("data", "");
                        LoginAuthHelper.getInstance().startLoginAuth(pkgs, extData, callback);
                    }

                }else{
                    showDataError();
                }
            }
        });
        bridgeWebView.registerHandler("natAppBoxIsSupport", new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if(jsonObject != null){
                    // Checks each package's login URI in list order. The first status 1 is
                    // answered at once; otherwise the reply is -2 if any package reported -2, else
                    // 0. Example: statuses [0, -2, 0] give -2, [-2, 1] give 1 at the second entry,
                    // and an empty list gives 0.
                    JSONArray array = jsonObject.optJSONArray("pkgList");
                    if(array != null){
                        boolean hasRetry = false;
                        for(int i=0;i<array.length();i++){
                            String pkg = array.optString(i);
                            if(!TextUtils.isEmpty(pkg)){
                                String uri = String.format("xyxlogin://%s/loginAuth", pkg);
                                int status = SystemUtil.checkUriSupport(AppContext.get(), pkg, uri);
                                if(status == 1){
                                    callback.onResponse("{\"status\":"+status+"}");
                                    return;
                                }else if(status == -2){
                                    hasRetry = true;
                                }
                            }
                        }
                        if(hasRetry) callback.onResponse("{\"status\":-2}");
                        else callback.onResponse("{\"status\":0}");
                    }
                }else{
                    showDataError();
                }
            }
        });
        bridgeWebView.registerHandler("natShare",new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if(jsonObject != null){
                    // Hands the payload and callback to the view's share flow. natGetFromPrefer
                    // also always answers "1" for this name.
                    viewWeb.startShare(jsonObject, callback);
                }
            }
        });
        bridgeWebView.registerHandler("natShareSysQQ",new JsHandler() {
            @Override
            public void handle(String data, BridgeCallback callback) {
                JSONObject jsonObject = parseJson(data);
                if(jsonObject != null){
                    // Uses the same share call as natShare, so the two names behave alike in this
                    // code; the view tells them apart only by the payload.
                    viewWeb.startShare(jsonObject, callback);
                }
            }
        });
    }
}
