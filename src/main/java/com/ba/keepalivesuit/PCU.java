package com.ba.keepalivesuit;

import android.app.Activity;

/**
 * Every method of Manager hands its Activity here first; the cast at the call is the only check.
 */
public class PCU {
    /**
     * Takes the activity and does nothing with it, whatever its value.
     */
    public static void abc(Activity activity) {
    }
}
