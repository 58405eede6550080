/*
 * Exposes slave-side Bluetooth operations to uni-app JavaScript: turning the adapter on and off,
 * setting its name, advertising, running a GATT server with services, and sending data and
 * responses. Every JS-facing method is annotated to run off the UI thread and forwards to the
 * object returned by BluetoothSlave.getInstance(), so all calls from this module reach that same
 * object. Methods that need Android APIs pass along the context of the owning uni SDK instance.
 * isEnableBluetooth, sendData and sendResponse return the Map produced by BluetoothSlave
 * synchronously to the JS caller.
 */
package com.belrira.project.uniplugin.bluetooth.slave;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class BluetoothSlavePlugin extends UniModule {

    /**
     * 打开蓝牙
     */
    @UniJSMethod(uiThread = false)
    public void enableBluetooth() {
        BluetoothSlave.getInstance().enableBluetooth(getContext());
    }

    /**
     * 关闭蓝牙
     */
    @UniJSMethod(uiThread = false)
    public void disableBluetooth() {
        BluetoothSlave.getInstance().disableBluetooth(getContext());
    }

    /**
     * 是否处于打开状态
     */
    @UniJSMethod(uiThread = false)
    public Map isEnableBluetooth() {
        // The returned Map is passed back to JavaScript as the call's result object rather than as
        // a plain boolean.
        return BluetoothSlave.getInstance().isEnable(getContext());
    }

    /**
     * 设置该蓝牙名称
     */
    @UniJSMethod(uiThread = false)
    public void setName(JSONObject options) {
        BluetoothSlave.getInstance().setName(options, getContext());
    }

    /**
     * 断开与某个设备的连接
     */
    @UniJSMethod(uiThread = false)
    public void disConnectDevice(JSONObject options) {
        BluetoothSlave.getInstance().disConnectDevice(options, getContext());
    }

    /**
     * 初始化slave类
     */
    @UniJSMethod(uiThread = false)
    public void initBluetoothSlave(JSONObject options) {
        BluetoothSlave.getInstance().initBluetoothSlave(getContext());
    }

    /**
     * 开始发送广播
     */
    @UniJSMethod(uiThread = false)
    public void startAdvertising(JSONObject options, UniJSCallback callback) {
        // Both the options and the JS callback are handed to BluetoothSlave, which decides when
        // and with what data to invoke the callback.
        BluetoothSlave.getInstance().startAdvertising(options, callback, getContext());
    }

    /**
     * 释放资源
     */
    @UniJSMethod(uiThread = false)
    public void releaseResource() {
        BluetoothSlave.getInstance().releaseResource();
    }

    /**
     * 设置回调
     */
    @UniJSMethod(uiThread = false)
    public void setSlaveCallback(UniJSCallback callback) {
        // The callback goes to the same getInstance() object that handles every other call here.
        BluetoothSlave.getInstance().setSlaveCallback(callback);
    }

    /**
     * 停止广播
     */
    @UniJSMethod(uiThread = false)
    public void stopAdvertising(UniJSCallback callback) {
        // The callback is invoked with an empty map as soon as stopAdvertising returns, not from
        // any later stop result, and is skipped when JS passes none.
        BluetoothSlave.getInstance().stopAdvertising(getContext());
        if(callback != null){
            callback.invoke(new HashMap<>());
        }
    }

    /*---------------------------------------GATT Server---------------------------------------*/

    /**
     * 关闭gatt server
     */
    @UniJSMethod(uiThread = false)
    public void close() {
        BluetoothSlave.getInstance().close();
    }

    /**
     * 初始化Gatt Server
     */
    @UniJSMethod(uiThread = false)
    public void initGattServer() {
        BluetoothSlave.getInstance().initGattServer(getContext());
    }

    /**
     * 添加服务
     */
    @UniJSMethod(uiThread = false)
    public void addService(JSONObject object) {
        BluetoothSlave.getInstance().addService(object, getContext());
    }

    /**
     * 移除服务
     */
    @UniJSMethod(uiThread = false)
    public void removeService(JSONObject object) {
        BluetoothSlave.getInstance().removeService(object, getContext());
    }

    /**
     * 移除所有服务
     */
    @UniJSMethod(uiThread = false)
    public void removeAllService() {
        BluetoothSlave.getInstance().removeAllService(getContext());
    }

    /**
     * 发送数据
     */
    @UniJSMethod(uiThread = false)
    public Map sendData(JSONObject object) {
        // Whatever Map BluetoothSlave builds describing the send is returned directly to the JS
        // caller.
        return BluetoothSlave.getInstance().sendData(object);
    }

    /**
     * 发送响应命令
     */
    @UniJSMethod(uiThread = false)
    public Map sendResponse(JSONObject object) {
        return BluetoothSlave.getInstance().sendResponse(object);
    }

    /**
     * 设置接收数据的类型
     */
    @UniJSMethod(uiThread = false)
    public void setReceiveDataDataType(JSONObject object) {
        BluetoothSlave.getInstance().setReceiveDataDataType(object);
    }

    private Context getContext() {
        // The context belongs to the uni SDK instance hosting this module and is passed to every
        // BluetoothSlave call that needs one.
        return mUniSDKInstance.getContext();
    }

    private Activity getActivity() {
        Context context = getContext();
        // Yields null whenever the host context is not an Activity, so callers must check before
        // using it.
        if (context != null && context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }
}
