package com.taobao.weex.common;

/**
 * Stand-in for the engine's exception for a component that can't be registered.
 */
public class WXException extends Exception {
}
