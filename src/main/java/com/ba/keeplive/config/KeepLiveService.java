package com.ba.keeplive.config;

/**
 * Hears the keep-alive work start and stop.
 */
public interface KeepLiveService {
    /**
     * Called on every onStartCommand of LocalService, so it can repeat.
     */
    void onWorking();

    /**
     * Called from LocalService.onDestroy, after the guard is unbound.
     */
    void onStop();
}
