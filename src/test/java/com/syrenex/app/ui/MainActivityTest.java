/*
 * Tests MainActivity's startup chain and the page's events on it: permissions, the app key check,
 * the X5 wait on later launches, the URL carrying the device report, the welcome view's timing,
 * back handling and restart. Each test first resets the X5 state, TimeUtil's cached welcome list
 * and the event listeners, because these statics outlive a test within the run. The static helpers
 * are package-visible so MainActivityHTest reuses them.
 */
package com.syrenex.app.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.config.DeviceConfig;
import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.util.FrontService;
import com.syrenex.app.util.TimeUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import app.core.base.event.EventDispatcher;
import cn.xyouxi.cysh.R;
import sdk.core.base.util.SpUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL loaded when no report is added; tests compare against it or strip it off to read the
     * report.
     */
    static final String BASE = "http://127.0.0.1:8080/index.html?data=";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStatics() throws Exception {
        PageDriver.resetX5();
        // Clears the cached list so each test reads welcome settings from its own preferences.
        ReflectionHelpers.setStaticField(TimeUtil.class, "welcomeCfgList", null);
        PageDriver.resetEvents();
    }

    static int welcome(Activity activity) {
        return activity.findViewById(R.id.viewWel).getVisibility();
    }

    /** The page fails to load, as the web view reports it: an error, then the load's end. */
    static void failLoad(PageDriver<?> page) {
        WebView inner = (WebView) page.bridge.getView();
        // An error for BASE followed by onPageFinished, the order in which a failing load is
        // reported.
        shadowOf(inner).getWebViewClient().onReceivedError(inner, -2, "offline", BASE);
        shadowOf(inner).getWebViewClient().onPageFinished(inner, BASE);
        ShadowLooper.idleMainLooper();
    }

    /** What the screen's web view loads, found afresh: it is made when the page first loads. */
    static String loadedUrl(Activity activity) {
        TbsBridgeWebView bridge = activity.findViewById(R.id.webView);
        return shadowOf((WebView) bridge.getView()).getLastLoadedUrl();
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.titleView)).getText().toString();
    }

    private void assertServiceStopped() {
        // Takes the oldest stopped-service record, so each call checks one stop.
        assertEquals(FrontService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startupLoadsThePageUnderTheWelcomeUntilThePageHidesIt() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        assertEquals(BASE, page.loadedUrl());
        assertEquals(View.VISIBLE, welcome(page.activity));
        // The welcome view hides only when the page asks.
        page.call("natHideWelcome", "{}");
        assertEquals(View.GONE, welcome(page.activity));
    }

    @Test
    public void missingAppKeyShowsTheDataErrorDialogWhoseButtonExitsUnlessVerificationIsOff() {
        // An empty key makes the screen show the error dialog instead of creating the web view.
        AppConfig.appKey = "";
        PageDriver<MainActivity> page = PageDriver.startMain();
        assertNull(page.bridge);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("获取游戏相关数据错误，请求联系开发者", title(dialog));
        // Back does not close this dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.singleButton).performClick();
        // The button both finishes the screen and stops FrontService.
        assertTrue(page.activity.isFinishing());
        assertServiceStopped();

        // With verification off, an empty key no longer blocks loading.
        DeviceConfig.verifyRequired = false;
        assertEquals(BASE, PageDriver.startMain().loadedUrl());
    }

    @Test
    public void startupWaitsForTheStoragePermissionsAndAsksAgainOnTheNextResume() {
        // Nothing is granted here, unlike in PageDriver.start, so the screen has to ask.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        Fixtures.answerPermissions(activity, false);
        // A denial leaves the screen without a web view.
        assertNull(activity.findViewById(R.id.webView));

        // Pausing and resuming makes the screen ask again, and granting then loads the page.
        controller.pause().resume();
        Fixtures.answerPermissions(activity, true);
        assertEquals(BASE, loadedUrl(activity));
    }

    @Test
    public void aLoadedPageMakesLaterLaunchesWaitUpToTwoSecondsForX5() {
        PageDriver<MainActivity> first = PageDriver.startMain();
        WebView inner = (WebView) first.bridge.getView();
        // Finishing a load stores firstlauncherapp as false, so the next launch waits for X5.
        shadowOf(inner).getWebViewClient().onPageFinished(inner, BASE);
        assertFalse(SpUtil.getInstance().getBoolean("firstlauncherapp", true));

        PageDriver<MainActivity> page = PageDriver.startMain();
        assertNull(page.bridge);
        // After 2 s on the looper's clock without an X5 event, the page loads anyway.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(BASE, loadedUrl(page.activity));
        // Once x5InitState is set, even to 0, a later launch loads at once.
        AppConfig.x5InitState = 0;
        assertEquals(BASE, PageDriver.startMain().loadedUrl());
    }

    @Test
    public void agreedProtocolAppendsTheDeviceReportToTheBaseUrl() throws Exception {
        SpUtil.getInstance().putBoolean("userHasAgreeProtocol", true);
        String url = PageDriver.startMain().loadedUrl();
        assertTrue(url.startsWith(BASE));
        // The part after BASE is URL-encoded Base64 of JSON, and flag 0 is Base64.DEFAULT.
        String report = new String(Base64.decode(URLDecoder.decode(url.substring(BASE.length()), "UTF-8"), 0), "UTF-8");
        assertEquals("cn.xyouxi.cysh", new JSONObject(report).getString("PackageName"));
    }

    @Test
    public void afterAFailedLoadTheWelcomeStaysForTheLoginsWelcomeTime() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // A single welcome setting, open at both ends, with a show time of 5 s.
        page.call("natLoginInfoh5", "{\"welcomeCfgList\":[{\"start_time\":0,\"end_time\":0,\"show_time\":5}]}");
        // As on a later launch, the saved login data is read back.
        ReflectionHelpers.setStaticField(TimeUtil.class, "welcomeCfgList", null);
        failLoad(page);
        // The 5 s are counted from the process start.
        ShadowLooper.idleMainLooper(4990 - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, welcome(page.activity));
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, welcome(page.activity));
    }

    @Test
    public void backOnTheWelcomeAsksToExitWhereCancelAndBackCloseAndExitExits() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Back while the welcome shows asks whether to exit.
        page.activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出吗?", title(dialog));
        assertEquals("取消", ((TextView) dialog.findViewById(R.id.firstButton)).getText().toString());
        // The first button cancels and closes the dialog.
        dialog.findViewById(R.id.firstButton).performClick();
        assertFalse(dialog.isShowing());
        page.activity.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        // Back on the dialog closes it without exiting.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertFalse(page.activity.isFinishing());

        page.activity.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("退出", ((TextView) dialog.findViewById(R.id.secondButton)).getText().toString());
        // The second button finishes the screen and stops the service.
        dialog.findViewById(R.id.secondButton).performClick();
        assertTrue(page.activity.isFinishing());
        assertServiceStopped();
    }

    @Test
    public void backOnTheLoadedPageGoesToThePageUnlessLoadingAndAsksToExitWhenOffline() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        page.call("natHideWelcome", "{}");
        page.activity.onBackPressed();
        JSONObject back = page.lastMessage();
        // Once the welcome is hidden, back is forwarded to the page as wapClickBack.
        assertEquals("wapClickBack", back.getString("handlerName"));
        page.call("natShowLoading", "{}");
        page.activity.onBackPressed();
        // While loading shows, back sends nothing, so the last message is unchanged.
        assertEquals(back.toString(), page.lastMessage().toString());
        page.call("natHideLoading", "{}");
        page.activity.onBackPressed();
        // After natHideLoading, back sends again with a new callback id.
        assertFalse(back.getString("callbackId").equals(page.lastMessage().getString("callbackId")));

        // After a failed load, back asks to exit instead of going to the page.
        failLoad(page);
        Dialog before = ShadowDialog.getLatestDialog();
        page.activity.onBackPressed();
        // A new dialog object, not the one from before.
        assertTrue(ShadowDialog.getLatestDialog() != before);
        assertEquals("确定要退出吗?", title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void x5InitEventStoresItsStateAndLoadsTheWaitingPage() {
        SpUtil.getInstance().putBoolean("firstlauncherapp", false);
        PageDriver<MainActivity> page = PageDriver.startMain();
        assertNull(page.bridge);
        // State 1 is kept both in AppConfig and under "x5init" in preferences.
        EventDispatcher.getInstance().send(14, 1, 0, null);
        assertEquals(1, AppConfig.x5InitState);
        assertEquals(1, SpUtil.getInstance().getInt("x5init", -1));
        assertEquals(BASE, loadedUrl(page.activity));
    }

    @Test
    public void restartFromThePageResetsTokenOrCookiesClosesOtherScreensAndReArmsTheLoad() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // A second screen is open when the page asks to restart.
        Activity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "a.html")).setup().get();
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(BASE, "sid=1");
        SpUtil.getInstance().putString("token", "t1");
        // clear_user_token empties the token and finishes other screens, but cookies stay.
        page.call("natRestartApp", "{\"clear_user_token\":true}");
        assertTrue(web.isFinishing());
        assertEquals("", SpUtil.getInstance().getString("token", null));
        assertEquals("sid=1", cookies.getCookie(BASE));

        SpUtil.getInstance().putString("token", "t2");
        // clear_webview_cache removes the cookies and keeps the token.
        page.call("natRestartApp", "{\"clear_webview_cache\":true}");
        assertEquals("t2", SpUtil.getInstance().getString("token", null));
        assertNull(cookies.getCookie(BASE));

        // After another URL is loaded, event 14 brings BASE back, so restart armed the load to
        // wait for the X5 event again.
        page.bridge.loadUrl("about:blank");
        EventDispatcher.getInstance().send(14, 1, 0, null);
        assertEquals(BASE, page.loadedUrl());
    }

    @Test
    public void agreeingOnThePageTellsThePageWithoutReloading() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Agreement is stored and announced to the page, and the loaded URL stays BASE without a
        // reload.
        page.call("natAgreeProtocol", "{}");
        assertTrue(SpUtil.getInstance().getBoolean("userHasAgreeProtocol", false));
        assertEquals("wapPermissionAgree", page.lastMessage().getString("handlerName"));
        assertEquals(BASE, page.loadedUrl());
    }
}
