/*
 * Robolectric tests of the keep-alive library on its own, with no Manager involved. setUp calls
 * startWork, which stores the notification and a listener that logs events, and records a start of
 * LocalService. The helpers then register a RemoteService binder for bindService and run that
 * recorded start by hand. The tests check the start and stop events, rebinding after a dropped
 * guard, and that GuardAidl carries wakeUp across a parceled binder.
 */
package com.ba.keeplive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.ba.keeplive.config.ForegroundNotification;
import com.ba.keeplive.config.KeepLiveService;
import com.ba.keeplive.service.GuardAidl;
import com.ba.keeplive.service.LocalService;
import com.ba.keeplive.service.RemoteService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeepLiveTest {
    /**
     * The order in which the KeepLiveService given to startWork heard onWorking and onStop.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This passes a null click listener, and it overwrites KeepLive's static fields before
        // every test.
        KeepLive.startWork(app, KeepLive.RunMode.ENERGY, new ForegroundNotification("Lock", "Guarding", android.R.drawable.star_on, null), new KeepLiveService() {
            @Override
            public void onWorking() {
                events.add("working");
            }

            @Override
            public void onStop() {
                events.add("stop");
            }
        });
    }

    private RemoteService bindableGuard() {
        RemoteService guard = Robolectric.buildService(RemoteService.class).create().get();
        // Any later bindService call to RemoteService connects to this instance, so a second call
        // swaps in a new guard.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class), guard.onBind(null));
        return guard;
    }

    private ServiceController<LocalService> runLocalService() {
        // Reads the intent that startWork recorded, so it must run once per setUp, before anything
        // else consumes started services.
        ServiceController<LocalService> local = Robolectric.buildService(LocalService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Delivers the guard connection, so wakeUp runs before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return local;
    }

    @Test
    public void theServiceGivenHearsTheWorkStartAndStop() {
        bindableGuard();
        ServiceController<LocalService> local = runLocalService();
        assertEquals(Arrays.asList("working"), events);
        // destroy runs onDestroy, which unbinds the guard and then reports stop.
        local.destroy();
        assertEquals(Arrays.asList("working", "stop"), events);
    }

    @Test
    public void aDroppedGuardIsStartedAndBoundAgain() {
        bindableGuard();
        runLocalService();
        // Clears the recorded starts, so the next started service can only come from bindGuard.
        shadowOf(app).clearStartedServices();
        RemoteService restarted = bindableGuard();

        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        // Plays the guard's process dying, and LocalService reacts by starting and binding the
        // guard again.
        connection.onServiceDisconnected(new ComponentName(app, RemoteService.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RemoteService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The new guard got wakeUp with the stored title once the looper was idled.
        Notification notification = shadowOf(restarted).getLastForegroundNotification();
        assertEquals("Lock", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void guardAidlCarriesWakeUpAcrossProcesses() throws Exception {
        final Object[] received = new Object[3];
        final GuardAidl.Stub guard = new GuardAidl.Stub() {
            @Override
            public void wakeUp(String title, String discription, int iconRes) {
                received[0] = title;
                received[1] = discription;
                received[2] = iconRes;
            }
        };
        // A binder from another process has no local interface, so the call is parceled.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // A plain Binder has no local interface attached, so asInterface returns the proxy
                // and the arguments go through a Parcel to the stub's onTransact.
                return guard.transact(code, data, reply, flags);
            }
        };
        GuardAidl.Stub.asInterface(remote).wakeUp("Lock", "Guarding", 42);
        // The title, text and icon arrive unchanged, in order.
        assertArrayEquals(new Object[]{"Lock", "Guarding", 42}, received);
    }
}
