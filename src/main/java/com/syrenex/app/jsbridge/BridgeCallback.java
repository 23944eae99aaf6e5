/*
 * Callback reporting a bridge call's error message or its response data.
 */
package com.syrenex.app.jsbridge;

public interface BridgeCallback {
    void onError(String errorMsg);
    void onResponse(String responseData);
}
