/*
 * Runs the landscape MainActivityH through the same paths MainActivityTest covers, reusing its
 * helpers and base URL. A first launch loads at once under the welcome view, while a later launch
 * waits for the X5 event. The page's events, hide welcome, agree, restart, login info and exit,
 * reach this screen too. resetX5 runs before each test so an X5 answer from an earlier test's App
 * does not carry over.
 */
package com.syrenex.app.ui;

import android.content.Intent;
import android.view.View;

import com.syrenex.app.PageDriver;
import com.syrenex.app.util.FrontService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.base.event.EventDispatcher;
import sdk.core.base.util.SpUtil;

import static com.syrenex.app.ui.MainActivityTest.BASE;
import static com.syrenex.app.ui.MainActivityTest.loadedUrl;
import static com.syrenex.app.ui.MainActivityTest.welcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivityH runs MainActivity's chain in landscape; one test of its load, one of its events. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityHTest {

    @Before
    public void resetStatics() throws Exception {
        PageDriver.resetX5();
    }

    @Test
    public void startupLoadsThePageAndALaterLaunchWaitsForX5() {
        PageDriver<MainActivityH> page = PageDriver.start(MainActivityH.class);
        assertEquals(BASE, page.loadedUrl());
        assertEquals(View.VISIBLE, welcome(page.activity));

        // false means the app has launched before, so the next start waits for X5 instead of
        // loading.
        SpUtil.getInstance().putBoolean("firstlauncherapp", false);
        PageDriver<MainActivityH> later = PageDriver.start(MainActivityH.class);
        // No web view yet, since loading waits for the event below.
        assertNull(later.bridge);
        // Sends event 14 with state 0, as the X5 answer would arrive; the screen stores the state
        // under "x5init" and loads.
        EventDispatcher.getInstance().send(14, 0, 0, null);
        assertEquals(0, SpUtil.getInstance().getInt("x5init", -1));
        // The web view is looked up afresh because it was made after the driver was built.
        assertEquals(BASE, loadedUrl(later.activity));
    }

    @Test
    public void pageEventsReachTheLandscapeScreen() throws Exception {
        PageDriver<MainActivityH> page = PageDriver.start(MainActivityH.class);
        page.call("natHideWelcome", "{}");
        assertEquals(View.GONE, welcome(page.activity));
        page.call("natAgreeProtocol", "{}");
        // Agreement is acknowledged to the page with a message.
        assertEquals("wapPermissionAgree", page.lastMessage().getString("handlerName"));
        SpUtil.getInstance().putString("token", "t1");
        page.call("natRestartApp", "{\"clear_user_token\":true}");
        // The token is emptied to "", not removed, so the null default is not returned.
        assertEquals("", SpUtil.getInstance().getString("token", null));

        page.call("natLoginInfoh5", "{}");
        // natLoginInfoh5 starts FrontService, and natAppExit later finishes the screen and stops
        // it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FrontService.class.getName(), started.getComponent().getClassName());
        page.call("natAppExit", "{}");
        assertTrue(page.activity.isFinishing());
        assertEquals(FrontService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
