/*
 * Posts and cancels the app's ongoing notification for Manager's onShowNotify and onCancelNotify.
 * showNotifyOngoing builds the notification through getNotificationBuilder and posts it under the
 * caller's ID. cancelNotifyOngoing removes one ID or, for a negative ID, all of the app's
 * notifications. On API 26 and later both paths create the channel named by channelID first, so
 * either call works even before any notification was posted.
 */
package com.ba.keepalivesuit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotifyManager {
    /**
     * 显示通知（普通的通知）
     */
    public static void showNotifyOngoing(Context context,
                                         String channelID,// 消息渠道ID
                                         String channelName,// 消息渠道名称
                                         int ID,// 消息通知ID
                                         String ticker,// 消息通知小tip
                                         String title,// 消息通知标题
                                         String content// 消息通知内容
    ) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID already in use replaces that notification rather than adding a second
        // one.
        notificationManager.notify(ID, getNotificationBuilder(context, channelID, channelName, ticker, title, content).build());
    }

    /**
     * 取消显示通知（普通的通知）
     */
    public static void cancelNotifyOngoing(Context context,
                                           String channelID,// 消息渠道ID
                                           String channelName,// 消息渠道名称
                                           int ID// 消息通知ID，负数时取消全部通知
    ) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel creation matters only on API 26 and later; the channel values have no effect on
        // which notification is cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // ID 0 still cancels a single notification; only values below zero fall through to
        // cancelAll.
        if (ID >= 0) {
            notificationManager.cancel(ID);
        } else {
            notificationManager.cancelAll();
        }
    }


    /**
     * 获取通知构造者（普通的通知）
     */
    private static Notification.Builder getNotificationBuilder(Context context,
                                                               String channelID,
                                                               String channelName,
                                                               String ticker,
                                                               String title,
                                                               String content
    ) {


        // The tap target is PandoraEntry with SINGLE_TOP, so an instance already on top receives
        // the intent instead of a new one being created.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClassName(context.getPackageName(), "io.dcloud.PandoraEntry");
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra("BaKeepaliveSuit", "BaKeepaliveSuit");
        // The request code is fixed at 1 and FLAG_UPDATE_CURRENT is used, so every notification
        // shares one PendingIntent, and the latest extras replace earlier ones. FLAG_IMMUTABLE is
        // required from Android 12 on, where getActivity throws without it or FLAG_MUTABLE.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The builder uses the application context, and autoCancel false keeps the notification
        // after it is tapped.
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext())
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ba_keepalive_icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(false)
                .setOngoing(true) // 常驻通知，不可滑动清除
                .setWhen(System.currentTimeMillis());
        // From API 26 a notification without a valid channel is not shown, so the channel is
        // created and bound before build() is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelID);
        }
        return builder;
    }

}
