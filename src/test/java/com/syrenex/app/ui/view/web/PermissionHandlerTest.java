/*
 * Robolectric tests for the natReqPermission page call, whose reqType picks what is asked: 1 the
 * phone-state permission, 2 the storage pair, 3 notifications and 4 drawing over other apps.
 * Runtime permissions are requested from the activity and answered later with
 * Fixtures.answerPermissions, while notification and overlay states reply at once. With toSet the
 * matching settings page is started instead, and the state is checked when the activity resumes.
 * Replies for types 1 and 2 are JSON objects with a result field; replies for 3 and 4 are bare
 * numbers.
 */
package com.syrenex.app.ui.view.web;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.syrenex.app.Fixtures;
import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionHandlerTest {
    /**
     * Order matters, because assertArrayEquals compares this with the requested array element by
     * element.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets what NotificationManager reports as notifications enabled for the app.
     */
    private void notifications(boolean enabled) {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(enabled);
    }

    /**
     * This flag decides whether a phone-state refusal counts as a plain refusal or a permanent
     * one; it is set for READ_PHONE_STATE only.
     */
    private void rationale(PageDriver<?> page, boolean show) {
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, show);
    }

    @Test
    public void storageRequestRepliesOneWhenGranted() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Denied first, so the handler has to ask rather than reply that it already holds them.
        shadowOf(app).denyPermissions(STORAGE);
        page.call("natReqPermission", "{\"reqType\":2}");
        assertArrayEquals(STORAGE, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is replied until the permission result arrives.
        assertNull(page.reply());
        Fixtures.answerPermissions(page.activity, true);
        assertEquals("{\"result\":1}", page.reply());
    }

    @Test
    public void phoneStateRefusalsAndAGrantWithNoReadableIdHaveTheirCodes() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Refused while a rationale would be shown gives -1; refused with no rationale gives -2;
        // granted gives -10, since no id can be read here.
        rationale(page, true);
        page.call("natReqPermission", "{\"reqType\":1}");
        Fixtures.answerPermissions(page.activity, false);
        assertEquals("{\"result\":-1}", page.reply());
        rationale(page, false);
        page.call("natReqPermission", "{\"reqType\":1}");
        Fixtures.answerPermissions(page.activity, false);
        assertEquals("{\"result\":-2}", page.reply());
        page.call("natReqPermission", "{\"reqType\":1}");
        Fixtures.answerPermissions(page.activity, true);
        assertEquals("{\"result\":-10}", page.reply());
    }

    @Test
    public void notificationAndOverlayStatesReplyAtOnce() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        // Notifications start enabled, so the first check replies 1, and after disabling it
        // replies -2.
        page.call("natReqPermission", "{\"reqType\":3}");
        assertEquals("1", page.reply());
        notifications(false);
        page.call("natReqPermission", "{\"reqType\":3}");
        assertEquals("-2", page.reply());
        // The overlay permission starts off, replying -2 until ShadowSettings allows it.
        page.call("natReqPermission", "{\"reqType\":4}");
        assertEquals("-2", page.reply());
        ShadowSettings.setCanDrawOverlays(true);
        page.call("natReqPermission", "{\"reqType\":4}");
        assertEquals("1", page.reply());
    }

    @Test
    public void toSetOpensTheSettingsPageAndChecksOnceWhenTheAppResumes() throws Exception {
        PageDriver<MainActivity> page = PageDriver.startMain();
        notifications(false);
        // With notifications off and toSet, the app's notification settings page is started and
        // the reply waits for the return to the activity.
        page.call("natReqPermission", "{\"reqType\":3,\"toSet\":true}");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(page.reply());
        notifications(true);
        // The resume after the settings page runs the deferred check, which now sees notifications
        // enabled.
        page.controller.pause().resume();
        assertEquals("1", page.reply());

        page.call("natReqPermission", "{\"reqType\":4,\"toSet\":true}");
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay settings intent names the app's own application id in a package: uri.
        assertEquals("package:cn.xyouxi.cysh", overlay.getDataString());

        page.call("natReqPermission", "{\"reqType\":1,\"toSet\":true}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        page.controller.pause().resume();
        // Even after the grant the phone-state check replies -10, as it does for a grant from the
        // dialog.
        assertEquals("{\"result\":-10}", page.reply());
        page.bridge.callHandler("mark", "", null);
        // A second resume gives no reply, because the deferred check was used up by the first.
        page.controller.pause().resume();
        assertNull(page.reply());
    }
}
