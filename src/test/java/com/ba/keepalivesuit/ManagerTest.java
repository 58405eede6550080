/*
 * Robolectric tests that drive each public Manager call the way the script side would, through a
 * RecordingCallback. Each test then checks what the call started or posted: settings activities,
 * battery state, the keep-alive services with their notification, and plain notifications. setUp
 * gives Manager a UniSDKInstance around a real Activity, so activities that Manager starts are
 * recorded on that Activity's shadow.
 */
package com.ba.keepalivesuit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.ba.keeplive.service.LocalService;
import com.ba.keeplive.service.RemoteService;
import com.nornenex.lock.RecordingCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private final RecordingCallback callback = new RecordingCallback();
    private Application app;
    private Activity activity;
    private Manager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new Manager();
        // Manager takes its Activity from this field, and aContextThatIsNotAnActivityFails
        // replaces it to test the failure path.
        manager.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /**
     * Reads the ok flag in the result that the callback received last.
     */
    private void assertOk() {
        assertEquals(true, callback.last().get("ok"));
    }

    @Test
    public void requestIgnoreBatteryAsksForThisPackage() {
        manager.requestIgnoreBattery(callback);
        assertOk();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        // The request names this app's own package through a package: URI.
        assertEquals("package:com.nornenex.lock", intent.getDataString());
    }

    @Test
    public void goIgnoreBatteryOpensTheList() {
        manager.goIgnoreBattery(callback);
        assertOk();
        assertEquals("com.android.settings.Settings$HighPowerApplicationsActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void isIgnoringBatteryReadsPowerManager() {
        manager.isIgnoringBattery(callback);
        assertEquals(false, ((Map) callback.last().get("data")).get("isIgnoring"));
        // The answer follows the PowerManager shadow: false by default, then true once this
        // package is marked as exempt.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.nornenex.lock", true);
        manager.isIgnoringBattery(callback);
        assertEquals(true, ((Map) callback.last().get("data")).get("isIgnoring"));
    }

    @Test
    public void onAutoStartOpensTheMakersPageOrAppDetails() {
        // The default Robolectric maker has no entry in AutoStartManager's switch, so the app
        // details page opens.
        manager.onAutoStart(callback);
        assertOk();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.nornenex.lock"), details.getData());

        // The maker now has an entry, so the maker's own component is started.
        ShadowBuild.setManufacturer("Xiaomi");
        manager.onAutoStart(callback);
        assertEquals("com.miui.securitycenter", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        // The maker's page is not installed: the app's details page opens instead.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity throw for any intent that nothing resolves.
        // The maker's component stays unresolved, so AutoStartManager falls back; this ResolveInfo
        // lets the details intent itself succeed.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        // The intent from the first call is reused as the lookup key, since the fallback builds an
        // equal intent.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        manager.onAutoStart(callback);
        assertOk();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void onKeepRunsTheForegroundServiceAndItsGuard() throws Exception {
        // A created guard whose binder is handed out for any bindService call to RemoteService,
        // standing in for the guard's own process.
        ServiceController<RemoteService> guard = Robolectric.buildService(RemoteService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class), guard.get().onBind(null));

        // Only the content is given, so the notification title and icon come from Manager's
        // defaults, checked below.
        manager.onKeep(JSONObject.parseObject("{\"content\":\"Guarding the lock\"}"), callback);
        assertOk();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocalService.class.getName(), start.getComponent().getClassName());
        // The started intent has to be run by hand, because Robolectric only records
        // startForegroundService calls.
        ServiceController<LocalService> local = Robolectric.buildService(LocalService.class, start).create().startCommand(0, 1);
        // Idling the main looper delivers onServiceConnected, which calls wakeUp on the guard;
        // without it, the guard would have no notification.
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(local.get()).getLastForegroundNotification();
        assertEquals("Ba-KeepAlive", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Guarding the lock", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ba_keepalive_icon, notification.getSmallIcon().getResId());
        // The guard received the same text over GuardAidl.
        assertEquals("Guarding the lock", shadowOf(guard.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // A tap goes through the library's receiver to Manager's listener.
        notification.contentIntent.send();
        // Delivers the broadcast to NotificationClickReceiver, which calls Manager's listener, and
        // that listener starts the entry activity checked below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("io.dcloud.PandoraEntry", launch.getComponent().getClassName());
        assertEquals("BaKeepaliveSuit", launch.getStringExtra("BaKeepaliveSuit"));

        // A second call re-posts with the new notification, in both services.
        manager.onKeep(JSONObject.parseObject("{\"title\":\"Lock\",\"content\":\"Again\"}"), callback);
        // LocalService already holds the guard's interface, so startCommand calls wakeUp directly,
        // and no looper idle is needed before the asserts.
        local.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("Lock", shadowOf(local.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Again", shadowOf(guard.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void onShowNotifyAndOnCancelNotify() {
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // The first call gives every field and ID 7, and the second call below leaves out
        // channelId and content.
        manager.onShowNotify(JSONObject.parseObject("{\"channelId\":\"door\",\"ID\":7,\"ticker\":\"tick\",\"title\":\"Door\",\"content\":\"Opened\"}"), callback);
        assertOk();
        manager.onShowNotify(JSONObject.parseObject("{\"ID\":8,\"ticker\":\"\",\"title\":\"Window\"}"), callback);
        Notification notification = shadowOf(notificationManager).getNotification(7);
        assertEquals("door", notification.getChannelId());
        assertEquals("tick", notification.tickerText.toString());
        assertEquals("Door", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Opened", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // An empty ticker takes the given title.
        assertEquals("Window", shadowOf(notificationManager).getNotification(8).tickerText.toString());

        // Cancelling ID 7 leaves only ID 8.
        manager.onCancelNotify(JSONObject.parseObject("{\"ID\":7}"), callback);
        assertOk();
        assertEquals(1, shadowOf(notificationManager).size());
        // An ID of -1 cancels the rest, as the count dropping to 0 shows.
        manager.onCancelNotify(JSONObject.parseObject("{\"ID\":-1}"), callback);
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void aContextThatIsNotAnActivityFails() {
        // An Application is not an Activity, so the call reports ok false and posts nothing, even
        // with null options.
        manager.mUniSDKInstance = new UniSDKInstance(app);
        manager.onShowNotify(null, callback);
        assertFalse((Boolean) callback.last().get("ok"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
