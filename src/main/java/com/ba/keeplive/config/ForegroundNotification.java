/*
 * Holds the title, text, small-icon resource and tap listener for the keep-alive notification. All
 * four fields are set once in the constructor and are read afterwards only through the getters.
 * LocalService and NotificationClickReceiver reach the instance through KeepLive's static field.
 */
package com.ba.keeplive.config;

/**
 * What the keep-alive foreground notification shows, and who hears a tap on it.
 */
public class ForegroundNotification {
    private final String title;
    private final String description;
    private final int iconRes;
    /**
     * This may be null, as KeepLiveTest passes it; NotificationClickReceiver checks for null
     * before it calls the listener.
     */
    private final ForegroundNotificationClickListener foregroundNotificationClickListener;

    public ForegroundNotification(String title, String description, int iconRes, ForegroundNotificationClickListener foregroundNotificationClickListener) {
        this.title = title;
        this.description = description;
        this.iconRes = iconRes;
        this.foregroundNotificationClickListener = foregroundNotificationClickListener;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIconRes() {
        return iconRes;
    }

    public ForegroundNotificationClickListener getForegroundNotificationClickListener() {
        return foregroundNotificationClickListener;
    }
}
