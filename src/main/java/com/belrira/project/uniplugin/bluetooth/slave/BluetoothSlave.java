/*
 * Runs the Android device as a Bluetooth LE peripheral for a uni-app JavaScript layer. It opens a
 * GATT server, builds services from JSON descriptions, starts and stops advertising, and sends
 * notifications and request responses to connected centrals. One shared instance holds the server,
 * the cached manager, adapter and advertiser, and a map of connected devices keyed by address; the
 * server callback fills that map and sendData and sendResponse read it. Server events become maps
 * tagged with an "opt" name and go out through the long-lived callback set by setSlaveCallback,
 * while the advertising outcome goes once through the callback passed to startAdvertising.
 * Incoming bytes are converted according to receiveDataType, and outgoing bytes are parsed from
 * hex strings, int arrays or charset-encoded text.
 */
package com.belrira.project.uniplugin.bluetooth.slave;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belrira.project.uniplugin.bluetooth.slave.utils.ByteUtils;
import com.belrira.project.uniplugin.bluetooth.slave.utils.JsonUtils;
import com.belrira.project.uniplugin.bluetooth.slave.utils.StringUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All peripheral state lives in the one object returned by getInstance, so every JS entry point
 * works on the same server, device map, callbacks and receive settings.
 */
public class BluetoothSlave {
    /**
     * Declared volatile so that the double-checked locking in getInstance hands other threads a
     * fully built object, never a half-initialised reference.
     */
    private static volatile BluetoothSlave instance;
    // slave监听的回调
    private UniJSCallback jsCallback;
    // 接收数据的类型与字符集
    private int receiveDataType;
    /**
     * Before initBluetoothSlave runs, receiveDataType holds the int default 0, which
     * saveBytesToMap turns into hex strings; init sets it to -1, which gives raw byte arrays. The
     * charset is used only when the type is 1 and stays null until setReceiveDataDataType supplies
     * a non-empty name.
     */
    private String receiveDataCharsetName;

