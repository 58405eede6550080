/*
 * Sends the user to a settings screen where auto-start can be allowed for this app. openAutoStart
 * asks getAutoStartComponent for a fixed activity that belongs to the device maker, and tries to
 * start it. If the maker has no entry, or the start throws, control falls through to the system
 * Settings details page for this app's package.
 */
package com.ba.keepalivesuit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Opens the phone maker's auto-start settings page, or this app's details page in Settings where
 * the maker has none or it can't be started.
 */
public class AutoStartManager {
    public static void openAutoStart(Context context) {
        // The maker is matched in lower case, so a value such as Xiaomi finds the same entry as
        // xiaomi.
        ComponentName componentName = getAutoStartComponent(Build.MANUFACTURER);
        if (componentName != null) {
            Intent intent = new Intent();
            // The context may be an Application rather than an Activity, and an activity started
            // from outside an Activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            try {
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                // When the device lacks the component, startActivity throws; the exception is only
                // printed, and control goes on to the details page below.
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // This start is outside any try, so a failure here reaches the caller.
        context.startActivity(intent);
    }

    private static ComponentName getAutoStartComponent(String manufacturer) {
        // A null maker becomes an empty string, which no case matches, so the default returns null
        // and the caller opens the details page.
        switch (manufacturer == null ? "" : manufacturer.toLowerCase()) {
            case "xiaomi":
                return new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            case "huawei":
            case "honor":
                // Both labels above map to this one component.
                return new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            case "oppo":
                return new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
            case "vivo":
                return new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
            case "samsung":
                return new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
            default:
                return null;
        }
    }
}
