/*
 * The static start and open methods take an activity through Robolectric's full lifecycle, idle
 * the main looper and wrap the result. The constructor finds the bridge by its view id; it is null
 * when the screen has not made its web view yet, and tests check for that. The static resets clear
 * state that lasts the whole run, the dispatcher's callbacks and the X5 state, and belong before a
 * screen starts. Messages to the page are recovered by parsing the last script run on the
 * underlying android WebView.
 */
package com.syrenex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.syrenex.app.config.AppConfig;
import com.syrenex.app.jsbridge.TbsBridgeWebView;
import com.syrenex.app.ui.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.core.base.event.EventDispatcher;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper that plays the page's part: it starts a screen as the app does, calls the bridge's
 * page-facing entry as a page script would and reads what the bridge handed the web view for the
 * page.
 */
public final class PageDriver<T extends Activity> {

    public final ActivityController<T> controller;
    public final T activity;
    /**
     * Null while the screen is still waiting, for X5 or for permissions, to create its web view.
     */
    public final TbsBridgeWebView bridge;

    private PageDriver(ActivityController<T> controller) {
        this.controller = controller;
        this.activity = controller.get();
        // Found once, so a web view added later is missed here; MainActivityTest.loadedUrl
        // searches again for that case.
        this.bridge = activity.findViewById(cn.xyouxi.cysh.R.id.webView);
    }

    /**
     * MainActivity after its startup chain, with the startup permissions granted: the page loaded.
     */
    public static PageDriver<MainActivity> startMain() {
        return start(MainActivity.class);
    }

    public static <T extends Activity> PageDriver<T> start(Class<T> activityClass) {
        // Drops listeners left by earlier tests' screens before this screen registers its own.
        resetEvents();
        // Granting the storage permissions ahead lets startup go straight on to loading.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return open(activityClass, null);
    }

    /** Starts the screen with this intent (null: its own) and runs the main looper. */
    public static <T extends Activity> PageDriver<T> open(Class<T> activityClass, Intent intent) {
        // setup() runs the whole lifecycle from create through resume to visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Runs the work the lifecycle posted, so the startup chain is done before the driver is
        // returned.
        ShadowLooper.idleMainLooper();
        return new PageDriver<>(controller);
    }

    /**
     * Static for the whole run, like the X5 answer it tracks; set once that answer has been seen.
     */
    private static boolean x5Answered;

    /**
     * X5 init answers once in a sandbox, some time after the first App starts: the first call
     * waits for that answer (App keeps it in AppConfig), so it lands in no later test. Then the
     * state is "not answered" again.
     */
    public static void resetX5() throws Exception {
        if (!x5Answered) {
            // -1 means no answer yet; Fixtures.await fails with "timed out" after about 10 s.
            Fixtures.await(() -> AppConfig.x5InitState != -1);
            x5Answered = true;
        }
        // Set back to -1 on every call, so each test starts as if X5 had not answered.
        AppConfig.x5InitState = -1;
    }

    /**
     * The dispatcher is one object for the whole test run: screens of earlier tests are dropped.
     */
    public static void resetEvents() {
        // The private "callbacks" list is read by reflection; List<?> still allows clear().
        List<?> callbacks = ReflectionHelpers.getField(EventDispatcher.getInstance(), "callbacks");
        callbacks.clear();
    }

    /**
     * Calls the native handler as the page does, with callback id "cb", and runs the main looper.
     */
    public void call(String handlerName, String data) {
        // The fixed id "cb" lets reply() tell the answer to this call apart from other messages.
        bridge.handlePageCall(handlerName, data, "cb");
        ShadowLooper.idleMainLooper();
    }

    /**
     * The last message the bridge sent the page, or null.
     */
    public JSONObject lastMessage() throws Exception {
        // Only the last evaluated script is kept, so a later message hides an earlier one.
        String script = shadowOf((android.webkit.WebView) bridge.getView()).getLastEvaluatedJavascript();
        if (script == null) {
            return null;
        }
        // Takes the text between the first '(' and the last ')', the script's single argument: a
        // quoted, escaped JS string.
        String quoted = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        // Wrapping it as the value of "m" lets JSONObject undo the string escapes, and the
        // unescaped text is then parsed as the message.
        return new JSONObject(new JSONObject("{\"m\":" + quoted + "}").getString("m"));
    }

    /**
     * The reply the page got for the last call, or null when it got none.
     */
    public String reply() throws Exception {
        JSONObject message = lastMessage();
        // Gives null when there is no message or its responseId is not "cb", and "" when
        // responseData is absent.
        return message != null && "cb".equals(message.optString("responseId")) ? message.optString("responseData") : null;
    }

    /**
     * The URL the web view last loaded.
     */
    public String loadedUrl() {
        return shadowOf((android.webkit.WebView) bridge.getView()).getLastLoadedUrl();
    }
}