    //设备的连接状态
    private Map<String, BluetoothDevice> connectedBluetoothDeviceMap = Collections.synchronizedMap(new HashMap<String, BluetoothDevice>());
    // slave监听广播开始的回调
    private UniJSCallback advertisingJSCallback;
    /**
     * There is a single shared instance because Android matches stopAdvertising to the callback
     * object given to startAdvertising, so stopAdvertising must pass back this same object.
     * Results go to advertisingJSCallback, which is cleared after one report so each start request
     * is answered at most once.
     */
    AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            if (advertisingJSCallback != null) {
                Map resultMap = new HashMap();
                resultMap.put("flag", true);
                resultMap.put("opt", "onStartSuccess");
                //settingsInEffect实际生效的配置
                if (settingsInEffect != null) {
                    // The effective settings are converted by JsonUtils; if that gives null, the
                    // key is left out and JS sees only flag and opt.
                    Object advertiseSetting = JsonUtils.modelOrList2Map(settingsInEffect);
                    if (advertiseSetting != null) {
                        resultMap.put("settingsInEffect", advertiseSetting);
                    }
                }

                advertisingJSCallback.invoke(resultMap);
                // Cleared so that a later advertising result with no start request waiting is
                // dropped, instead of reaching a JS callback that has already been answered.
                advertisingJSCallback = null;
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            if (advertisingJSCallback != null) {
                Map resultMap = new HashMap();
                resultMap.put("opt", "onStartFailure");
                resultMap.put("flag", false);
                // errorCode is the raw AdvertiseCallback failure constant, passed to JS unchanged
                // so the script can tell the failure causes apart.
                resultMap.put("errorCode", errorCode);
                advertisingJSCallback.invoke(resultMap);
                advertisingJSCallback = null;
            }
        }
    };

    /**
     * The unsynchronised null check avoids taking the lock on every call once the instance exists.
     * The second check inside the lock stops two threads that both saw null from each creating an
     * instance.
     */
    public static BluetoothSlave getInstance() {
        if (instance == null) {
            synchronized (BluetoothSlave.class) {
                if (instance == null) {
                    instance = new BluetoothSlave();
                }
            }
        }

        return instance;
    }

    /**
     * 释放一些资源
     */
    public void releaseResource() {
        // With jsCallback cleared, no server events reach JS until setSlaveCallback is called
        // again. Emptying the device map makes sendData and sendResponse answer with their
        // address-not-found message until new connect events fill it again.
        if (jsCallback != null) {
            jsCallback = null;
        }
        if (connectedBluetoothDeviceMap != null) {
            connectedBluetoothDeviceMap.clear();
        }
        // With the field dropped, the next getBluetoothGattServerCallback call builds a new
        // callback object; a server that is already open keeps the callback it was opened with.
        if (bluetoothGattServerCallback != null) {
            bluetoothGattServerCallback = null;
        }
    }

    /**
     * 初始化蓝牙从机
     * @param context
     */
    public void initBluetoothSlave(Context context) {
        // Every init resets the type to -1, the default branch of saveBytesToMap, so values arrive
        // as raw byte arrays until setReceiveDataDataType changes them; any earlier choice is
        // lost, but the charset name is kept.
        receiveDataType = -1;
        initGattServer(context);
    }

    //创建 Gatt 服务器,相当于蓝牙外设，作为服务端提供服务，
    public void initGattServer(Context context) {
        // The server is opened lazily and then reused. Only close() nulls it, after which the next
        // call opens a fresh one. Every method that changes services calls this first, so services
        // land on whatever server is current.
        if (bluetoothGattServer == null) {
            // Every server opened here gets the callback from getBluetoothGattServerCallback, so
            // events from a reopened server still feed the same device map and JS callback.
            bluetoothGattServer = getBluetoothManager(context).openGattServer(context, getBluetoothGattServerCallback());
        }
    }

    /**
     * 设置slave监听
     *
     * @param cb
     */
    public void setSlaveCallback(UniJSCallback cb) {
        // Every server event is delivered through invokeAndKeepAlive, so one callback receives
        // many events. Replacing it sends all later events to the new callback, and passing null
        // silences them.
        jsCallback = cb;
    }

    /**
     * 开启蓝牙
     * @param context
     */
    public void enableBluetooth(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // enable() is skipped when the adapter is already on. Android switches the adapter on
            // asynchronously, so isEnable called right afterwards may still report false.
            if (!bluetoothAdapter.isEnabled()) {
                //直接打开蓝牙，不需要提示用户
                bluetoothAdapter.enable();
            }
        }
    }

    /**
     * 关闭蓝牙
     * @param context
     */
    public void disableBluetooth(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // Like enable, disable() returns before the adapter is actually off, so the state
            // change is seen only later.
            if (bluetoothAdapter.isEnabled()) {
                //直接关闭蓝牙，不需要提示用户
                bluetoothAdapter.disable();
            }
        }
    }

    /**
     * 查看蓝牙状态
     * @param context
     * @return
     */
    public Map isEnable(Context context) {
        // Always returns a map with the single boolean key "isEnable"; a missing manager or
        // adapter yields false rather than an error.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        boolean isEnable = false;
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                isEnable = bluetoothAdapter.isEnabled();
            }
        }

        Map resultMap = new HashMap();
        resultMap.put("isEnable", isEnable);
        return resultMap;
    }

    /**
     * 设置名称
     *
     * @param args
     * @param context
     */
    public void setName(JSONObject args, Context context) {
        // name is null when the key is absent and is handed to setName as it is; this method
        // returns nothing, so JS gets no confirmation.
        String name = args.getString("name");
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.setName(name);
            }
        }
    }

    /**
     * 断开设备连接
     *
     * @param args
     * @param context
     */
    public void disConnectDevice(JSONObject args, Context context) {
        // A missing address or a closed server makes the call do nothing, and nothing is returned
        // to JS; the actual disconnect arrives later as an onConnectionStateChange event.
        String address = args.getString("address");
        if (address != null && bluetoothGattServer != null) {
            // A disconnect is requested only for a device the BluetoothManager currently reports
            // as connected to the GATT server. The address must match exactly.
            List<BluetoothDevice> bluetoothDeviceList = getBluetoothManager(context).getConnectedDevices(BluetoothProfile.GATT_SERVER);
            if (bluetoothDeviceList != null && bluetoothDeviceList.size() > 0) {
                if (bluetoothGattServer != null) {
                    final int size = bluetoothDeviceList.size();
                    for (int i = 0; i < size; i++) {
                        BluetoothDevice bluetoothDevice = bluetoothDeviceList.get(i);
                        if (bluetoothDevice.getAddress().equals(address)) {
                            // cancelConnection asks the stack to drop this link; the loop stops at
                            // the first device whose address matches, and an address with no match
                            // is ignored silently.
                            bluetoothGattServer.cancelConnection(bluetoothDevice);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 开启广播
     *
     * @param params
     * @param jsCallback
     * @param context
     */
    public void startAdvertising(JSONObject params, UniJSCallback jsCallback, Context context) {
        // The GATT server is opened before advertising begins, so centrals that connect after
        // seeing the advertisement find a server with the services added so far.
        initGattServer(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
            // The name is applied before the enabled check, so it can change even when advertising
            // then fails. It is the name Android puts in the packet when includeDeviceName is
            // true.
            String name = params.getString("name");
            if (name != null && bluetoothAdapter != null) {
                bluetoothAdapter.setName(name);
            }
            // Each failure below answers through callError with errorCode -1 and returns before
            // advertisingJSCallback is assigned, so a callback still waiting from an earlier start
            // is left untouched.
            if (bluetoothAdapter == null) {
                callError(jsCallback, -1, "BluetoothAdapter is null");
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                callError(jsCallback, -1, "Bluetooth is not enable");
                return;
            }

            // The advertiser comes from the cached getBluetoothLeAdvertiser; on hardware without
            // LE advertising it stays null, and that case is reported here.
            BluetoothLeAdvertiser bluetoothLeAdvertiser = getBluetoothLeAdvertiser(context);
            if (bluetoothLeAdvertiser == null) {
                callError(jsCallback, -1, "BluetoothLeAdvertiser is null");
                return;
            }
            //广播的设置
            AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
            //广播模式
            Integer advertiseMode = params.getInteger("advertiseMode");
            // Each setting is applied only when its key is present; absent keys keep the
            // AdvertiseSettings.Builder defaults.
            if (advertiseMode != null) {
                //ADVERTISE_MODE_BALANCED
                builder.setAdvertiseMode(advertiseMode);
            }
            //广播的信号强度
            Integer txPowerLevel = params.getInteger("txPowerLevel");
            if (txPowerLevel != null) {
                //ADVERTISE_TX_POWER_LOW
                builder.setTxPowerLevel(txPowerLevel);
            }
            //广播超时
            Integer timeout = params.getInteger("timeout");
            // The timeout is in milliseconds. setTimeout throws IllegalArgumentException for
            // values below 0 or above 180000, and that exception leaves this method uncaught.
            if (timeout != null) {
                //180000
                builder.setTimeout(timeout);
            }
            //广播是否是可连接的
            Boolean connectable = params.getBoolean("connectable");
            if (connectable != null) {
                // With connectable false, centrals can see the advertisement but cannot open a
                // GATT connection to the server from it.
                builder.setConnectable(connectable);
            }

            //广播数据
            JSONObject advertiseDataJson = params.getJSONObject("advertiseData");
            AdvertiseData advertiseData = null;
            // An absent or empty advertiseData object leaves the data null instead of building an
            // empty packet; the scanResponse below is handled the same way.
            if (advertiseDataJson != null && !advertiseDataJson.isEmpty()) {
                advertiseData = getAdvertiseData(advertiseDataJson);
            }
            AdvertiseData scanResponseData = null;
            JSONObject scanResponseJson = params.getJSONObject("scanResponse");
            if (scanResponseJson != null && !scanResponseJson.isEmpty()) {
                scanResponseData = getAdvertiseData(scanResponseJson);
            }

            // Stored before the UI-thread post, so that onStartSuccess or onStartFailure can never
            // fire before a caller is waiting. A second start before the first is answered
            // overwrites this field, and only the newer caller hears back.
            advertisingJSCallback = jsCallback;

            // Copied into final locals because the anonymous Runnable can capture only effectively
            // final variables; the builder is captured as well and built on the UI thread.
            final AdvertiseData rAdvertiseData = advertiseData;
            final AdvertiseData rScanResponseData = scanResponseData;
            ((Activity) context).runOnUiThread(new Runnable() {
                // The context must be an Activity, or the cast throws ClassCastException. The
                // start call runs later on the UI thread, so this method returns before any
                // advertising result exists.
                @Override
                public void run() {
                    //在主线程中执行蓝牙相关操作
                    bluetoothLeAdvertiser.startAdvertising(builder.build(), rAdvertiseData, rScanResponseData, advertiseCallback);
                }
            });
            return;
        } else {
            // Reached only below API 21, where BluetoothLeAdvertiser does not exist, so the caller
            // gets an error map with errorCode -1.
            callError(jsCallback, -1, "Android System Version SDK < 21, upgrade the android system to 8.0 or higher please");
            return;
        }
    }

    /**
     * 停止广播
     *
     * @param context
     */
    public void stopAdvertising(Context context) {
        // Passing the shared advertiseCallback stops the advertising that startAdvertising began.
        // Without an advertiser the method returns quietly, and no JS callback is invoked either
        // way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeAdvertiser bluetoothLeAdvertiser = getBluetoothLeAdvertiser(context);
            if (bluetoothLeAdvertiser == null) {
                return;
            }

            bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
        }
    }

    /**
     * 关闭gatt连接
     */
    public void close() {
        // After close the field is null, so sendData reports "BluetoothGattServer is NULL" and the
        // next initGattServer opens a new server; services added before belong to the closed
        // server.
        if (bluetoothGattServer != null) {
            bluetoothGattServer.close();
            bluetoothGattServer = null;
        }
    }

    /**
     * 添加服务与特征
     *
     * @param params
     * @param context
     */
    public void addService(JSONObject params, Context context) {
        // Makes sure a server exists; if opening fails, the service is still built below but is
        // never added anywhere.
        initGattServer(context);
        //服务的UUID
        String serviceUuidString = params.getString("uuid");
        //只有两种类型 PRIMARY_SERVICE 和 SECONDARY_SERVICE
        //BluetoothGattService.SERVICE_TYPE_PRIMARY,BluetoothGattService.SERVICE_TYPE_SECONDARY
        int serviceType = params.getIntValue("type");
        // getIntValue gives 0 for a missing key, and 0 is SERVICE_TYPE_PRIMARY, so omitting "type"
        // creates a primary service. UUID.fromString throws for a null or malformed uuid and
        // aborts the whole call.
        BluetoothGattService bluetoothGattService = new BluetoothGattService(UUID.fromString(serviceUuidString), serviceType);

        JSONArray characteristicArray = params.getJSONArray("characteristics");
        if (characteristicArray != null && characteristicArray.size() > 0) {
            final int size = characteristicArray.size();
            for (int i = 0; i < size; i++) {
                JSONObject object = characteristicArray.getJSONObject(i);
                // Null or empty entries are skipped so that placeholder items in the array do not
                // produce characteristics without a UUID.
                if (object == null || object.isEmpty()) {
                    continue;
                }
                //特征的UUID
                String characteristicUuidString = object.getString("uuid");
                //PROPERTY_BROADCAST, PROPERTY_READ,PROPERTY_WRITE_NO_RESPONSE,PROPERTY_WRITE,PROPERTY_NOTIFY,PROPERTY_INDICATE,
                //PROPERTY_SIGNED_WRITE,PROPERTY_EXTENDED_PROPS
                int properties = object.getIntValue("properties");
                //PERMISSION_READ, PERMISSION_READ_ENCRYPTED, PERMISSION_READ_ENCRYPTED_MITM, PERMISSION_WRITE,
                //PERMISSION_WRITE_ENCRYPTED,PERMISSION_WRITE_ENCRYPTED_MITM,PERMISSION_WRITE_SIGNED,PERMISSION_WRITE_SIGNED_MITM
                int permissions = object.getIntValue("permissions");
                // Missing "properties" or "permissions" become 0 through getIntValue, which gives
                // a characteristic with no properties or no access permissions at all.
                BluetoothGattCharacteristic bluetoothGattCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(characteristicUuidString), properties, permissions);
                // getBytes accepts a hex string or an int array. An empty or missing result is not
                // set, so the characteristic value stays null and later read events carry no
                // "value" key.
                byte[] value = getBytes(object, "value");
                if (value != null && value.length > 0) {
                    //设置特征值
                    bluetoothGattCharacteristic.setValue(value);
                }

                JSONArray descriptorArray = object.getJSONArray("descriptors");
                if (descriptorArray != null && descriptorArray.size() > 0) {
                    final int descriptorSize = descriptorArray.size();
                    for (int j = 0; j < descriptorSize; j++) {
                        JSONObject descriptorObj = descriptorArray.getJSONObject(j);
                        if (descriptorObj == null || descriptorObj.isEmpty()) {
                            continue;
                        }

                        String descriptorUuidString = descriptorObj.getString("uuid");
                        //org.bluetooth.descriptor.gatt.client_characteristic_configuration ：2902 ： 对于订阅通知特征，你需要自己写这个描述器；
                        //org.bluetooth.descriptor.gatt.characteristic_extended_properties ：2900 ： 出现在设置了PROPERTY_EXTENDED_PROPS属性的特征
                        UUID descriptorUuid = UUID.fromString(descriptorUuidString);
                        //PERMISSION_READ, PERMISSION_READ_ENCRYPTED, PERMISSION_READ_ENCRYPTED_MITM, PERMISSION_WRITE,
                        //PERMISSION_WRITE_ENCRYPTED,PERMISSION_WRITE_ENCRYPTED_MITM,PERMISSION_WRITE_SIGNED,PERMISSION_WRITE_SIGNED_MITM
                        int descriptorPermissions = descriptorObj.getIntValue("permissions");
                        // Descriptor permissions default to 0 in the same way when the key is
                        // missing.
                        BluetoothGattDescriptor bluetoothGattDescriptor = new BluetoothGattDescriptor(descriptorUuid, descriptorPermissions);

                        byte[] desValue = getBytes(descriptorObj, "value");
                        if (desValue != null && desValue.length > 0) {
                            //设置描述器的值
                            bluetoothGattDescriptor.setValue(desValue);
                        }

                        // Descriptors are attached before the characteristic joins the service,
                        // and the service joins the server last, because the server publishes the
                        // structure as it stands when addService is called.
                        bluetoothGattCharacteristic.addDescriptor(bluetoothGattDescriptor);
                    }
                }
                //添加特征定义到你自己的服务
                bluetoothGattService.addCharacteristic(bluetoothGattCharacteristic);
            }
        }
        //在这之前你必须已经添加了描述器和特征定义。
        if (bluetoothGattServer != null) {
            // addService works asynchronously: success or failure comes back through
            // onServiceAdded with a status and the service converted by serviceToMap.
            bluetoothGattServer.addService(bluetoothGattService);
        }
    }

    /**
     * 移除服务
     *
     * @param params
     * @param context
     */
    public void removeService(JSONObject params, Context context) {
        // The uuid must be present and valid, because UUID.fromString throws for a null or
        // malformed string before the server is even checked.
        String uuidString = params.getString("uuid");
        initGattServer(context);
        if (bluetoothGattServer != null) {
            BluetoothGattService bluetoothGattService = bluetoothGattServer.getService(UUID.fromString(uuidString));
            // A UUID that matches no service is ignored silently, and no result goes back to JS.
            if (bluetoothGattService != null) {
                bluetoothGattServer.removeService(bluetoothGattService);
            }
        }
    }

    /**
     * 移除所有服务
     *
     * @param context
     */
    public void removeAllService(Context context) {
        initGattServer(context);
        if (bluetoothGattServer != null) {
            List<BluetoothGattService> bluetoothGattServiceList = bluetoothGattServer.getServices();
            if (bluetoothGattServiceList != null && bluetoothGattServiceList.size() > 0) {
                // 从后往前移除，列表在移除时可能会变化
                for (int i = bluetoothGattServiceList.size() - 1; i >= 0; i--) {
                    BluetoothGattService bluetoothGattService = bluetoothGattServiceList.get(i);
                    bluetoothGattServer.removeService(bluetoothGattService);
                }
            }
        }
    }

    /**
     * 发送数据
     *
     * @param params
     * @return
     */
    public Map sendData(JSONObject params) {
        // The returned map always has flag and msg. sendResult is added only when flag is true and
        // holds the boolean from notifyCharacteristicChanged. msg stays empty on success; for
        // example, an unknown address gives flag false and msg "address find no device".
        boolean sendResult = false;
        String address = params.getString("address");
        //BluetoothDevice.ADDRESS_TYPE_PUBLIC
        String serviceUuid = params.getString("serviceUuid");
        String characteristicUuid = params.getString("characteristicUuid");
        boolean flag = false;
        String msg = "";

        // The target must have connected through onConnectionStateChange with GATT_SUCCESS. A
        // device the system knows but that is missing from this map is refused.
        BluetoothDevice bluetoothDevice = connectedBluetoothDeviceMap.get(address);
        if (bluetoothGattServer != null) {
            if (bluetoothDevice != null) {
                List<BluetoothGattService> bluetoothGattServiceList = bluetoothGattServer.getServices();
                if (bluetoothGattServiceList != null && bluetoothGattServiceList.size() > 0) {
                    BluetoothGattService bluetoothGattService = null;
                    final int size = bluetoothGattServiceList.size();
                    for (int i = 0; i < size; i++) {
                        BluetoothGattService tempBluetoothGattService = bluetoothGattServiceList.get(i);
                        // UUID.toString() is lowercase, so the match ignores case, as
                        // UUID.fromString does in addService.
                        if (tempBluetoothGattService.getUuid().toString().equalsIgnoreCase(serviceUuid)) {
                            bluetoothGattService = tempBluetoothGattService;
                            break;
                        }
                    }
                    if (bluetoothGattService != null) {
                        List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
                        if (characteristicList != null && characteristicList.size() > 0) {
                            BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
                            final int characteristicSize = characteristicList.size();
                            for (int j = 0; j < characteristicSize; j++) {
                                BluetoothGattCharacteristic tempCharacteristic = characteristicList.get(j);
                                // The characteristic UUID is compared the same way as the service
                                // UUID, ignoring case.
                                if (tempCharacteristic.getUuid().toString().equalsIgnoreCase(characteristicUuid)) {
                                    bluetoothGattCharacteristic = tempCharacteristic;
                                    break;
                                }
                            }

                            if (bluetoothGattCharacteristic != null) {
                                // This reads the "dataType" and "charsetName" of the send request,
                                // not receiveDataType. Type 1 with a string encodes text; anything
                                // else parses a hex string or an int array.
                                byte[] value = getBytesFromJSON(params, "value");
                                // The confirm flag is read from the key "comfirm". True sends an
                                // indication that the client must acknowledge; false or absent
                                // sends a plain notification.
                                boolean confirm = params.getBooleanValue("comfirm");
                                Boolean notify = params.getBoolean("notify");
                                Boolean notifyAll = params.getBoolean("notifyAll");
                                //向客户端特征发送通知或指示
                                bluetoothGattCharacteristic.setValue(value);
                                // A true result only means the notification was triggered;
                                // onNotificationSent reports later whether it actually went out.
                                sendResult = bluetoothGattServer.notifyCharacteristicChanged(bluetoothDevice, bluetoothGattCharacteristic, confirm);
                                // Object.notify and notifyAll throw unless the caller holds the server's monitor.
                                synchronized (bluetoothGattServer) {
                                    // These wake threads waiting on the server object; this has
                                    // nothing to do with the BLE notification sent above.
                                    if (notify != null && notify) {
                                        bluetoothGattServer.notify();
                                    }
                                    if (notifyAll != null && notifyAll) {
                                        bluetoothGattServer.notifyAll();
                                    }
                                }
                                // flag true means a matching characteristic was found and a send
                                // was attempted, whatever sendResult says.
                                flag = true;
                            } else {
                                msg = "characteristicUuid find no characteristic";
                            }

                        } else {
                            msg = "service find no characteristic";
                        }
                    } else {
                        msg = "serviceUuid find no service";
                    }

                } else {
                    msg = "bluetoothGattServer find no service";
                }
            } else {
                msg = "address find no device";
            }
        } else {
            msg = "BluetoothGattServer is NULL";
        }
        Map resultMap = new HashMap();
        resultMap.put("flag", flag);
        if (flag) {
            resultMap.put("sendResult", sendResult);
        }
        resultMap.put("msg", msg);
        return resultMap;
    }

    /**
     * 发送响应
     *
     * @param params
     * @return
     */
    public Map sendResponse(JSONObject params) {
        // The result has the same shape as sendData's: flag and msg always, and sendResult only
        // when a response was handed to the server.
        boolean sendResult = false;
        String address = params.getString("address");
        //BluetoothDevice.ADDRESS_TYPE_PUBLIC
        boolean flag = false;
        String msg = "";

        BluetoothDevice bluetoothDevice = connectedBluetoothDeviceMap.get(address);
        if (bluetoothDevice != null) {
            // requestId and offset should echo the values from the read or write event reported to
            // JS. getIntValue turns missing keys into 0, so an absent status sends 0, which is
            // BluetoothGatt.GATT_SUCCESS.
            int requestId = params.getIntValue("requestId");
            //BluetoothGatt.GATT_SUCCESS
            int status = params.getIntValue("status");
            int offset = params.getIntValue("offset");
            byte[] value = getBytesFromJSON(params, "value");
            // A null value, from a missing key or from dataType 1 with a non-string value, stops
            // the send; both that and a closed server produce this one message.
            if (bluetoothGattServer != null && value != null) {
                sendResult = bluetoothGattServer.sendResponse(bluetoothDevice, requestId, status, offset, value);
                flag = true;
            } else {
                msg = "bluetoothGattServer is null Or no add gattService";
            }
        } else {
            msg = "address find No device";
        }
        Map resultMap = new HashMap();
        resultMap.put("flag", flag);
        if (flag) {
            resultMap.put("sendResult", sendResult);
        }
        resultMap.put("msg", msg);
        return resultMap;
    }

    /**
     * 设置接收到的数据类型
     *
     * @param params
     */
    public void setReceiveDataDataType(JSONObject params) {
        // Only keys that are supplied change state. An absent dataType or an empty charsetName
        // keeps the earlier setting; for example, {dataType:1} alone switches to text and keeps
        // the charset chosen before.
        Integer dataType = params.getInteger("dataType");
        if (dataType != null) {
            receiveDataType = dataType;
        }

        String charsetName = params.getString("charsetName");
        if (charsetName != null && charsetName.length() > 0) {
            receiveDataCharsetName = charsetName;
        }
    }


    /**
     * Built lazily once and shared by every server that initGattServer opens, so all servers feed
     * the same device map.
     */
    private BluetoothGattServerCallback bluetoothGattServerCallback;

    /**
     * Returns the cached callback, building it on first use. Each event method calls super and
     * then, only when jsCallback is set, reports a map tagged with an "opt" name through
     * invokeAndKeepAlive, so one JS callback receives every event.
     */
    private BluetoothGattServerCallback getBluetoothGattServerCallback() {
        if (bluetoothGattServerCallback == null) {
            bluetoothGattServerCallback = new BluetoothGattServerCallback() {
                @Override
                public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                    super.onConnectionStateChange(device, status, newState);
                    // A successful change adds the device on connect and removes it on disconnect.
                    // A failed status removes it whatever newState says, so sendData stops
                    // targeting that link. The map is keyed by address, so a reconnect replaces
                    // the stored device.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            String address = device.getAddress();
                            if (address != null) {
                                connectedBluetoothDeviceMap.put(address, device);
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            String address = device.getAddress();
                            if (address != null) {
                                connectedBluetoothDeviceMap.remove(address);
                            }
                        }
                    } else {
                        String address = device.getAddress();
                        if (address != null) {
                            connectedBluetoothDeviceMap.remove(address);
                        }
                    }

                    // The map is updated before this check and regardless of it, so sending still
                    // works when no JS listener is set.
                    if (jsCallback != null) {
                        Map resultMap = new HashMap();
                        deviceSaveToMap(device, resultMap);
                        resultMap.put("status", status);
                        resultMap.put("newState", newState);
                        resultMap.put("opt", "onConnectionStateChange");
                        jsCallback.invokeAndKeepAlive(resultMap);
                    }
                }

                @Override
                public void onServiceAdded(int status, BluetoothGattService service) {
                    super.onServiceAdded(status, service);
                    if (jsCallback != null) {
                        Map resultMap = new HashMap();
                        serviceSaveToMap(service, resultMap);
                        resultMap.put("status", status);
                        resultMap.put("opt", "onServiceAdded");
                        jsCallback.invokeAndKeepAlive(resultMap);
                    }
                }

                @Override
                public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                    // The value reported is what the characteristic holds now, from addService or
                    // the last sendData. JS answers with sendResponse, passing this requestId and
                    // offset back.
                    if (jsCallback != null) {
                        Map resultMap = new HashMap();
                        deviceSaveToMap(device, resultMap);
                        resultMap.put("requestId", requestId);
                        resultMap.put("offset", offset);
                        characteristicSaveToMap(characteristic, resultMap);
                        saveBytesToMap(characteristic.getValue(), receiveDataType, receiveDataCharsetName, resultMap, "value");
                        resultMap.put("opt", "onCharacteristicReadRequest");
                        jsCallback.invokeAndKeepAlive(resultMap);
                    }
                }

                //receiveDataType: 0->hexString, 1->string, 其他->int数组
                @Override
                public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                    super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
                    // The written bytes are only reported, and this code does not store them on
                    // the characteristic. When responseNeeded is true, the client waits for JS to
                    // answer with sendResponse and the same requestId.
                    if (jsCallback != null) {
                        Map resultMap = new HashMap();
                        deviceSaveToMap(device, resultMap);
                        resultMap.put("requestId", requestId);
                        characteristicSaveToMap(characteristic, resultMap);
                        resultMap.put("preparedWrite", preparedWrite);
                        resultMap.put("responseNeeded", responseNeeded);
                        resultMap.put("offset", offset);
                        saveBytesToMap(value, receiveDataType, receiveDataCharsetName, resultMap, "value");
                        resultMap.put("opt", "onCharacteristicWriteRequest");
                        jsCallback.invokeAndKeepAlive(resultMap);
                    }
                }

                @Override
                public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                    super.onDescriptorReadRequest(device, requestId, offset, descriptor);
                    // The descriptor's stored value is converted inside descriptorToMap; requestId
                    // and offset are passed along so that JS can reply through sendResponse.
                    if (jsCallback != null) {
                        Map resultMap = new HashMap();
                        deviceSaveToMap(device, resultMap);
                        resultMap.put("requestId", requestId);
                        resultMap.put("offset", offset);
                        descriptorSaveToMap(descriptor, resultMap);
                        resultMap.put("opt", "onDescriptorReadRequest");
                        jsCallback.invokeAndKeepAlive(resultMap);
                    }
                }

                //receiveDataType: 0->hexString, 1->string, 其他->int数组
                @Override
                public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                    super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
                    // Clients write to a client characteristic configuration descriptor to
                    // subscribe; this code reports the bytes but does not update the descriptor's
                    // stored value.
                    if (jsCallback != null) {
                        Map resultMap = new HashMap();
                        deviceSaveToMap(device, resultMap);
                        resultMap.put("requestId", requestId);
                        descriptorSaveToMap(descriptor, resultMap);
                        resultMap.put("preparedWrite", preparedWrite);
                        resultMap.put("responseNeeded", responseNeeded);
                        resultMap.put("offset", offset);
                        saveBytesToMap(value, receiveDataType, receiveDataCharsetName, resultMap, "value");
                        resultMap.put("opt", "onDescriptorWriteRequest");
                        jsCallback.invokeAndKeepAlive(resultMap);
                    }
                }

                @Override
                public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                    super.onExecuteWrite(device, requestId, execute);
                    // execute true asks the server to commit the prepared writes reported earlier
                    // with preparedWrite true, and false asks it to discard them; JS replies
                    // through sendResponse.
                    if (jsCallback != null) {
                        Map resultMap = new HashMap();
                        deviceSaveToMap(device, resultMap);
                        resultMap.put("requestId", requestId);
                        resultMap.put("execute", execute);
                        resultMap.put("opt", "onExecuteWrite");
                        jsCallback.invokeAndKeepAlive(resultMap);
                    }
                }

                @Override
                public void onNotificationSent(BluetoothDevice device, int status) {
                    super.onNotificationSent(device, status);
                    // Follows a notifyCharacteristicChanged call from sendData; its status tells
                    // JS whether that notification actually went out.
                    if (jsCallback != null) {
                        Map resultMap = new HashMap();
                        deviceSaveToMap(device, resultMap);
                        resultMap.put("status", status);
                        resultMap.put("opt", "onNotificationSent");
                        jsCallback.invokeAndKeepAlive(resultMap);
                    }
                }

                @Override
                public void onMtuChanged(BluetoothDevice device, int mtu) {
                    super.onMtuChanged(device, mtu);
                    // The MTU is negotiated by the client. Under ATT, a notification can carry at
                    // most mtu minus 3 bytes, for example 20 bytes at the default MTU of 23.
                    if (jsCallback != null) {
                        Map resultMap = new HashMap();
                        deviceSaveToMap(device, resultMap);
                        resultMap.put("mtu", mtu);
                        resultMap.put("opt", "onMtuChanged");
                        jsCallback.invokeAndKeepAlive(resultMap);
                    }
                }

                @Override
                public void onPhyUpdate(BluetoothDevice device, int txPhy, int rxPhy, int status) {
                    super.onPhyUpdate(device, txPhy, rxPhy, status);
                    // txPhy and rxPhy are BluetoothDevice PHY constants, passed through unchanged
                    // when the link's PHY changes.
                    if (jsCallback != null) {
                        Map resultMap = new HashMap();
                        deviceSaveToMap(device, resultMap);
                        resultMap.put("txPhy", txPhy);
                        resultMap.put("rxPhy", rxPhy);
                        resultMap.put("status", status);
                        resultMap.put("opt", "onPhyUpdate");
                        jsCallback.invokeAndKeepAlive(resultMap);
                    }
                }

                @Override
                public void onPhyRead(BluetoothDevice device, int txPhy, int rxPhy, int status) {
                    super.onPhyRead(device, txPhy, rxPhy, status);
                    // Reported after a PHY read; the values are passed through unchanged, exactly
                    // as in onPhyUpdate.
                    if (jsCallback != null) {
                        Map resultMap = new HashMap();
                        deviceSaveToMap(device, resultMap);
                        resultMap.put("txPhy", txPhy);
                        resultMap.put("rxPhy", rxPhy);
                        resultMap.put("status", status);
                        resultMap.put("opt", "onPhyRead");
                        jsCallback.invokeAndKeepAlive(resultMap);
                    }
                }
            };
        }

        return bluetoothGattServerCallback;
    }

    //receiveDataType: 0->hexString, 1->string, 其他->int数组
    private void saveBytesToMap(byte[] bytes, int receiveDataType, String receiveDataCharsetName, Map map, String key) {
        // A null array leaves the key absent. Type 1 decodes with the charset set through
        // setReceiveDataDataType; any other type, including the -1 from initBluetoothSlave, stores
        // the byte array itself.
        if (bytes != null) {
            switch (receiveDataType) {
                case 0: {
                    map.put(key, ByteUtils.hexToStr(bytes));
                }
                break;

                case 1: {
                    map.put(key, StringUtils.byteToString(bytes, receiveDataCharsetName));
                }
                break;

                default: {
                    map.put(key, bytes);
                }
                break;
            }
        }
    }

    /**
     * 获取字节数组
     *
     * @param params
     * @param key
     * @return
     */
    private byte[] getBytesFromJSON(JSONObject params, String key) {
        // A missing key gives null. sendData then stores null as the characteristic value, while
        // sendResponse refuses to send.
        Object object = params.get(key);
        if (object == null) {
            return null;
        }
        // A missing dataType becomes -1, so, like 0 or any value other than 1, it falls to the
        // default branch.
        Integer dataType = params.getInteger("dataType");
        int type = 0;
        if (dataType != null) {
            type = dataType;
        } else {
            type = -1;
        }

        byte[] bytes = null;
        switch (type) {
            case 1: {
                //字符串
                if (object instanceof String) {
                    String charsetName = params.getString("charsetName");
                    bytes = StringUtils.stringToByte((String) object, charsetName);
                }
            }
            break;

            default: {
                if (object != null) {
                    if (object instanceof String) {
                        //十六进制字符串
                        bytes = ByteUtils.hexStrToByteArray((String) object);
                    } else if (object instanceof JSONArray) {
                        //整型数组
                        JSONArray contentJSONArray = (JSONArray) object;
                        // The byte array has the same length as the JSON array, and each int goes
                        // through ByteUtils.intToByte; an empty array gives an empty byte array,
                        // not null.
                        bytes = new byte[contentJSONArray.size()];
                        final int size = contentJSONArray.size();
                        for (int i = 0; i < size; i++) {
                            int intValue = contentJSONArray.getIntValue(i);
                            bytes[i] = ByteUtils.intToByte(intValue);
                        }
                    }
                }
            }
            break;
        }
        return bytes;
    }

    /**
     * 获取广播数据
     *
     * @param bleAdvertiseDataJson
     * @return
     */
    private AdvertiseData getAdvertiseData(JSONObject bleAdvertiseDataJson) {
        // Returns null below API 21. Every key is optional, and only the ones present are applied
        // to the builder.
        AdvertiseData advertiseData = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseData.Builder builder = new AdvertiseData.Builder();
            //是否包含设备名称
            Boolean includeDeviceName = bleAdvertiseDataJson.getBoolean("includeDeviceName");
            if (includeDeviceName != null) {
                builder.setIncludeDeviceName(includeDeviceName);
            }
            //广播中是否含有信号强度字段
            Boolean includeTxPowerLevel = bleAdvertiseDataJson.getBoolean("includeTxPowerLevel");
            if (includeTxPowerLevel != null) {
                builder.setIncludeTxPowerLevel(includeTxPowerLevel);
            }

            //生产商id,0~65535 之间
            Integer manufacturerId = bleAdvertiseDataJson.getInteger("manufacturerId");
            //生产商数据
            byte[] manufacturerSpecificData = getBytes(bleAdvertiseDataJson, "manufacturerSpecificData");
            // Manufacturer data is added only when both the id and the bytes are present; a
            // missing id drops the bytes silently.
            if (manufacturerId != null && manufacturerSpecificData != null) {
                builder.addManufacturerData(manufacturerId, manufacturerSpecificData);
            }
            //服务的UUID 可设为多个
            JSONArray serviceUuidArray = bleAdvertiseDataJson.getJSONArray("serviceUuids");
            if (serviceUuidArray != null && serviceUuidArray.size() > 0) {
                final int size = serviceUuidArray.size();
                for (int i = 0; i < size; i++) {
                    String serviceUuidString = serviceUuidArray.getString(i);

                    // Each entry is parsed by ParcelUuid.fromString, which throws for a malformed
                    // string and aborts startAdvertising before the callback is stored.
                    builder.addServiceUuid(ParcelUuid.fromString(serviceUuidString));
                }
            }
            //服务的uuid
            String serviceDataUuid = bleAdvertiseDataJson.getString("serviceDataUuid");
            //uuid 对应的数据
            byte[] serviceData = getBytes(bleAdvertiseDataJson, "serviceData");
            // Only one service-data entry is supported, and it needs both the uuid and the bytes.
            if (serviceDataUuid != null && serviceData != null) {
                //serviceData是uuid对应的值
                builder.addServiceData(ParcelUuid.fromString(serviceDataUuid), serviceData);
            }

            advertiseData = builder.build();
        }

        return advertiseData;
    }

    /**
     * Cached advertiser, shared by startAdvertising and stopAdvertising.
     */
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;

    //获取蓝牙广播对象
    private BluetoothLeAdvertiser getBluetoothLeAdvertiser(Context context) {
        // While the adapter returns no advertiser, as it does when Bluetooth is off, the field
        // stays null and the lookup is tried again on the next call.
        if (bluetoothLeAdvertiser == null) {
            BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(context);
            if (bluetoothAdapter != null) {
                bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            }
        }
        return bluetoothLeAdvertiser;
    }

    /**
     * Cached after the first non-null lookup, so context arguments on later calls are ignored.
     */
    private BluetoothAdapter bluetoothAdapter;

    //获取蓝牙适配器
    public BluetoothAdapter getBluetoothAdapter(Context context) {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = getBluetoothManager(context);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        return bluetoothAdapter;
    }

    /**
     * The system service fetched with the first context is kept for the lifetime of the singleton.
     */
    private BluetoothManager bluetoothManager;

    //获取蓝牙管理器
    public BluetoothManager getBluetoothManager(Context context) {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        return bluetoothManager;
    }

    // Gatt服务器，在initGattServer中创建
    private BluetoothGattServer bluetoothGattServer;

    /**
     * Unlike getBytesFromJSON, this ignores dataType: a string is always parsed as hex, a
     * JSONArray as ints, and any other type gives null. addService and getAdvertiseData use it.
     */
    byte[] getBytes(JSONObject jsonObject, String key) {
        byte[] bytes = null;
        Object object = jsonObject.get(key);
        if (object != null) {
            if (object instanceof String) {
                bytes = ByteUtils.hexStrToByteArray((String) object);
            } else {
                if (object instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) object;
                    bytes = new byte[jsonArray.size()];
                    final int size = jsonArray.size();
                    for (int i = 0; i < size; i++) {
                        int intValue = jsonArray.getIntValue(i);
                        bytes[i] = ByteUtils.intToByte(intValue);
                    }
                }
            }
        }

        return bytes;

    }

    /**
     * Produces a fixed-shape map with flag false and errorCode and msg when they are non-null. It
     * uses invoke rather than invokeAndKeepAlive, so this is the one answer the JS callback gets.
     */
    public void callError(UniJSCallback callback, Integer errorCode, String msg) {
        if (callback != null) {
            Map map = new HashMap();
            map.put("flag", false);
            if (errorCode != null) {
                map.put("errorCode", errorCode);
            }

            if (msg != null) {
                map.put("msg", msg);
            }

            callback.invoke(map);
        }
    }

    /**
     * Returns null for a null descriptor. Otherwise it holds uuid, permissions and a "value"
     * converted by the current receiveDataType, omitted when the descriptor has no value.
     */
    private Map descriptorToMap(BluetoothGattDescriptor descriptor) {
        Map map = null;
        if (descriptor != null) {
            map = new HashMap();
            map.put("uuid", descriptor.getUuid().toString());
            //PERMISSION_READ, PERMISSION_READ_ENCRYPTED, PERMISSION_READ_ENCRYPTED_MITM, PERMISSION_WRITE,
            //PERMISSION_WRITE_ENCRYPTED,PERMISSION_WRITE_ENCRYPTED_MITM,PERMISSION_WRITE_SIGNED,PERMISSION_WRITE_SIGNED_MITM
            map.put("permissions", descriptor.getPermissions());
            byte[] bytes = descriptor.getValue();
            saveBytesToMap(bytes, receiveDataType, receiveDataCharsetName, map, "value");
        }
        return map;
    }

    /**
     * Adds nothing when the descriptor is null, so JS sees no "descriptor" key rather than a null
     * one.
     */
    private void descriptorSaveToMap(BluetoothGattDescriptor descriptor, Map listResultMap) {
        Map descriptorMap = descriptorToMap(descriptor);
        if (descriptorMap != null) {
            listResultMap.put("descriptor", descriptorMap);
        }
    }

    /**
     * The value is converted by the current receiveDataType, so the same stored bytes can reach JS
     * as hex, text or a byte array depending on the setting when the event fires.
     */
    private Map characteristicToMap(BluetoothGattCharacteristic characteristic) {
        Map characteristicMap = null;
        if (characteristic != null) {
            characteristicMap = new HashMap();
            characteristicMap.put("uuid", characteristic.getUuid().toString());
            byte[] valueBytes = characteristic.getValue();
            saveBytesToMap(valueBytes, receiveDataType, receiveDataCharsetName, characteristicMap, "value");
            characteristicMap.put("instanceId", characteristic.getInstanceId());
            //属性：PROPERTY_BROADCAST,PROPERTY_READ,PROPERTY_NOTIFY等
            characteristicMap.put("properties", characteristic.getProperties());
            //权限
            characteristicMap.put("permissions", characteristic.getPermissions());
            characteristicMap.put("writeType", characteristic.getWriteType());

            //走descriptors;
            List<BluetoothGattDescriptor> sonDescriptorList = characteristic.getDescriptors();
            // The "descriptors" key is left out when there are none, rather than set to an empty
            // list.
            if (sonDescriptorList != null && sonDescriptorList.size() > 0) {
                final int descriptorSize = sonDescriptorList.size();
                List sonDescriptorResultList = new ArrayList();
                for (int k = 0; k < descriptorSize; k++) {
                    Map sonDescriptorMap = descriptorToMap(sonDescriptorList.get(k));
                    if (sonDescriptorMap != null) {
                        sonDescriptorResultList.add(sonDescriptorMap);
                    }
                }

                characteristicMap.put("descriptors", sonDescriptorResultList);
            }
        }

        return characteristicMap;
    }

    private void characteristicSaveToMap(BluetoothGattCharacteristic characteristic, Map resultMap) {
        Map characteristicMap = characteristicToMap(characteristic);
        if (characteristicMap != null) {
            resultMap.put("characteristic", characteristicMap);
        }
    }

    /**
     * Builds the map recursively: characteristics go through characteristicToMap and included
     * services through serviceToMap itself, and empty lists leave their keys out.
     */
    private Map serviceToMap(BluetoothGattService service) {
        Map serviceMap = null;
        if (service != null) {
            serviceMap = new HashMap();
            serviceMap.put("uuid", service.getUuid().toString());
            serviceMap.put("instanceId", service.getInstanceId());
            serviceMap.put("type", service.getType());

            //服务的特征列表
            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
            if (characteristicList != null && characteristicList.size() > 0) {
                final int size = characteristicList.size();
                List characteristicResultList = new ArrayList();
                for (int j = 0; j < size; j++) {
                    BluetoothGattCharacteristic characteristic = characteristicList.get(j);
                    Map characteristicMap = characteristicToMap(characteristic);
                    if (characteristicMap != null) {
                        characteristicResultList.add(characteristicMap);
                    }
                }
                serviceMap.put("characteristics", characteristicResultList);
            }

            List<BluetoothGattService> includedServiceList = service.getIncludedServices();
            if (includedServiceList != null && includedServiceList.size() > 0) {
                final int size = includedServiceList.size();
                List includedServiceResultList = new ArrayList();
                for (int j = 0; j < size; j++) {
                    BluetoothGattService includedService = includedServiceList.get(j);
                    Map includedServiceMap = serviceToMap(includedService);
                    if (includedServiceMap != null) {
                        includedServiceResultList.add(includedServiceMap);
                    }
                }
                serviceMap.put("includedServices", includedServiceResultList);
            }
        }

        return serviceMap;
    }

    private void serviceSaveToMap(BluetoothGattService service, Map resultMap) {
        Map serviceMap = serviceToMap(service);
        if (serviceMap != null) {
            resultMap.put("service", serviceMap);
        }
    }

    /**
     * Returns null for a null device. "alias" is present only on API 30 and above, and "name" may
     * be null.
     */
    private Map deviceToMap(BluetoothDevice device) {
        Map deviceMap = null;
        if (device != null) {
            deviceMap = new HashMap();
            /**
             * 获取设备地址
             */
            deviceMap.put("address", device.getAddress());

            /**
             *  获取名字  如果最近的设备执行了设备发现，则此方法返回缓存名称，否则返回null。
             */
            deviceMap.put("name", device.getName());

            /**
             * Build.VERSION_CODES.R及以上才可能用到
             * 获取要在UI中使用的可读设备别名(如果可用）
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                deviceMap.put("alias", device.getAlias());
            }
            //BluetoothDevice.DEVICE_TYPE_UNKNOWN = 0x00000000;
            //DEVICE_TYPE_CLASSIC = 0x00000001;
            //DEVICE_TYPE_LE = 0x00000002;
            //DEVICE_TYPE_DUAL  = 0x00000003;
            deviceMap.put("type", device.getType());

            //绑定状态：BOND_BONDING    BOND_BONDED   BOND_NONE  三种
            deviceMap.put("bondState", device.getBondState());
        }

        return deviceMap;
    }

    /**
     * Adds nothing when the device is null, so events then carry no "device" key.
     */
    private void deviceSaveToMap(BluetoothDevice device, Map resultMap) {
        Map map = deviceToMap(device);
        if (map != null) {
            resultMap.put("device", map);
        }
    }

    /**
     * Stores the bytes unconverted under the fixed key "value", unlike saveBytesToMap, which
     * applies receiveDataType.
     */
    private void bytesSaveToMap(byte[] bytes, Map resultMap) {
        if (bytes != null) {
            resultMap.put("value", bytes);
        }
    }

}
