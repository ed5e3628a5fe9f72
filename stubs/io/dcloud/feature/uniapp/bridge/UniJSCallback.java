// Stand-in for uni-app's JS callback (io.dcloud.feature.uniapp.bridge.UniJSCallback).
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Delivers one result; the callback is then spent. */
    void invoke(Object data);

    /** Delivers one result and keeps the callback for more. */
    void invokeAndKeepAlive(Object data);
}
