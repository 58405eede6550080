package com.ba.keeplive.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ba.keeplive.KeepLive;
import com.ba.keeplive.config.ForegroundNotification;
import com.ba.keeplive.utils.NotificationUtils;

/**
 * The keep-alive's foreground service: shows the notification, and keeps RemoteService bound,
 * starting and binding it again whenever its connection drops.
 */
public final class LocalService extends Service {
    private GuardAidl guardAidl;

    /**
     * Each connection wakes the guard. Each drop starts and binds it again, so the guard comes
     * back for as long as this service lives.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            guardAidl = GuardAidl.Stub.asInterface(service);
            wakeUpGuard();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            guardAidl = null;
            bindGuard();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ForegroundNotification notification = KeepLive.foregroundNotification;
        // startForeground comes first because the service was started as a foreground service.
        // KeepLive.foregroundNotification must already be set by startWork.
        startForeground(NotificationUtils.NOTIFICATION_ID, NotificationUtils.createNotification(this, notification.getTitle(), notification.getDescription(), notification.getIconRes()));
        // When already bound, wake the guard again so it shows the current notification.
        if (guardAidl == null) {
            bindGuard();
        } else {
            wakeUpGuard();
        }
        if (KeepLive.keepLiveService != null) {
            KeepLive.keepLiveService.onWorking();
        }
        // The notification is held in this process only, so the app starts the work again after
        // the process dies; the system does not restart the service without it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding doesn't stop the guard, because it was also started.
        unbindService(connection);
        if (KeepLive.keepLiveService != null) {
            KeepLive.keepLiveService.onStop();
        }
    }

    private void bindGuard() {
        Intent intent = new Intent(this, RemoteService.class);
        // Starting as well as binding keeps the guard running after an unbind.
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    private void wakeUpGuard() {
        ForegroundNotification notification = KeepLive.foregroundNotification;
        try {
            // A RemoteException is logged only.
            guardAidl.wakeUp(notification.getTitle(), notification.getDescription(), notification.getIconRes());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
