package com.ba.keeplive.config;

import android.content.Context;
import android.content.Intent;

/**
 * Hears a tap on the keep-alive notification.
 */
public interface ForegroundNotificationClickListener {
    /**
     * Called from the receiver's onReceive on the main thread, with the tap's broadcast intent.
     */
    void foregroundNotificationClick(Context context, Intent intent);
}
