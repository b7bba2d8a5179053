package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app engine's JavaScript callback, which no registry serves; the engine
 * hands one in with each call from a page.
 */
public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
