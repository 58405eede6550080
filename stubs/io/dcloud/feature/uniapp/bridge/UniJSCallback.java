// Stands in for the uni-app runtime, which no registry serves: a page's script callback, handed in by the host.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
