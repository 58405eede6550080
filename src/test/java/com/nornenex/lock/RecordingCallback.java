/*
 * Records each payload a module passes back, in arrival order and from both invoke paths. last()
 * returns the newest payload and throws if nothing has arrived.
 */
package com.nornenex.lock;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A page's script callback that keeps what it gets. */
public class RecordingCallback implements UniJSCallback {
    public final List<Map> results = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        // A payload that is not a Map throws ClassCastException.
        results.add((Map) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        results.add((Map) data);
    }

    public Map last() {
        return results.get(results.size() - 1);
    }
}
