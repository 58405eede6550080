/*
 * Receives the broadcast sent by a tap on the keep-alive notification and passes that broadcast's
 * context and intent on to the click listener held in KeepLive's static notification.
 */
package com.ba.keeplive.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ba.keeplive.KeepLive;

/**
 * Takes a tap on the keep-alive notification to the ForegroundNotificationClickListener.
 */
public final class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Both values may be null, before startWork has run in this process or when no listener
        // was given, and the tap is then dropped.
        if (KeepLive.foregroundNotification != null && KeepLive.foregroundNotification.getForegroundNotificationClickListener() != null) {
            KeepLive.foregroundNotification.getForegroundNotificationClickListener().foregroundNotificationClick(context, intent);
        }
    }
}
