/*
 * TbsBridgeWebView keeps these by name or as its default, and runs them on the main thread.
 */
package com.syrenex.app.jsbridge;

/**
 * Handles one page call made through {@link TbsBridgeWebView}. data is the text the page sent;
 * whatever is given to callback.onResponse goes back to the page as the reply to that call.
 */
public interface JsHandler {
    void handle(String data, BridgeCallback callback);
}
