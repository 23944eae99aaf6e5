/*
 * Robolectric test that drives MainActivity through PageDriver and checks FrontService's life
 * cycle. A "natLoginInfoh5" page call must start FrontService. The test then builds and starts
 * that service from the captured intent and checks the notification it posts and where a tap on it
 * leads. Destroying the activity must stop the service, and the service's teardown must take the
 * notification away.
 */
package com.syrenex.app.util;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.syrenex.app.PageDriver;
import com.syrenex.app.ui.LanucherActivity;
import com.syrenex.app.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import cn.xyouxi.cysh.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrontServiceTest {

    @Test
    public void gameLoginPostsTheOngoingNotificationWhoseTapOpensTheAppAndTheEndRemovesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        PageDriver<MainActivity> page = PageDriver.startMain();
        page.call("natLoginInfoh5", "{\"gameUid\":\"u1\"}");
        // Robolectric only records this start request and does not run the service. The test
        // therefore builds the service itself from this same intent, so whatever the activity put
        // on it reaches the service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FrontService.class.getName(), start.getComponent().getClassName());
        // startCommand passes flags 0 and start id 1.
        ServiceController<FrontService> service = Robolectric.buildService(FrontService.class, start).create().startCommand(0, 1);

        // get(0) fails with IndexOutOfBoundsException, not an assertion message, when the service
        // posted nothing.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("游戏正在进行中，点我继续游戏！", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Firing the PendingIntent is recorded as an activity start, which the next line reads
        // back.
        notification.contentIntent.send();
        assertEquals(LanucherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Destroying the activity is what must request the stop checked next.
        page.controller.pause().stop().destroy();
        assertEquals(FrontService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so the service is destroyed by hand before the
        // notification check.
        service.destroy();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
