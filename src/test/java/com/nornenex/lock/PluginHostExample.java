/*
 * Drives two uni-app modules the way a page's script would, inside Robolectric's Android: the
 * keep-alive Manager first, then the BluetoothSlavePlugin. Each module gets a UniSDKInstance
 * wrapping one shared Activity before any of its methods is called. Robolectric shadows play the
 * system by binding services, running started services, holding notifications and acting as a
 * central against the GATT server. Every callback prints its method name and payload as JSON, and
 * the test prints what the shadows recorded after each step.
 */
package com.nornenex.lock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ba.keepalivesuit.Manager;
import com.ba.keeplive.service.LocalService;
import com.ba.keeplive.service.RemoteService;
import com.belrira.project.uniplugin.bluetooth.slave.BluetoothSlave;
import com.belrira.project.uniplugin.bluetooth.slave.BluetoothSlavePlugin;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * The start: does the uni-app host's part for both modules in Robolectric's Android. It hands an
 * Activity to each module, calls their JS methods as a page's script would, prints what the
 * callbacks get and what Android then holds. Run: mvn -B test -Dtest=PluginHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {
    /**
     * The service and characteristic UUIDs are built into the addService, startAdvertising and
     * sendData JSON and are parsed again to look up the characteristic on the server, so both uses
     * must stay equal.
     */
    private static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /**
     * invokeAndKeepAlive delegates to invoke, so one-shot and kept-alive results print the same
     * way, for example "onKeep -> {...}".
     */
    private static UniJSCallback print(final String method) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(method + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the Activity through create, start and resume, so it can start activities
        // and its shadow can record them.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("== keep-alive module ==");
        Manager keepAlive = new Manager();
        // The instance is set before any call, as the host would do.
        keepAlive.mUniSDKInstance = new UniSDKInstance(activity);
        keepAlive.isIgnoringBattery(print("isIgnoringBattery"));
        keepAlive.requestIgnoreBattery(print("requestIgnoreBattery"));
        keepAlive.goIgnoreBattery(print("goIgnoreBattery"));
        keepAlive.onAutoStart(print("onAutoStart"));
        // Each getNextStartedActivity call removes the intent it returns and yields null once the
        // queue is empty, which ends the loop.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  started activity: " + started);
        }

        // Robolectric plays the system: it binds the guard and runs the started keep-alive service.
        RemoteService guard = Robolectric.buildService(RemoteService.class).create().get();
        // Registers the guard's binder for RemoteService, so a bindService to that component from
        // onKeep connects to this instance; it must precede onKeep.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class), guard.onBind(null));
        keepAlive.onKeep(JSONObject.parseObject("{\"title\":\"Lock\",\"content\":\"Keeping the lock reachable\"}"), print("onKeep"));
        // Builds LocalService from the intent onKeep started, then startCommand(0, 1) runs its
        // onStartCommand with flags 0 and startId 1.
        LocalService local = Robolectric.buildService(LocalService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // Runs queued main-thread work, such as service-connection callbacks, before the
        // foreground notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        printNotification("  keep-alive service in the foreground", shadowOf(local).getLastForegroundNotification());
        printNotification("  guard service in the foreground", shadowOf(guard).getLastForegroundNotification());
        // Sends the notification's content PendingIntent as a tap would, and the next idle lets it
        // start its activity.
        shadowOf(local).getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  tap on it starts: " + shadowOf(app).getNextStartedActivity());

        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        keepAlive.onShowNotify(JSONObject.parseObject("{\"channelId\":\"door\",\"ID\":7,\"title\":\"Door\",\"content\":\"Opened\"}"), print("onShowNotify"));
        // The shadow keys notifications by ID, so the 7 here is the "ID" from the onShowNotify
        // JSON.
        printNotification("  notification 7", shadowOf(notificationManager).getNotification(7));
        keepAlive.onCancelNotify(JSONObject.parseObject("{\"ID\":7}"), print("onCancelNotify"));
        System.out.println("  notifications left: " + shadowOf(notificationManager).size());

        System.out.println("== BLE peripheral module ==");
        BluetoothSlavePlugin ble = new BluetoothSlavePlugin();
        ble.mUniSDKInstance = new UniSDKInstance(activity);
        // isEnableBluetooth returns its result directly rather than through a callback.
        ble.enableBluetooth();
        System.out.println("isEnableBluetooth -> " + JSON.toJSONString(ble.isEnableBluetooth()));
        ble.setName(JSONObject.parseObject("{\"name\":\"Lock\"}"));
        ble.initBluetoothSlave(null);
        ble.setReceiveDataDataType(JSONObject.parseObject("{\"dataType\":1,\"charsetName\":\"UTF_8\"}"));
        ble.setSlaveCallback(print("slave"));
        // properties 26 is PROPERTY_READ (2) | PROPERTY_WRITE (8) | PROPERTY_NOTIFY (16), and
        // permissions 17 is PERMISSION_READ (1) | PERMISSION_WRITE (16).
        ble.addService(JSONObject.parseObject("{\"uuid\":\"" + SERVICE + "\",\"characteristics\":[{\"uuid\":\"" + CHARACTERISTIC
                + "\",\"properties\":26,\"permissions\":17,\"value\":\"00\"}]}"));
        ble.startAdvertising(JSONObject.parseObject("{\"advertiseMode\":1,\"connectable\":true,"
                + "\"advertiseData\":{\"includeDeviceName\":true,\"serviceUuids\":[\"" + SERVICE + "\"]}}"), print("startAdvertising"));
        // Lets queued main-thread work, such as a result for the startAdvertising callback, run
        // before the server is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric's GATT server plays a central; the host has no handle on the server itself.
        Field field = BluetoothSlave.class.getDeclaredField("bluetoothGattServer");
        // Lifts access checks on the declared field. getDeclaredField throws NoSuchFieldException
        // if the field is renamed.
        field.setAccessible(true);
        BluetoothGattServer server = (BluetoothGattServer) field.get(BluetoothSlave.getInstance());
        for (BluetoothGattService service : server.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                System.out.println("  GATT server holds service " + service.getUuid() + ", characteristic " + characteristic.getUuid());
            }
        }
        // This address must match the "address" in the sendResponse, sendData and disConnectDevice
        // JSON.
        BluetoothDevice central = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(server).notifyConnection(central);
        BluetoothGattCharacteristic characteristic = server.getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(CHARACTERISTIC));
        // Arguments: requestId 1, preparedWrite false, responseNeeded true, offset 0, value the
        // bytes of "open". sendResponse reuses requestId 1 to answer this request.
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, characteristic, false, true, 0, "open".getBytes());
        // Status 0 is BluetoothGatt.GATT_SUCCESS.
        System.out.println("sendResponse -> " + JSON.toJSONString(ble.sendResponse(JSONObject.parseObject(
                "{\"address\":\"00:11:22:33:44:55\",\"requestId\":1,\"status\":0,\"value\":\"01\"}"))));
        System.out.println("sendData -> " + JSON.toJSONString(ble.sendData(JSONObject.parseObject("{\"address\":\"00:11:22:33:44:55\",\"serviceUuid\":\""
                + SERVICE + "\",\"characteristicUuid\":\"" + CHARACTERISTIC + "\",\"value\":[1,2,3]}"))));
        // Makes BluetoothManager report the central as connected on the GATT_SERVER profile while
        // disConnectDevice runs.
        shadowOf(app.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, central);
        ble.disConnectDevice(JSONObject.parseObject("{\"address\":\"00:11:22:33:44:55\"}"));
        // True once cancelConnection has been called on the server for this central.
        System.out.println("  connection cancelled: " + shadowOf(server).isConnectionCancelled(central));
        ble.stopAdvertising(print("stopAdvertising"));
        ble.removeAllService();
        ble.releaseResource();
        ble.close();
        System.out.println("  GATT server closed: " + shadowOf(server).isClosed());
    }

    /**
     * Throws NullPointerException if the shadow returned no notification.
     */
    private static void printNotification(String label, Notification notification) {
        System.out.println(label + ": " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT) + " (channel " + notification.getChannelId() + ")");
    }
}
