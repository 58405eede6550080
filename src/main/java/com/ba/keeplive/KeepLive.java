package com.ba.keeplive;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ba.keeplive.config.ForegroundNotification;
import com.ba.keeplive.config.KeepLiveService;
import com.ba.keeplive.service.LocalService;

/**
 * Starts the keep-alive: LocalService goes to the foreground with the notification and keeps its
 * guard, RemoteService, running in a process of its own.
 */
public final class KeepLive {
    public enum RunMode {
        ENERGY
    }

    // Read by LocalService and NotificationClickReceiver in this process.
    public static ForegroundNotification foregroundNotification;
    public static KeepLiveService keepLiveService;

    /**
     * Both fields are set before the service starts, because LocalService.onStartCommand reads the
     * notification at once. From O the service must call startForeground soon after it starts,
     * which it does first. A second call replaces both and re-posts.
     */
    public static void startWork(Context application, RunMode runMode, ForegroundNotification foregroundNotification, KeepLiveService keepLiveService) {
        KeepLive.foregroundNotification = foregroundNotification;
        KeepLive.keepLiveService = keepLiveService;
        Intent intent = new Intent(application, LocalService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            application.startForegroundService(intent);
        } else {
            application.startService(intent);
        }
    }
}
