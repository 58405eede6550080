package com.ba.keeplive.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ba.keeplive.utils.NotificationUtils;

/**
 * The keep-alive's guard, in a process of its own: LocalService binds it through GuardAidl, and
 * wakeUp brings it to the foreground with the same notification.
 */
public final class RemoteService extends Service {
    /**
     * Takes the notification as plain values and builds it here. Every call re-posts under the
     * shared ID.
     */
    private final GuardAidl.Stub binder = new GuardAidl.Stub() {
        @Override
        public void wakeUp(String title, String discription, int iconRes) {
            startForeground(NotificationUtils.NOTIFICATION_ID, NotificationUtils.createNotification(RemoteService.this, title, discription, iconRes));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub.
        return binder;
    }
}
