/*
 * Covers the launcher screens. LanucherActivity and OtherCallActivity both finish and start the
 * main screen, portrait or landscape depending on the "XYOUXI_Orientation" meta-data. With SDK_INT
 * 28, LanucherActivity shows a dialog with one button instead of starting anything. An X5 answer
 * that arrives during App startup lets MainActivity load at once. Tests change SDK_INT and the
 * app's meta-data in place, so SDK_INT is put back after each test.
 */
package com.syrenex.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.config.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.xyouxi.cysh.R;
import sdk.core.base.util.SpUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so a lowered value would otherwise reach the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    private static Bundle metaData() {
        // Returns the live meta-data bundle of the app's own package info, so a change to it is
        // what the launchers read next.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData;
    }

    /** Starts the launcher class and returns the screen it opened; it must have finished. */
    private static String opened(Class<? extends Activity> launcher) {
        // The launcher must finish and start its target within setup().
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void launcherOpensTheMainScreenTheOrientationNames() {
        assertEquals(MainActivity.class.getName(), opened(LanucherActivity.class));
        assertEquals(MainActivity.class.getName(), opened(OtherCallActivity.class));
        // With "2", both launchers open MainActivityH instead of MainActivity.
        metaData().putString("XYOUXI_Orientation", "2");
        assertEquals(MainActivityH.class.getName(), opened(LanucherActivity.class));
        assertEquals(MainActivityH.class.getName(), opened(OtherCallActivity.class));
    }

    @Test
    public void belowQTheLauncherShowsTheExitOnlyDialogWhoseButtonFinishes() {
        // SDK level 28 takes the launcher into its dialog branch, so no screen is started.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Activity activity = Robolectric.buildActivity(LanucherActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("温馨提示", ((TextView) dialog.findViewById(R.id.titleView)).getText().toString());
        // Back is ignored; only the button closes the dialog and finishes the activity.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.singleButton).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    /**
     * X5 init answers once in a sandbox; the config gives this test a sandbox of its own, so its
     * App's init answers here, before any screen listens.
     */
    @Test
    @Config(instrumentedPackages = "com.syrenex.app.App")
    public void theX5ResultOfTheStartIsKeptSoALaterLaunchLoadsWithoutWaiting() throws Exception {
        // This sandbox's App answers while the test waits, and with no resetX5 call the answer is
        // kept.
        Fixtures.await(() -> AppConfig.x5InitState != -1);
        // false marks a later launch, which otherwise waits for X5.
        SpUtil.getInstance().putBoolean("firstlauncherapp", false);
        // Loads at once because x5InitState is already set.
        assertEquals(MainActivityTest.BASE, PageDriver.startMain().loadedUrl());
    }
}
