/*
 * Robolectric tests of BluetoothSlavePlugin, the script-facing side of the BLE peripheral. Each
 * test resets the BluetoothSlave singleton and reads its private GATT server through reflection.
 * The tests then play a central by calling the server's callback directly. Results come back
 * either as returned maps or through a RecordingCallback; the tests check the flag, msg and opt
 * keys and the values carried.
 */
package com.belrira.project.uniplugin.bluetooth.slave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.nornenex.lock.RecordingCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSlavePluginTest {
    private static final String SERVICE = "0000FFE0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTIC = "0000FFE1-0000-1000-8000-00805F9B34FB";
    /**
     * properties 18 is PROPERTY_READ 2 plus PROPERTY_NOTIFY 16, as addsAndRemovesServices asserts.
     * The characteristic value is a hex string, 0102FF giving bytes 1, 2 and 0xFF, while the
     * descriptor value is a number array taken as raw bytes.
     */
    private static final String SERVICE_JSON = "{\"uuid\":\"" + SERVICE + "\",\"characteristics\":[{\"uuid\":\"" + CHARACTERISTIC
            + "\",\"properties\":18,\"permissions\":17,\"value\":\"0102FF\",\"descriptors\":[{\"uuid\":\"00002902-0000-1000-8000-00805f9b34fb\",\"permissions\":17,\"value\":[1,0]}]}]}";

    private final RecordingCallback callback = new RecordingCallback();
    private Activity activity;
    private BluetoothSlavePlugin plugin;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        // BluetoothSlave is a singleton: each test starts from a new one.
        Field instance = BluetoothSlave.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Sets the static field to null, so getInstance builds a new object that holds no server,
        // services or devices from an earlier test.
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new BluetoothSlavePlugin();
        plugin.mUniSDKInstance = new UniSDKInstance(activity);
        // The central that the tests play; later calls find it by this address string.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    private BluetoothGattServer server() throws Exception {
        Field field = BluetoothSlave.class.getDeclaredField("bluetoothGattServer");
        field.setAccessible(true);
        // Null once close has run, as opensTheGattServerOnceAndClosesIt shows.
        return (BluetoothGattServer) field.get(BluetoothSlave.getInstance());
    }

    private BluetoothGattServerCallback central() throws Exception {
        // The callback that the plugin gave when it opened the server; calling its methods stands
        // in for requests from a central.
        return shadowOf(server()).getGattServerCallback();
    }

    private Map sendData(String address, String service, String characteristic) {
        // The value A1B2 is hex, and it ends up as bytes 0xA1 and 0xB2 in the characteristic.
        return plugin.sendData(JSONObject.parseObject("{\"address\":\"" + address + "\",\"serviceUuid\":\"" + service
                + "\",\"characteristicUuid\":\"" + characteristic + "\",\"value\":\"A1B2\"}"));
    }

    @Test
    public void switchesTheAdapterAndSetsItsName() {
        plugin.disableBluetooth();
        // The adapter state read back after each switch follows the last call.
        assertEquals(false, plugin.isEnableBluetooth().get("isEnable"));
        plugin.enableBluetooth();
        assertEquals(true, plugin.isEnableBluetooth().get("isEnable"));
        plugin.setName(JSONObject.parseObject("{\"name\":\"Lock\"}"));
        // The name is set on the default adapter itself.
        assertEquals("Lock", BluetoothAdapter.getDefaultAdapter().getName());
    }

    @Test
    public void opensTheGattServerOnceAndClosesIt() throws Exception {
        plugin.initBluetoothSlave(null);
        BluetoothGattServer first = server();
        plugin.initGattServer();
        // A second init keeps the open server instead of opening another.
        assertSame(first, server());
        plugin.close();
        assertTrue(shadowOf(first).isClosed());
        // close both closes the server and drops the reference, so the next init opens a new one.
        assertNull(server());
        plugin.initGattServer();
        assertNotSame(first, server());
    }

    @Test
    public void addsAndRemovesServices() throws Exception {
        // No init call comes first, yet server() finds a server afterwards, so adding a service
        // leaves one open.
        plugin.addService(JSONObject.parseObject(SERVICE_JSON));
        plugin.addService(JSONObject.parseObject("{\"uuid\":\"0000180f-0000-1000-8000-00805f9b34fb\",\"type\":1}"));
        BluetoothGattCharacteristic characteristic = server().getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(CHARACTERISTIC));
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF}, characteristic.getValue());
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, characteristic.getProperties());
        assertArrayEquals(new byte[]{1, 0}, characteristic.getDescriptors().get(0).getValue());
        assertEquals(2, server().getServices().size());

        // The lower-case UUID still matches the one added in upper case, because UUIDs compare by
        // value.
        plugin.removeService(JSONObject.parseObject("{\"uuid\":\"0000ffe0-0000-1000-8000-00805f9b34fb\"}"));
        assertEquals(1, server().getServices().size());
        plugin.removeAllService();
        assertEquals(0, server().getServices().size());
    }

    @Test
    public void advertisesOrSaysWhyNot() {
        String options = "{\"name\":\"Lock\",\"advertiseMode\":1,\"txPowerLevel\":2,\"connectable\":true,"
                + "\"advertiseData\":{\"includeDeviceName\":true,\"serviceUuids\":[\"" + SERVICE + "\"]},"
                + "\"scanResponse\":{\"manufacturerId\":76,\"manufacturerSpecificData\":[1,2]}}";
        plugin.startAdvertising(JSONObject.parseObject(options), callback);
        assertEquals(false, callback.last().get("flag"));
        // The adapter starts disabled here, so nothing is advertised and the reason comes back as
        // msg.
        assertEquals("Bluetooth is not enable", callback.last().get("msg"));

        plugin.enableBluetooth();
        plugin.startAdvertising(JSONObject.parseObject(options), callback);
        // The advertiser reports its result through the main looper, so idling it delivers
        // onStartSuccess.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onStartSuccess", callback.last().get("opt"));
        assertEquals(true, callback.last().get("flag"));
        // The settings in effect echo advertiseMode 1 from the options.
        assertEquals(1, ((Map) callback.last().get("settingsInEffect")).get("mode"));
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());

        // Started again before a stop: the advertiser refuses.
        plugin.startAdvertising(JSONObject.parseObject(options), callback);
        shadowOf(Looper.getMainLooper()).idle();
        // A second start with no stop in between is refused, and the refusal comes back as
        // onStartFailure with flag false.
        assertEquals("onStartFailure", callback.last().get("opt"));
        assertEquals(false, callback.last().get("flag"));
        plugin.stopAdvertising(callback);
        // Stopping leaves the advertiser with no requests.
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
    }

    @Test
    public void serverEventsReachTheCallbackInTheChosenType() throws Exception {
        plugin.initBluetoothSlave(null);
        plugin.setSlaveCallback(callback);
        // The plugin's callback turns the connection into an event that carries the device as a
        // map, keyed by address.
        shadowOf(server()).notifyConnection(device);
        assertEquals("onConnectionStateChange", callback.last().get("opt"));
        assertEquals("00:11:22:33:44:55", ((Map) callback.last().get("device")).get("address"));

        plugin.addService(JSONObject.parseObject(SERVICE_JSON));
        central().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server().getService(UUID.fromString(SERVICE)));
        assertEquals("onServiceAdded", callback.last().get("opt"));
        Map service = (Map) callback.last().get("service");
        // UUIDs come back through UUID.toString, which is lower case, so the expected values are
        // lowered.
        assertEquals(SERVICE.toLowerCase(), service.get("uuid"));
        assertEquals(CHARACTERISTIC.toLowerCase(), ((Map) ((List) service.get("characteristics")).get(0)).get("uuid"));

        BluetoothGattCharacteristic characteristic = server().getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(CHARACTERISTIC));
        byte[] written = "Hi".getBytes();
        central().onCharacteristicWriteRequest(device, 3, characteristic, false, true, 0, written);
        // Before any data type is chosen, the written byte array is handed over as the same
        // object.
        assertSame(written, callback.last().get("value"));
        plugin.setReceiveDataDataType(JSONObject.parseObject("{\"dataType\":0}"));
        central().onCharacteristicWriteRequest(device, 4, characteristic, false, true, 0, written);
        assertEquals("onCharacteristicWriteRequest", callback.last().get("opt"));
        // Data type 0 gives hex text: H is 0x48 and i is 0x69, so Hi gives 4869.
        assertEquals("4869", callback.last().get("value"));
        plugin.setReceiveDataDataType(JSONObject.parseObject("{\"dataType\":1,\"charsetName\":\"UTF_8\"}"));
        central().onDescriptorWriteRequest(device, 5, characteristic.getDescriptors().get(0), false, true, 0, written);
        // Data type 1 decodes the bytes with the named charset, which gives Hi; descriptor writes
        // follow the same setting.
        assertEquals("Hi", callback.last().get("value"));
        central().onMtuChanged(device, 185);
        // The new MTU is passed on unchanged.
        assertEquals(185, callback.last().get("mtu"));
    }

    @Test
    public void sendsDataToAConnectedDevice() throws Exception {
        plugin.initBluetoothSlave(null);
        plugin.addService(JSONObject.parseObject(SERVICE_JSON));
        // Adding a service does not make the device known; sendData only finds a device after a
        // connection event.
        assertEquals("address find no device", sendData("00:11:22:33:44:55", SERVICE, CHARACTERISTIC).get("msg"));
        central().onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        Map result = sendData("00:11:22:33:44:55", SERVICE, CHARACTERISTIC);
        assertEquals(true, result.get("flag"));
        // The hex value was written into the characteristic as bytes.
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2},
                server().getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(CHARACTERISTIC)).getValue());
        assertEquals(true, plugin.sendData(JSONObject.parseObject("{\"address\":\"00:11:22:33:44:55\",\"serviceUuid\":\"" + SERVICE
                + "\",\"characteristicUuid\":\"" + CHARACTERISTIC + "\",\"value\":\"A1B2\",\"notify\":true,\"notifyAll\":true}")).get("flag"));
        assertEquals("serviceUuid find no service", sendData("00:11:22:33:44:55", "0000fff0-0000-1000-8000-00805f9b34fb", CHARACTERISTIC).get("msg"));
        // The service UUID used as a characteristic UUID matches no characteristic, so the lookup
        // fails at that step.
        assertEquals("characteristicUuid find no characteristic", sendData("00:11:22:33:44:55", SERVICE, SERVICE).get("msg"));
    }

    @Test
    public void answersARequest() throws Exception {
        plugin.initBluetoothSlave(null);
        central().onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Here the value is a number array, not hex text, and requestId 3 is passed with it to the
        // response.
        Map result = plugin.sendResponse(JSONObject.parseObject("{\"address\":\"00:11:22:33:44:55\",\"requestId\":3,\"value\":[7,8]}"));
        assertEquals(true, result.get("flag"));
        // The shadow records the bytes of each response that was sent.
        assertArrayEquals(new byte[]{7, 8}, shadowOf(server()).getResponses().get(0));
    }

    @Test
    public void disconnectsAConnectedDevice() throws Exception {
        plugin.initBluetoothSlave(null);
        // This time the device is known only to BluetoothManager as connected to the GATT server,
        // with no connection event.
        shadowOf(activity.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);
        plugin.disConnectDevice(JSONObject.parseObject("{\"address\":\"00:11:22:33:44:55\"}"));
        // The plugin asked the server to cancel that device's connection.
        assertTrue(shadowOf(server()).isConnectionCancelled(device));
    }

    @Test
    public void releaseResourceDropsTheListenerAndTheDevices() throws Exception {
        plugin.initBluetoothSlave(null);
        plugin.addService(JSONObject.parseObject(SERVICE_JSON));
        plugin.setSlaveCallback(callback);
        central().onConnectionStateChange(device, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The one result so far came from the connection event, since addService ran before the
        // callback was set.
        plugin.releaseResource();
        central().onMtuChanged(device, 185);
        // After the release, the MTU event reaches no listener, so the count stays at 1.
        assertEquals(1, callback.results.size());
        // The connected device was forgotten as well, so sendData cannot find it.
        assertEquals("address find no device", sendData("00:11:22:33:44:55", SERVICE, CHARACTERISTIC).get("msg"));
    }
}
