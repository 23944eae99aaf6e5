/*
 * Exercises the page bridge's app-level calls against Robolectric screens and checks what each
 * call leaves behind. Each test opens the main screen with PageDriver.startMain and sends a named
 * call with its data through page.call. It then reads page.reply() as JSON, or inspects
 * Robolectric shadows for started intents, WebView reloads and the preference store. Static flags
 * such as AppConfig.hasGameLogin outlive a single screen, so a test sets a flag to the opposite
 * value first when it asserts that a call changes it.
 */
package com.syrenex.app.ui.view.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.config.AppConfig;
import com.syrenex.app.ui.MainActivity;
import com.syrenex.app.ui.WebActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import sdk.core.base.util.SpUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page's system and app calls: pages, exit, other apps, preferences, network type, reload,
 * restart, the X5 question and the page's dev-environment question.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeAppHandlersTest {

    /**
     * Opens a WebActivity with url "/sub" and animType 1 as extras, giving a second screen above
     * main so that exit can be seen closing both.
     */
    private static PageDriver<WebActivity> startWebPage() {
        return PageDriver.open(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", "/sub").putExtra("animType", 1));
    }

    /**
     * getNextStartedActivity takes intents from a queue, so each call returns the next intent
     * after the last one read, not necessarily the newest one.
     */
    private static Intent started(PageDriver<MainActivity> page) {
        return shadowOf(page.activity).getNextStartedActivity();
    }

    /**
     * Parses the last reply as JSON and reads one int from it, so it throws if the reply is
     * missing or lacks the key.
     */
    private static int state(PageDriver<MainActivity> page, String key) throws Exception {
        return new JSONObject(page.reply()).getInt(key);
    }

    @Test
    public void appExitClearsTheGameLoginAndClosesEveryScreen() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        PageDriver<WebActivity> sub = startWebPage();
        WebActivity web = sub.activity;
        // The flag is set true first so that the assertFalse below proves natAppExit cleared it
        // rather than finding it already false.
        AppConfig.hasGameLogin = true;
        sub.call("natAppExit", "");
        assertFalse(AppConfig.hasGameLogin);
        assertTrue(web.isFinishing());
        // Finishing the main screen as well as the sub screen shows the exit reaches every open
        // screen, not just the caller.
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void installedAppsAreAskedOpenedAndUninstalled() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Fixtures.install registers the package so the bridge can find a launcher for it; the
        // class checked below is the package name plus ".Main".
        Fixtures.install("com.example.game");
        // Replies state 1 for the registered package and 0 for one that was never installed.
        page.call("natAppIsInstalled", "{\"package\":\"com.example.game\"}");
        assertEquals(1, state(page, "state"));
        page.call("natAppIsInstalled", "{\"package\":\"com.example.none\"}");
        assertEquals(0, state(page, "state"));

        page.call("natOpenApp", "{\"package\":\"com.example.game\"}");
        assertEquals(1, state(page, "result"));
        assertEquals("com.example.game.Main", started(page).getComponent().getClassName());
        // Opening an absent package replies result 0, and the test reads no intent afterwards
        // because none is expected.
        page.call("natOpenApp", "{\"package\":\"com.example.none\"}");
        assertEquals(0, state(page, "result"));

        // Uninstall asks the system delete screen for the package, with the package name in a
        // "package:" URI as its data.
        page.call("natUninstallApp", "{\"package\":\"com.example.game\"}");
        Intent uninstall = started(page);
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.game", uninstall.getDataString());
    }

    @Test
    public void wechatAndQqOpenWhenInstalled() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Empty data and "{}" are both accepted, and before either package is installed both calls
        // reply result 0.
        page.call("natOpenWechat", "");
        assertEquals(0, state(page, "result"));
        page.call("natOpenQQ", "{}");
        assertEquals(0, state(page, "result"));

        Fixtures.install("com.tencent.mm");
        Fixtures.install("com.tencent.mobileqq");
        page.call("natOpenWechat", "");
        assertEquals(1, state(page, "result"));
        assertEquals("com.tencent.mm.Main", started(page).getComponent().getClassName());
        // With a url field the call opens that URI as the intent's data; without one (the "{}"
        // call below) it falls back to the installed app's launcher.
        page.call("natOpenQQ", "{\"url\":\"mqqapi://card/show\"}");
        assertEquals(1, state(page, "result"));
        assertEquals("mqqapi://card/show", started(page).getDataString());
        page.call("natOpenQQ", "{}");
        assertEquals("com.tencent.mobileqq.Main", started(page).getComponent().getClassName());
    }

    @Test
    public void openBrowserViewsTheUrl() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        page.call("natOpenBrowser", "{\"url\":\"https://example.com/a\"}");
        assertEquals(1, state(page, "result"));
        Intent intent = started(page);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());
    }

    @Test
    public void preferencesAreKeptUnderWebPrefixAndShareKeysAnswerOne() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // The value holds escaped quotes, so the string the handler receives is v "1"; it is
        // stored under "web_" plus the key and read back unchanged.
        page.call("natSaveToPrefer", "{\"key\":\"k\",\"value\":\"v \\\"1\\\"\"}");
        assertEquals("v \"1\"", SpUtil.getInstance().getString("web_k", ""));
        page.call("natGetFromPrefer", "{\"key\":\"k\"}");
        assertEquals("v \"1\"", new JSONObject(page.reply()).getString("value"));
        // This share key answers "1" even though nothing was saved under it.
        page.call("natGetFromPrefer", "{\"key\":\"natShareSysQQ\"}");
        assertEquals("1", new JSONObject(page.reply()).getString("value"));
        // A request with no key answers an empty string instead of failing.
        page.call("natGetFromPrefer", "{}");
        assertEquals("", new JSONObject(page.reply()).getString("value"));
    }

    @Test
    public void networkTypeIsTheOrdinal() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi network; for that network the reply's type is
        // 1.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        page.call("natGetNetworkType", "");
        assertEquals(1, state(page, "type"));
    }

    @Test
    public void webReloadReloadsThePage() {
        PageDriver<MainActivity> page = PageDriver.startMain();
        ShadowWebView web = shadowOf((android.webkit.WebView) page.bridge.getView());
        // Compares with the count before the call, so any reload made while the screen started
        // does not affect the result.
        int before = web.getReloadInvocations();
        page.call("natWebReload", "");
        assertEquals(before + 1, web.getReloadInvocations());
    }

    @Test
    public void x5AndDevQuestions() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // onIsX5 replies the bare string "0", not a JSON object, so it is compared as text.
        page.call("onIsX5", "");
        assertEquals("0", page.reply());
        // Fetches the JavaScript interface registered under "xyxwebjs" so isOpenDev can be called
        // directly and its int result checked.
        ViewWeb.WebJsInterface js = (ViewWeb.WebJsInterface)
                shadowOf((android.webkit.WebView) page.bridge.getView()).getJavascriptInterface("xyxwebjs");
        ApplicationInfo info = page.activity.getApplicationInfo();
        // isOpenDev answers -2 while the debuggable flag is clear and 1 once it is set.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(-2, js.isOpenDev());
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(1, js.isOpenDev());
        // Clears the flag again so later code in this test sees the app as not debuggable.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }
}
