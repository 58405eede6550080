/*
 * Builds the ongoing notification that both keep-alive services pass to startForeground; a tap
 * fires a broadcast to NotificationClickReceiver. From Android 8.0 on, the method first creates
 * its low-importance channel and ties the notification to it.
 */
package com.ba.keeplive.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ba.keeplive.receiver.NotificationClickReceiver;

/**
 * Builds the keep-alive notification; both services post it under one ID, so one shows.
 */
public class NotificationUtils {
    public static final int NOTIFICATION_ID = 13691;
    private static final String CHANNEL_ID = "keeplive";

    public static Notification createNotification(Context context, String title, String text, int iconRes) {
        Intent intent = new Intent(context, NotificationClickReceiver.class);
        // Request code 0 with the same explicit intent yields one shared PendingIntent for every
        // call. FLAG_UPDATE_CURRENT reuses that PendingIntent, and FLAG_IMMUTABLE stops its holder
        // from altering the intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose ID already exists adds no second channel, so calling this
            // for each notification does no harm.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL_ID);
        }
        return builder.build();
    }
}
