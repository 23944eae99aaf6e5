/*
 * Runs as a foreground service holding an ongoing, silent notification that reopens the app's
 * launch activity. Each onStartCommand reads the app name and posts the notification again through
 * startForeground, using an ID picked at random in the constructor. On Android 8+ a channel is
 * created first and deleted in onDestroy; older versions cancel the notification instead.
 */
package com.syrenex.app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.xyouxi.cysh.R;

import base.common.core.app.AppInfoUtils;
import com.syrenex.app.config.AppConfig;

public class FrontService extends Service {
    private NotificationManager notificationManager;
    private String channelId;
    private String appName;
    private final int notificationId;
    private boolean foreground;

    public FrontService() {
        // One channel ID per AppConfig.appId; onDestroy deletes the same ID.
        this.channelId = "xyouxi" + AppConfig.appId;
        // Math.random() * 5000 truncates to 0..4999, so the ID falls between 10000 and 14999 and
        // stays fixed for this service instance.
        this.notificationId = (int) (Math.random() * 5000) + 10000;
    }

    /**
     * If no launch intent exists, setFlags throws a NullPointerException, which is caught, and
     * null is returned. NEW_TASK is needed because the intent is started from outside an activity.
     */
    public Intent getLaunchIntent(Context context, String packageName) {
        if (context != null) {
            try {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return intent;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void startForegroundNotification() {
        Intent launchIntent = this.getLaunchIntent(this.getApplicationContext(), getPackageName());

        // Request code 100 with FLAG_UPDATE_CURRENT updates an existing matching PendingIntent
        // instead of creating a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 100, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, this.channelId);
        builder.setSmallIcon(R.drawable.icon_notification)
                .setLargeIcon(largeIcon)
                .setContentTitle(this.appName)
                .setContentText("游戏正在进行中，点我继续游戏！")
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setDefaults(0)
                .setVibrate(new long[]{0})
                .setSound(null)
                .setOngoing(true);

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8+ the channel must exist before startForeground. Creating a channel that
        // already exists with the same values does nothing, so repeated start commands are
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(this.channelId, "X游戏", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(false);
            //通知铃声禁用震动
            notificationChannel.enableVibration(false);
            //设置震动的模式
            notificationChannel.setVibrationPattern(new long[]{0});
            //禁用声音
            notificationChannel.setSound(null, null);
            // 添加到manager
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = builder.build();
        this.startForeground(this.notificationId, notification);
        this.foreground = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("tag", "service onDestroy()");
        // notificationManager is set only by startForegroundNotification, so a service destroyed
        // before any start command skips cleanup.
        if (this.notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.notificationManager.deleteNotificationChannel(this.channelId);
            } else {
                this.notificationManager.cancel(this.notificationId);
            }
        }

        this.foreground = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("tag", "service onStartCommand()");
        // The app name must be read before building the notification, because it becomes the
        // content title.
        this.appName = AppInfoUtils.getAppInfo(this.getPackageName()).appName;
        startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e("tag", "service onTrimMemory()");
    }
}
