// Stand-in for the uni-app host's JS callback (the host is not here): the one member this project calls.
package io.dcloud.feature.uniapp.bridge;

/**
 * Declares only invoke, while the uni-app SDK's UniJSCallback also has invokeAndKeepAlive.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
