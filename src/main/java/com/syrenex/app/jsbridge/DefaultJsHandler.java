/*
 * Fallback JsHandler that ignores its input data and answers any non-null callback with one fixed
 * response string.
 */
package com.syrenex.app.jsbridge;

public class DefaultJsHandler implements JsHandler {
    String name = "DefaultHandler";
    @Override
    public void handle(String data, BridgeCallback callback) {
        if (callback != null) {
            String response = "DefaultHandler response data";
            callback.onResponse(response);
        }
    }
}
