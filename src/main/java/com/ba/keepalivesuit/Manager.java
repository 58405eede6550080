/*
 * Exposes seven methods to uni-app JavaScript, each run on the UI thread. They cover
 * battery-optimization checks and settings screens, the auto-start screen, starting the KeepLive
 * foreground service, and posting or cancelling an ongoing notification. Every exposed method
 * takes the context from mUniSDKInstance, casts it to Activity for PCU.abc, does its work inside
 * one try block and reports through onResult. Any exception, including a ClassCastException when
 * the context is not an Activity, becomes ok=false with the method name and the exception message
 * in msg. Option maps may be null, and a missing key keeps its default.
 */
package com.ba.keepalivesuit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.ba.keeplive.KeepLive;
import com.ba.keeplive.config.ForegroundNotification;
import com.ba.keeplive.config.ForegroundNotificationClickListener;
import com.ba.keeplive.config.KeepLiveService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class Manager extends UniModule {
    /**
     * 请求加入电池优化白名单
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void requestIgnoreBattery(UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The data URI names this app's own package, so the system dialog asks about this app
            // only.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            PCU.abc((Activity) context);
            context.startActivity(intent);
            // ok=true only means the dialog was started; the user's choice is not known here, and
            // isIgnoringBattery reads the outcome afterward.
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "requestIgnoreBattery error : " + e.getMessage());
        }
    }

    /**
     * 跳转到电池优化页面
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void goIgnoreBattery(UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The settings screen is named by an explicit component; on a device without that
            // activity, startActivity throws ActivityNotFoundException and the catch reports
            // ok=false.
            ComponentName cn = ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity");
            intent.setComponent(cn);
            PCU.abc((Activity) context);
            context.startActivity(intent);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "goIgnoreBattery error : " + e.getMessage());
        }
    }

    /**
     * 判断App是否在电池优化白名单当中。
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void isIgnoringBattery(UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PCU.abc((Activity) context);
            boolean isIgnoring = false;
            // A null PowerManager leaves isIgnoring false, so the call still reports ok=true
            // rather than failing.
            if (pm != null) {
                isIgnoring = pm.isIgnoringBatteryOptimizations(context.getPackageName());
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isIgnoring", isIgnoring);
            // For an app already on the whitelist the callback receives
            // {"ok":true,"msg":"success：true","data":{"isIgnoring":true}}.
            onResult(callback, true, "success：" + isIgnoring, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "isIgnoringBattery error : " + e.getMessage());
        }
    }

    /**
     * 跳转自启动界面
     *
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void onAutoStart(UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            PCU.abc((Activity) context);
            AutoStartManager.openAutoStart(context);
            // ok=true is sent once openAutoStart returns without throwing.
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onAutoStart error : " + e.getMessage());
        }
    }

    /**
     * 启动保活
     *
     * @param options {
     *                    "title":Ba-KeepAlive 前台服务通知的标题，
     *                    "content":"Ba-KeepAlive is running" 前台服务通知的内容；
     *                    不允许为空。
     *                }
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void onKeep(JSONObject options, UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            String title = "Ba-KeepAlive";//前台服务通知的标题
            String content = "Ba-KeepAlive is running";//前台服务通知的内容
            // Title falls back to the default when missing or empty, but a present content key
            // replaces the default even when it is empty or null; for {"title":"","content":""}
            // the notification shows "Ba-KeepAlive" with empty text.
            if (options != null) {
                if (options.containsKey("title")) {
                    String temp = options.getString("title");
                    if (!TextUtils.isEmpty(temp)) {
                        title = temp;
                    }
                }
                if (options.containsKey("content")) {
                    content = options.getString("content");
                }
            }
            ForegroundNotification foregroundNotification = new ForegroundNotification(title, content, R.mipmap.ba_keepalive_icon, new ForegroundNotificationClickListener() {
                @Override
                public void foregroundNotificationClick(Context context, Intent intent) {
                    Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                    launchIntent.setClassName(context.getPackageName(), "io.dcloud.PandoraEntry");
                    launchIntent.putExtra("BaKeepaliveSuit", "BaKeepaliveSuit");
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    context.startActivity(launchIntent);
                }
            });
            // The run mode is fixed at ENERGY; options cannot change it.
            KeepLive.RunMode runMode = KeepLive.RunMode.ENERGY;
            PCU.abc((Activity) context);
            // The application context is passed, so the service start does not hold the calling
            // Activity; onStop and onWorking are empty, so no event reaches JavaScript and success
            // is reported as soon as startWork returns.
            KeepLive.startWork(context.getApplicationContext(), runMode, foregroundNotification, new KeepLiveService() {
                @Override
                public void onStop() {
                }

                @Override
                public void onWorking() {
                }
            });
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onKeep error : " + e.getMessage());
        }
    }

    /**
     * 发送通知
     *
     * @param options {
     *                    "channelId":"Ba-KeepAlive" 发送通知的渠道ID，不允许为空；
     *                    "channelName":"Ba-KeepAlive" 发送通知的渠道名称，不允许为空；
     *                    "ID":99 发送通知的ID，不允许为空；
     *                    "ticker":"Ba-KeepAlive" 发送通知的小tip；
     *                    "title":"Ba-KeepAlive" 发送通知的标题；
     *                    "content":"Ba-KeepAlive is running" 发送通知的内容；
     *                }
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void onShowNotify(JSONObject options, UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            //消息渠道的ID
            String channelID = "Ba-KeepAlive";//消息渠道的ID
            //消息渠道的名称
            String channelName = "Ba-KeepAlive";//消息渠道的名称
            //消息通知的ID
            int ID = 99;// 消息通知的ID
            //消息通知的小tip
            String ticker = "Ba-KeepAlive";//消息通知的小tip
            //消息通知的标题
            String title = "Ba-KeepAlive";//消息通知的标题
            //消息通知的内容
            String content = "Ba-KeepAlive is running";//消息通知的内容
            // channelId and channelName ignore empty values, while ID, title, ticker and content
            // take whatever the options hold.
            if (options != null) {
                if (options.containsKey("channelId")) {
                    String temp = options.getString("channelId");
                    if (!TextUtils.isEmpty(temp)) {
                        channelID = temp;
                    }
                }
                if (options.containsKey("channelName")) {
                    String temp = options.getString("channelName");
                    if (!TextUtils.isEmpty(temp)) {
                        channelName = temp;
                    }
                }
                if (options.containsKey("ID")) {
                    ID = options.getIntValue("ID");
                }
                if (options.containsKey("title")) {
                    title = options.getString("title");
                }
                if (options.containsKey("ticker")) {
                    ticker = options.getString("ticker");
                }
                // The ticker fallback runs after title is read, so {"title":"Hi","ticker":""}
                // gives ticker "Hi"; it sits inside the options check, so with null options the
                // default ticker stays.
                if (TextUtils.isEmpty(ticker)) {
                    ticker = title;
                }
                if (options.containsKey("content")) {
                    content = options.getString("content");
                }
            }

            PCU.abc((Activity) context);
            // Reusing an ID replaces the notification posted earlier under that ID.
            NotifyManager.showNotifyOngoing(context, channelID, channelName, ID, ticker, title, content);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onShowNotify error : " + e.getMessage());
        }
    }

    /**
     * 关闭通知
     *
     * @param options {
     *                    "channelId":"Ba-KeepAlive" 发送通知的渠道ID，不允许为空；如果ID传递负数，此参数无用；
     *                    "channelName":"Ba-KeepAlive" 发送通知的渠道名称，不允许为空；如果ID传递负数，此参数无用；
     *                    "ID":99 发送通知的ID，不允许传递负数，其他任意合法值都可以；如果传递负数，关闭所有提供的通知；
     *                }
     * @param callback
     */
    @UniJSMethod(uiThread = true)
    public void onCancelNotify(JSONObject options, UniJSCallback callback) {
        try {
            Context context = mUniSDKInstance.getContext();
            //消息渠道的ID
            String channelID = "Ba-KeepAlive";//消息渠道的ID
            //消息渠道的名称
            String channelName = "Ba-KeepAlive";//消息渠道的名称
            //消息通知的ID
            int ID = 99;// 消息通知的ID
            // Only ID decides what is cancelled; the channel values are just passed on for channel
            // creation.
            if (options != null) {
                if (options.containsKey("channelId")) {
                    String temp = options.getString("channelId");
                    if (!TextUtils.isEmpty(temp)) {
                        channelID = temp;
                    }
                }
                if (options.containsKey("channelName")) {
                    String temp = options.getString("channelName");
                    if (!TextUtils.isEmpty(temp)) {
                        channelName = temp;
                    }
                }
                if (options.containsKey("ID")) {
                    ID = options.getIntValue("ID");
                }
            }

            PCU.abc((Activity) context);
            // A negative ID, for example -1, makes NotifyManager cancel every notification of this
            // app instead of one.
            NotifyManager.cancelNotifyOngoing(context, channelID, channelName, ID);
            onResult(callback, true, "success");
        } catch (Exception e) {
            e.printStackTrace();
            onResult(callback, false, "onCancelNotify error : " + e.getMessage());
        }
    }

    /**
     * Shorthand for a result without a data field.
     */
    private void onResult(UniJSCallback callback, boolean isSuccess, String msg) {
        onResult(callback, isSuccess, msg, null);
    }

    /**
     * Builds {"ok","msg"} plus "data" when given, and does nothing for a null callback.
     * invokeAndKeepAlive keeps the JavaScript callback usable for later calls instead of releasing
     * it after one invocation.
     */
    private void onResult(UniJSCallback callback, boolean isSuccess, String msg, JSONObject jsonObject) {
        if (callback != null) {
            JSONObject object = new JSONObject();
            object.put("ok", isSuccess);
            object.put("msg", msg);
            if (jsonObject != null) {
                object.put("data", jsonObject);
            }
            callback.invokeAndKeepAlive(object);
        }
    }
}
