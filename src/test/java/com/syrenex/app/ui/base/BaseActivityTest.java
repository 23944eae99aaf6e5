/*
 * Fakes Build.VERSION.SDK_INT as 28, below Android 10, and checks that MainActivity then inflates
 * no web view and shows one tip dialog with a single button. The dialog must survive a pause and
 * resume without being replaced and must ignore back. Its button must close it and finish the
 * activity.
 */
package com.syrenex.app.ui.base;

import android.app.Dialog;
import android.os.Build;
import android.widget.TextView;

import com.syrenex.app.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.xyouxi.cysh.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @After
    public void restoreSdk() {
        // SDK_INT is a static field changed by reflection, so it is set back after each test to
        // keep the fake value from reaching later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void belowQAScreenShowsOneTipDialogWhoseButtonExits() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // OtherCallActivity opens the main screen on any version.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(controller.get().findViewById(R.id.webView));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("退出游戏", ((TextView) tip.findViewById(R.id.singleButton)).getText().toString());
        controller.pause().resume();
        // Same instance: resuming does not open a second tip.
        assertSame(tip, ShadowDialog.getLatestDialog());
        tip.onBackPressed();
        // Back leaves the tip open, so its button is the only way out.
        assertTrue(tip.isShowing());
        tip.findViewById(R.id.singleButton).performClick();
        assertFalse(tip.isShowing());
        assertTrue(controller.get().isFinishing());
    }
}
